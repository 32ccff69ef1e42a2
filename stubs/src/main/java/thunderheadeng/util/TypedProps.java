// Replacement for the outside framework's thunderheadeng.util.TypedProps, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework.Kind;
import thunderheadeng.gui.framework.property.PropertyDefsFramework.TypedAttributeBuilder;

/** Builders of typed properties (properties not shown to the user). */
public final class TypedProps {
	private TypedProps() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Builder<T> build(Object key, T defVal) {
		return new Builder<>(key, defVal == null ? null : (Class<T>) defVal.getClass(), defVal);
	}

	public static <T> Builder<T> build(Object key, Class<T> type) {
		return new Builder<>(key, type, null);
	}

	public static <T> Builder<T> build(Object key, Class<T> type, T defVal) {
		return new Builder<>(key, type, defVal);
	}

	/** As {@link #build(Object, Class, Object)}; O names the type of the objects that hold it. */
	public static <O, T> Builder<T> build(String key, Class<T> type, T defVal) {
		return new Builder<>(key, type, defVal);
	}

	@SuppressWarnings("unchecked")
	public static <T> Builder<T> buildGeneric(Object key, Class<?> type, T defVal) {
		return new Builder<>(key, (Class<T>) type, defVal);
	}

	/** Builds a typed property, then stores it in definitions. */
	public static class Builder<T> {
		private final Object d_key;
		private final Class<T> d_type;
		private final T d_defVal;
		private Set<Object> d_markers = new LinkedHashSet<>();

		Builder(Object key, Class<T> type, T defVal) {
			d_key = key;
			d_type = type;
			d_defVal = defVal;
		}

		public Builder<T> attrMarkers(Object... markers) {
			d_markers = new LinkedHashSet<>(Arrays.asList(markers));
			return this;
		}

		public Builder<T> attrAddMarkers(Object... markers) {
			d_markers.addAll(Arrays.asList(markers));
			return this;
		}

		public TypedProp<T> attrToProp() {
			return new TypedProp<>(d_key, d_type, d_defVal, d_markers);
		}

		private <O> TypedAttributeBuilder<O, T, TypedProp<T>> store(PropertyDefsFramework<?, O> defs, Kind kind) {
			return new TypedAttributeBuilder<>(defs, registerBuilt(defs, attrToProp(), kind));
		}

		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsPlainOldData(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.PLAIN);
		}

		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsReadOnly(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.READ_ONLY);
		}

		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsWrapper(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.WRAPPER);
		}

		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsMutable(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.MUTABLE);
		}

		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsTopologyDirect(PropertyDefsFramework<?, O> defs) {
			return store(defs, Kind.TOPOLOGY_DIRECT);
		}

		/** Stored as made from references, which init gives an empty value for. */
		public <O> TypedAttributeBuilder<O, T, TypedProp<T>> attrStoreAsTopologyIndirect(PropertyDefsFramework<?, O> defs,
				java.util.function.Function<? super O, ? extends T> init) {
			TypedAttributeBuilder<O, T, TypedProp<T>> b = store(defs, Kind.TOPOLOGY_INDIRECT);
			PropertyDefsFramework.setTopologyInit(b, init);
			return b;
		}
	}

	private static PropertyDefsFramework.Attr registerBuilt(PropertyDefsFramework<?, ?> defs, TypedProp<?> prop, Kind kind) {
		return PropertyDefsFramework.registerBuiltProp(defs, prop, kind);
	}
}
