// Replacement for the outside framework's thunderheadeng.util.value.IVariant, holding only the members the program calls.
package thunderheadeng.util.value;

import java.io.Serializable;

/**
 * A value that may change over the simulated time: a ConstVariant or a DiscreteVariant. Models store these,
 * so they are serializable and compare by value; VariantUtil reads and builds them.
 */
public interface IVariant<T> extends Serializable {
}
