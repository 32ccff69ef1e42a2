package merlin.data;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.TypedProp;

/** Properties of the program. */
public final class MerlinProp {
	private MerlinProp() {
	}

	/**
	 * The copy of a shared property (such as {@link MerlinData#ENABLED}) that one class's property
	 * definitions hand to their callbacks. It has the shared property's key, so it names the same
	 * property in events and lookups.
	 */
	public static class PrivateProp<T> extends DisplayProp<T> {
		private static final long serialVersionUID = 1L;
		public final TypedProp<T> shared;

		public PrivateProp(TypedProp<T> shared) {
			super(shared.key, shared instanceof DisplayProp<T> dp ? dp.group : "", shared instanceof DisplayProp<T> dp ? dp.name : null,
					shared instanceof DisplayProp<T> dp ? dp.desc : null, shared.type, shared.defVal,
					shared instanceof DisplayProp<T> dp ? dp.getValEditorSupplier() : null,
					shared instanceof DisplayProp<T> dp ? dp.getComparisonEditorSupplier() : null, null, shared.markers);
			this.shared = shared;
		}

		@Override
		public String formatValue(Object src, T value) {
			return shared instanceof DisplayProp<T> dp ? dp.formatValue(src, value) : super.formatValue(src, value);
		}

		/** Stored and written as the shared property. */
		private Object writeReplace() {
			return shared;
		}
	}
}
