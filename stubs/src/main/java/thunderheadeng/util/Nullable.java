// Replacement for the outside framework's thunderheadeng.util.Nullable, holding only the members the program calls.
package thunderheadeng.util;

/** A value that may be null, so that it can be put in an Optional (an empty Optional then means something else). */
public record Nullable<T>(T value) {
	public static <T> Nullable<T> of(T value) {
		return new Nullable<>(value);
	}

	/** A Nullable holding null. */
	public static <T> Nullable<T> getNull() {
		return new Nullable<>(null);
	}
}
