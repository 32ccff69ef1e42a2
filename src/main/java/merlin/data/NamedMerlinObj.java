package merlin.data;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Classes that derive from this will automatically have a 'name' property that
 * represents the name of the object.
 */

public abstract class NamedMerlinObj extends AMerlinObj {

	static final long serialVersionUID = 1L;

	// ---------------------------
	// INTERNAL FIELDS
	// ---------------------------

	/** Property definitions of NamedMerlinObj. */
	public static final PropertyDefs<NamedMerlinObj> PROPS = PropertyDefs.defsRoot(NamedMerlinObj.class, PropertyDefs.legacy(null));

	// NEVER reference this outside of accessors with name checking logic!!!
	public static final TypedProp<String> STORED_NAME =
		TypedProps.build("NamedMerlinObj.NAME", "")
				.attrStoreAsPlainOldData(PROPS)
				.attrGetter((Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, Stream.empty())
				.attrSetter((BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName, null)
				.attrFinish();

	/** Property: the name of the MerlinObj. */
	public static final DisplayProp<String> NAME = (DisplayProp)
		NamedMerlinObj.<NamedMerlinObj>buildNameProp(PROPS,
			((TeciDisplayProps.Builder) DisplayProps.build("NamedMerlinObj.DISPLAY_NAME", "", Intl.intl("Name"), "")
				.attrComparisonEditor(PropComparisons.factory().string()))
				.attrToProp())
				.attrFinish();

	// the name of the MerlinObj. Underlying data, access it using the
	// sanity-checking getStoredName() and setStoredName() methods;
	private String d_name;

	// sub classes use this
	// NOTE: No modification that changes the property value should be made
	// outside of this design pattern.
	protected static <ObjT extends NamedMerlinObj> PropertyDefsFramework.AttributeBuilder<ObjT, String, DisplayProp<String>> buildCustomNameProp(PropertyDefs<ObjT> defs) {
		// Lets subclasses define their own name property over the same stored name, wrapping NAME.
		return buildNameProp(defs, NAME);
	}

	private static <ObjT extends NamedMerlinObj> PropertyDefsFramework.AttributeBuilder<ObjT, String, DisplayProp<String>> buildNameProp(
			PropertyDefs<ObjT> defs,
			DisplayProp<String> nameProp) {
		// Reads and writes go through the stored-name accessors, and undo restores STORED_NAME, so
		// all name properties share d_name.
		return defs
			.storeAsWrapper(nameProp)
			.attrSetter((BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName, null)
			.attrGetter((Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, STORED_NAME)
			.attrUndoPropRestore(false, STORED_NAME);
	}

	/**
	 * Constructs an NamedMerlinObj with an empty name.
	 * <p>
	 * <li>{@link #d_name} is hereby declared as an empty String.</li>
	 */
	public NamedMerlinObj() {
		this("");
	}

	/**
	 * Constructs a NamedMerlinObj with the string passed in as the name of the
	 * object.
	 * <p>
	 * <li>{@link #d_name} is defined with the String argument passed in.</li>
	 *
	 * @param name <code>String</code> that is an argument for {@link #d_name}
	 */
	public NamedMerlinObj(String name) {
		// Assigned directly, so construction fires no change event.
		d_name = name;
	}

	// ===================================
	// important IMerlinObj concept methods
	// ===================================

	public final String getStoredName() {
		return d_name;
	}

	public final void setStoredName(String name) {
		// Equal names, including both null, return early so no change event is fired.
		if (Objects.equals(name, d_name)) {
			return;
		}
		d_name = name;
		changedEvt(STORED_NAME);
	}

	@Override
	public final String getName() {
		// Reads through the NAME property rather than d_name.
		return get(NAME);
	}

	@Override
	public final void setName(String name) {
		set(NAME, name);
	}

	@Override
	public boolean isSetNameSupported() {
		// Only non-root objects can be renamed.
		return MerlinUtil.isNonRoot(this);
	}

	// ===================================
	// basic comparison methods
	// ===================================

	@Override
        public String toString() {
		return super.toString() + ": " + d_name;
	}
}
