// Replacement for the outside framework's thunderheadeng.gui.value.IValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/** An editor of one value of type T, shown by a component. */
public interface IValEditor<T> {
	public Class<T> getType();

	public JComponent getComponent();

	/** Adds the editor's components to a row of the layout. */
	public void add(GridBagHelper gb);

	public T getValue();

	public void setValue(T value);

	/** The edited value, made final for the domain (editors may create objects there). */
	public <DomainT extends Mediator> T commit(DomainT domain);

	public boolean isModified();

	public void setModified(boolean modified);

	/** False when the editor edits its value elsewhere (in a dialog) and shows only a summary. */
	public boolean isLive();

	/** The summary shown by an editor that is not live. */
	public String formatNonLiveValue();

	/** The listener hears each change of the value the user makes. */
	public default void addValueListener(PropertyChangeListener l) {
		getComponent().addPropertyChangeListener(AValEditor.VALUE, l);
	}

	public default void removeValueListener(PropertyChangeListener l) {
		getComponent().removePropertyChangeListener(AValEditor.VALUE, l);
	}
}
