// Replacement for the outside framework's thunderheadeng.gui.framework.property.TeciDisplayProps, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.gui.framework.property.IDisplayProp.ValEditorSupplier;
import thunderheadeng.gui.framework.property.PropertyDefsFramework.Kind;
import thunderheadeng.gui.framework.property.PropertyDefsFramework.TypedAttributeBuilder;

/** Builders of display properties. */
public final class TeciDisplayProps {
	private TeciDisplayProps() {
	}

	/** Builds a display property of type PropT, then stores it in definitions. */
	@SuppressWarnings("unchecked")
	public static abstract class TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>> {
		protected Object key;
		protected Class<T> type;
		protected T defVal;
		protected String name, desc;
		protected Set<Object> markers = new LinkedHashSet<>();
		protected ValEditorSupplier<T> valEditorSupplier;
		@SuppressWarnings("rawtypes")
		protected IPropComparisonEditorSupplier comparisonEditorSupplier;
		private IFormatValue<Object, ? super T> d_format;

		protected BuilderT init(Object key, Class<T> type, T defVal, String name, String desc) {
			this.key = key;
			this.type = type;
			this.defVal = defVal;
			this.name = name;
			this.desc = desc;
			return (BuilderT) this;
		}

		public BuilderT attrAddMarkers(Object... markers) {
			this.markers.addAll(Arrays.asList(markers));
			return (BuilderT) this;
		}

		public BuilderT attrAddMarkersIf(boolean add, Object... markers) {
			return add ? attrAddMarkers(markers) : (BuilderT) this;
		}

		/** Replaces the markers. */
		public BuilderT attrMarkers(Object... markers) {
			this.markers = new LinkedHashSet<>(Arrays.asList(markers));
			return (BuilderT) this;
		}

		public <V> BuilderT attrFormatValue(Function<? super T, String> format) {
			d_format = (src, val) -> format.apply(val);
			return (BuilderT) this;
		}

		public BuilderT attrFormatValue(IFormatValue<Object, ? super T> format) {
			d_format = format;
			return (BuilderT) this;
		}

		public BuilderT attrFormatValueWithToString() {
			d_format = (src, val) -> val == null ? "" : val.toString();
			return (BuilderT) this;
		}

		public BuilderT attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor) {
			comparisonEditorSupplier = editor;
			return (BuilderT) this;
		}

		/** The editor of the property's values. */
		public BuilderT attrValEditor(ValEditorSupplier<T> editor) {
			valEditorSupplier = editor;
			return (BuilderT) this;
		}

		protected IFormatValue<Object, ? super T> getFormatValue() {
			return d_format;
		}

		/** Makes the property. */
		public abstract PropT attrToProp();

		private <O> TypedAttributeBuilder<O, T, PropT> store(PropertyDefsFramework<?, O> defs, Kind kind) {
			return new TypedAttributeBuilder<>(defs, PropertyDefsFramework.registerBuilt(defs, attrToProp(), kind));
		}

		public <O> TypedAttributeBuilder<O, T, PropT> attrStoreAsPlainOldData(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.PLAIN);
		}

		public <O> TypedAttributeBuilder<O, T, PropT> attrStoreAsReadOnly(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.READ_ONLY);
		}

		public <O> TypedAttributeBuilder<O, T, PropT> attrStoreAsWrapper(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.WRAPPER);
		}

		public <O> TypedAttributeBuilder<O, T, PropT> attrStoreAsMutable(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.MUTABLE);
		}

		public <O> TypedAttributeBuilder<O, T, PropT> attrStoreAsTopologyDirect(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.TOPOLOGY_DIRECT);
		}
	}

	/** Builds a plain display property. */
	public static class Builder<T> extends TBuilder<T, DisplayProp<T>, Builder<T>> {
		public Builder(Object key, Class<T> type, T defVal, String name, String desc) {
			init(key, type, defVal, name, desc);
		}

		@Override
		public DisplayProp<T> attrToProp() {
			return new DisplayProp<>(key, "", name, desc, type, defVal, valEditorSupplier, comparisonEditorSupplier, getFormatValue(),
					markers);
		}
	}
}
