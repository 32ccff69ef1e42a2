// Stand-in for the outside framework's thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog (the renderer is not rebuilt).
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import thunderheadeng.Intl;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;

/**
 * The material dialog: keeps the material database and the chosen material, and shows the
 * choice. There is no material preview (the renderer is not rebuilt).
 *
 * @param <T> the material type
 * @param <DB> the material database type
 */
public abstract class AMaterialDialog<T, DB> extends JDialog {
	private static final long serialVersionUID = 1L;
	protected final DB d_texDB;
	protected T d_choice;
	private final JLabel d_choiceLbl = new JLabel();

	/** events is the model's event channel; includeNull allows choosing no material. */
	protected AMaterialDialog(JFrame parent, String title, Object events, Class<T> type, DB texDB, T init, boolean includeNull) {
		super(parent, title, true);
		d_texDB = texDB;
		d_choiceLbl.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(d_choiceLbl, BorderLayout.CENTER);
		setChoice(init);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Saves pending edits of the current material; false when they cannot be saved. */
	protected boolean preSave() {
		return true;
	}

	/** New material attributes with the given diffuse texture (none when null). */
	protected MatAttrs newAttrs(Texture diffuse) {
		return new MatAttrs(diffuse == null ? Map.of() : Map.of(MatAttrs.DIFFUSE_TEXTURE, diffuse));
	}

	protected void setChoice(T choice) {
		d_choice = choice;
		d_choiceLbl.setText(choice == null ? Intl.intl("No material") : choice.toString());
	}

	protected void showException(Exception e, String message) {
		JOptionPane.showMessageDialog(this, message + "\n" + e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/** Stores the edited size and attributes into the material. */
	protected abstract void commitMaterial(T entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs, Component source);

	/** The listener of the image buttons, which keeps the folder images are chosen from. */
	protected abstract ImageBtnListener getImageBtnListener();

	/** Keeps the file that image choosers start from. */
	public static class ImageBtnListener {
		public static final ImageBtnListener INSTANCE = new ImageBtnListener();
		private File d_defaultFile;

		public void setDefaultFile(File file) {
			d_defaultFile = file;
		}

		public File getDefaultFile() {
			return d_defaultFile;
		}
	}
}
