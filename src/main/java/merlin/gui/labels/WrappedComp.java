package merlin.gui.labels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import merlin.Intl;

import thunderheadeng.gui.guiPanel;

/**
 * A label or check box (the component) with a mark at its left that shows whether the active
 * scenario overrides the properties it names: a bar in the scenario's color when it does, half a
 * bar when only some of the objects override them. A right click offers to override the
 * properties in the scenario or to use their default values.
 */
public class WrappedComp<T extends JComponent> extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** The width of the mark, in pixels. */
	private static final int MARK_WIDTH = 4;
	private static final int MARK_GAP = 3;

	/** The scenario override of the properties a wrapped component names. */
	public interface IOverride {
		/** True when the active scenario can override the properties (it is not the default scenario). */
		public boolean isAvailable();

		/** True when the properties are overridden, false when not, null when only for some objects. */
		public Boolean getState();

		/** Overrides the properties in the active scenario, or makes them use the default values. */
		public void setCustomized(boolean customized);

		/** The color that marks the active scenario. */
		public Color getColor();
	}

	public final T comp;
	private final IOverride d_override;

	/** The component alone, with no scenario mark. */
	public WrappedComp(T comp) {
		this(comp, null);
	}

	public WrappedComp(T comp, IOverride override) {
		super(new BorderLayout());
		this.comp = comp;
		d_override = override;
		setOpaque(false);
		add(comp, BorderLayout.CENTER);
		if (override != null) {
			setBorder(BorderFactory.createEmptyBorder(0, MARK_WIDTH + MARK_GAP, 0, 0));
			MouseAdapter popup = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}
			};
			addMouseListener(popup);
			comp.addMouseListener(popup);
		}
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger() || !d_override.isAvailable() || !isEnabled())
			return;
		Boolean state = d_override.getState();
		JPopupMenu menu = new JPopupMenu();
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(Intl.intl("Override in Scenario"), Boolean.TRUE.equals(state));
		item.addActionListener(ev -> {
			d_override.setCustomized(!Boolean.TRUE.equals(state));
			repaint();
		});
		menu.add(item);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/** The scenario override of the properties, or null when the component has no mark. */
	public IOverride getOverride() {
		return d_override;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (comp != null)
			comp.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		if (comp != null)
			comp.setToolTipText(text);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (d_override == null || !d_override.isAvailable())
			return;
		Boolean state = d_override.getState();
		if (Boolean.FALSE.equals(state))
			return;
		Insets in = getInsets();
		int h = getHeight() - in.top - in.bottom;
		int y = state == null ? in.top + h / 2 : in.top;
		int markHeight = state == null ? h - h / 2 : h;
		Color color = d_override.getColor();
		g.setColor(color == null ? Color.ORANGE : color);
		g.fillRect(0, y, MARK_WIDTH, markHeight);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, y, MARK_WIDTH - 1, markHeight - 1);
	}
}
