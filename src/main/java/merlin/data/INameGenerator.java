package merlin.data;

/** Gives the names of new objects one after another. */
public interface INameGenerator {
	/** The name the next new object takes. */
	public String getCurrentName();

	/** Moves on to the following name, once the current one is used. */
	public void nextName();

	/** Starts the names again from the first. */
	public void reset();
}
