// Replacement for the outside framework's thunderheadeng.gui.IDomainObject, holding only the members the program calls.
package thunderheadeng.gui;

/** An object that lives in a domain and tells the domain of its changes. */
public interface IDomainObject<MedT extends Mediator> {
	/** Closing it ends a pause of the domain's events. */
	public interface EventPause extends AutoCloseable {
		@Override
		public void close();
	}

	public MedT getDomain();

	public String getName();

	/** Records changes of this object with its domain; true when there was a domain to tell. */
	public boolean changedEvt(Object... changes);
}
