package merlin.data;

/** Something with a name the user sees and may be allowed to change. */
public interface INamed {
	public String getName();

	public void setName(String name);

	public boolean isSetNameSupported();
}
