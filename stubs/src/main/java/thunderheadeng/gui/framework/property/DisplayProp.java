// Replacement for the outside framework's thunderheadeng.gui.framework.property.DisplayProp, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.Set;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.TypedProp;

/** A typed property with what the user sees of it. A prop without a display name is not shown. */
public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T> {
	private static final long serialVersionUID = 1L;
	public final String group, name, desc;
	protected final transient ValEditorSupplier<T> d_valEditor;
	protected final transient IPropComparisonEditorSupplier<?, ?, ? super T> d_comparison;
	protected final transient IFormatValue<Object, ? super T> d_format;

	public DisplayProp(Object key, String group, String name, String desc, Class<T> type, T defVal, ValEditorSupplier<T> valEditor,
			IPropComparisonEditorSupplier<?, ?, ? super T> comparison, IFormatValue<Object, ? super T> format, Set<Object> markers) {
		super(key, type, defVal, markers);
		this.group = group == null ? "" : group;
		this.name = name;
		this.desc = desc;
		d_valEditor = valEditor;
		d_comparison = comparison;
		d_format = format;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public TypedProp asProp() {
		return this;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getDisplayDesc() {
		return desc;
	}

	@Override
	public String getGroupDisplayName() {
		return group;
	}

	@Override
	public String formatValue(Object src, T value) {
		if (d_format != null)
			return d_format.formatValue(src, value);
		return value == null ? "" : value.toString();
	}

	@Override
	public ValEditorSupplier<T> getValEditorSupplier() {
		return d_valEditor;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, T> getComparisonEditorSupplier() {
		return (IPropComparisonEditorSupplier<MedT, ObjT, T>) d_comparison;
	}
}
