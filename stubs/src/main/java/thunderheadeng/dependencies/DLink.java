// Replacement for the outside framework's thunderheadeng.dependencies.DLink, holding only the members the program calls.
package thunderheadeng.dependencies;

/**
 * How an object depends on an object it refers to: a STRONG dependent cannot live without it (it
 * goes when the referred object goes); a WEAK dependent only drops the reference.
 */
public enum DLink {
	STRONG, WEAK
}
