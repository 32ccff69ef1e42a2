// Replacement for the outside framework's thunderheadeng.gui.LinkStatus, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

/**
 * Ties the enabled state of components to a check box or radio button: they are enabled while the
 * button is selected (or, inverted, while it is not). The state is applied at once and on each
 * change of the button.
 */
public final class LinkStatus {
	private LinkStatus() {
	}

	/** Enables the components themselves while the button is selected. */
	public static void link(AbstractButton button, Component... comps) {
		bind(button, false, false, comps);
	}

	/** Enables the components and everything inside them while the button is selected. */
	public static void link2(AbstractButton button, Component... comps) {
		bind(button, false, true, comps);
	}

	/** As {@link #link2(AbstractButton, Component...)}; inverted, while the button is not selected. */
	public static void link2(AbstractButton button, boolean inverted, Component... comps) {
		bind(button, inverted, true, comps);
	}

	private static void bind(AbstractButton button, boolean inverted, boolean deep, Component... comps) {
		Runnable apply = () -> {
			boolean enabled = button.isSelected() != inverted && button.isEnabled();
			for (Component c : comps)
				setEnabled(c, enabled, deep);
		};
		button.addItemListener(e -> apply.run());
		button.addPropertyChangeListener("enabled", e -> apply.run());
		apply.run();
	}

	static void setEnabled(Component c, boolean enabled, boolean deep) {
		c.setEnabled(enabled);
		if (deep && c instanceof Container cont)
			for (Component child : cont.getComponents())
				setEnabled(child, enabled, true);
	}
}
