package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * How a component changes the speed of the occupants on it, over time: a factor on their own
 * speed, or a constant speed (a moving walkway or escalator).
 */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type {
		/** The occupants' speed times the value. */
		FACTOR(Intl.intl("Factor"), 3),
		/** The value is the occupants' speed. */
		CONSTANT(Intl.intl("Constant Speed"), 5);

		public final String name;
		/** The unit type of the value (see {@link merlin.unitsystem.UnitSystem}). */
		public final int unitType;

		private Type(String name, int unitType) {
			this.name = name;
			this.unitType = unitType;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Leaves the speed as it is. */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, new ConstVariant<>(new UnitDouble(1.0, Unit.ONE)));
	public static final SpeedModifier DEFAULT = IDENTITY;

	/** The modifier types a component takes. */
	public static final TypedProp<Predicate<Type>> PROP_TYPE_FILTER = TypedProps.<Predicate<Type>> buildGeneric("SpeedModifier.TYPE_FILTER",
			Predicate.class, Filters.acceptAll()).attrToProp();

	public final Type type;
	public final IVariant<UnitDouble> value;

	public SpeedModifier(Type type, IVariant<UnitDouble> value) {
		this.type = type;
		this.value = value;
	}

	/** True when the component moves the occupants at a speed of its own. */
	public boolean isMovingWalkway() {
		return type == Type.CONSTANT;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SpeedModifier m && m.type == type && Objects.equals(m.value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}

	@Override
	public String toString() {
		return type.name + ": " + VariantUtil.describeVariant(value,
				v -> v.convert(SIUS.unit(type.unitType)).toString());
	}
}
