// Replacement for the outside framework's thunderheadeng.gui.value.AValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * The base of value editors that are their own component. {@link #setValue(Object)} keeps the
 * value, shows it through {@link #loadValue(Object)} and marks the editor changed (a value set by
 * code is cleared with setModified(false) by the caller); {@link #commit(Mediator)} takes the value
 * from {@link #saveValue(Mediator)}. Edits made by the user in a subclass are also told to the
 * value listeners (property {@link #VALUE}).
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
	private static final long serialVersionUID = 1L;
	/** The property told to value listeners when the user changes the value. */
	public static final String VALUE = "value";
	private final Class<?> d_type;
	private T d_value;

	/** type: the class of the values (a raw class such as Set.class for a generic value type). */
	protected AValEditor(Class<?> type) {
		d_type = type;
	}

	/** Shows the value in the editor's components. */
	protected abstract void loadValue(T value);

	/** The value the editor's components hold, made final for the domain. */
	protected abstract T saveValue(Mediator mediator);

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getType() {
		return (Class<T>) d_type;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public T getValue() {
		return d_value;
	}

	@Override
	public void setValue(T value) {
		d_value = value;
		loadValue(value);
		setModified(true);
	}

	@Override
	public <DomainT extends Mediator> T commit(DomainT domain) {
		d_value = saveValue(domain);
		setModified(false);
		return d_value;
	}

	/** Tells the value listeners of a change made by the user. */
	protected void fireValueChanged(T oldValue, T newValue) {
		firePropertyChange(VALUE, oldValue, newValue);
	}

	/** The listener is told each time the user changes the value. */
	public void addValueListener(PropertyChangeListener l) {
		addPropertyChangeListener(VALUE, l);
	}

	public void removeValueListener(PropertyChangeListener l) {
		removePropertyChangeListener(VALUE, l);
	}
}
