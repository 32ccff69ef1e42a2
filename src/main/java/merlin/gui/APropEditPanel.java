package merlin.gui;

import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;

import thunderheadeng.gui.guiPanel;

/**
 * A panel that edits some properties of a property set (such as the builder of a new object): it
 * shows their values when they change ({@link #updateFromProps}) and writes the values of its
 * controls back when the user changes them ({@link #updateToProps}, through
 * {@link #getUpdateToCommand()}).
 *
 * @param <T> the type of the property set
 */
public abstract class APropEditPanel<T> extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** Writes the controls' values to the property set after the user changed a control. */
	@FunctionalInterface
	public interface IUpdateToCommand {
		/** source is the control the user changed; commit is false while the edit is still going on. */
		public void updateProp(Object source, boolean commit);
	}

	private final List<Object> d_keys;
	private T d_props;
	private boolean d_updatingFrom;
	private boolean d_updatingTo;

	/**
	 * keys: the properties (or change keys) of the property set whose changes the panel shows;
	 * none for every change.
	 */
	protected APropEditPanel(Object... keys) {
		d_keys = List.of(keys);
	}

	/** The properties (or change keys) whose changes the panel shows (none for all). */
	public List<Object> getEditedKeys() {
		return d_keys;
	}

	/** The property set the panel edits, or null before {@link #setProps} is called. */
	public T getProps() {
		return d_props;
	}

	/** Edits the property set: the controls show its values. */
	public void setProps(T props) {
		d_props = props;
		reloadFromProps();
	}

	/**
	 * Tells the panel that properties of its property set changed (the changed properties or
	 * change keys); it shows them again when it follows one of them (or follows all changes),
	 * unless the change came from the panel itself.
	 */
	public void propsChanged(Collection<?> changes) {
		if (d_updatingTo)
			return;
		if (d_keys.isEmpty() || changes == null || changes.stream().anyMatch(d_keys::contains))
			reloadFromProps();
	}

	/** Shows the values of the property set in the controls again. */
	public void reloadFromProps() {
		if (d_props == null || d_updatingFrom)
			return;
		d_updatingFrom = true;
		try {
			updateFromProps(d_props);
		}
		finally {
			d_updatingFrom = false;
		}
	}

	/** Shows the values of the property set in the controls. */
	protected void updateFromProps(T props) {
	}

	/** Writes the values of the controls to the property set. */
	protected void updateToProps(T props) {
	}

	/** The command the controls call when the user changes them. */
	protected IUpdateToCommand getUpdateToCommand() {
		return (source, commit) -> {
			if (d_updatingFrom || d_props == null)
				return;
			setModified(true);
			if (!commit)
				return;
			d_updatingTo = true;
			try {
				updateToProps(d_props);
			}
			finally {
				d_updatingTo = false;
			}
		};
	}

	/** Makes the combo box write the panel's values to the property set when the user picks an item. */
	protected <C extends JComboBox<?>> C initComboBox(C combo) {
		combo.addActionListener(e -> getUpdateToCommand().updateProp(combo, true));
		return combo;
	}
}
