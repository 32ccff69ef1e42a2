package merlin.util;

/** An enum constant with a name and a description to show. */
public interface ILabeledEnum {
	public String getName();

	public String getDescription();
}
