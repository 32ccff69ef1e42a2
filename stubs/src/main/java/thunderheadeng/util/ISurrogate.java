// Replacement for the outside framework's thunderheadeng.util.ISurrogate, holding only the members the program calls.
package thunderheadeng.util;

/** An object compared by its contents (surrogate equality) when copies are matched. */
public interface ISurrogate {
	/** True when the other object has the same contents. */
	public boolean surrogateEquals(Object other);
}
