// Replacement for the outside framework's thunderheadeng.util.TriFunction, holding only the members the program calls.
package thunderheadeng.util;

/** A function of three arguments. */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {
	R apply(A a, B b, C c);
}
