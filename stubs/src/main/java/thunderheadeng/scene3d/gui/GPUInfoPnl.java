// Stand-in for the outside framework's GPU information panel (thunderheadeng.scene3d.gui.GPUInfoPnl). The renderer
// is not rebuilt: the panel shows what the supplier gives, or that no OpenGL renderer is in use.
package thunderheadeng.scene3d.gui;

import java.util.function.Supplier;

import javax.swing.JLabel;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface.OpenGLInfo;

/** Shows the vendor, renderer and version of the graphics driver. */
public class GPUInfoPnl extends guiPanel {
	private static final long serialVersionUID = 1L;

	public GPUInfoPnl(Supplier<OpenGLInfo> info, boolean transparent) {
		setOpaque(!transparent);
		GridBagHelper gb = new GridBagHelper(this, false);
		OpenGLInfo gl = info == null ? null : info.get();
		if (gl == null)
			gb.addRow(new JLabel(Intl.intl("No OpenGL renderer is in use.")));
		else {
			gb.addRow(Intl.intl("Vendor:"), gl.vendor());
			gb.addRow(Intl.intl("Renderer:"), gl.renderer());
			gb.addRow(Intl.intl("Version:"), gl.version());
		}
		gb.finalizeRows();
	}
}
