package merlin.data;

/** Occupant tags the program itself gives meaning to. */
public enum PredefTags {
	/** The component is a refuge area. */
	SAFE("safe");

	/** The tag as stored in a component's predefined tags. */
	public final String name;

	private PredefTags(String name) {
		this.name = name;
	}
}
