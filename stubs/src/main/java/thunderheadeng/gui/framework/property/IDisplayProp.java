// Replacement for the outside framework's thunderheadeng.gui.framework.property.IDisplayProp, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.Optional;
import java.util.stream.Stream;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.TypedProp;

/** A property shown to the user: its name, description, format and value editor. */
public interface IDisplayProp<T> {
	/** Makes a value editor for the property. */
	@FunctionalInterface
	public interface ValEditorSupplier<T> {
		public IValEditor<T> newEditor(Mediator md, boolean compact);
	}

	/** The typed property that holds the values. */
	/** The property as a typed property; raw, as values of properties chosen at run time are set under it. */
	@SuppressWarnings("rawtypes")
	public TypedProp asProp();

	public String getDisplayName();

	public String getDisplayDesc();

	/** The name of the group the property is shown in, or "". */
	public String getGroupDisplayName();

	/** The value of the property of src, as shown to the user. */
	public String formatValue(Object src, T value);

	public ValEditorSupplier<T> getValEditorSupplier();

	public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, T> getComparisonEditorSupplier();

	public boolean testMarker(Object marker);

	public Stream<?> streamMarkers();

	@SuppressWarnings("unchecked")
	public default T getDefaultVal() {
		return (T) asProp().defVal;
	}

	/** The display name followed by a colon, as a label. */
	public default String getNameWithColon() {
		return getDisplayName() + ":";
	}

	/** An editor of the property's values, when it has one. */
	public default Optional<IValEditor<T>> newValueEditor(Mediator md, boolean compact) {
		ValEditorSupplier<T> s = getValEditorSupplier();
		return s == null ? Optional.empty() : Optional.ofNullable(s.newEditor(md, compact));
	}
}
