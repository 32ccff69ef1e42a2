package merlin.data.egress.scripting;

/**
 * A behavior action that sends the occupant somewhere.
 */
public interface IDestinationAction extends IBehaviorAction {
	/**
	 * The destination as the action's properties give it now.
	 */
	public IDestination getDestination();
}
