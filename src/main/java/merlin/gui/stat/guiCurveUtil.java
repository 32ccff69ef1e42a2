package merlin.gui.stat;

import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.DisabledCurve;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** Names, text and editors of distributed values (curves). */
public final class guiCurveUtil {
	private guiCurveUtil() {
	}

	/** The kinds of distributed value the editors offer, in the order they offer them. */
	public static final List<Class<? extends ICurve>> CURVE_TYPES = List.of(ConstantCurve.class, UniformCurve.class, StdNormCurve.class,
			LogNormCurve.class, AutoCurve.class, DisabledCurve.class);

	/** The distributions of values: constant, uniform, normal and log-normal. */
	public static final Predicate<Class<?>> STANDARD_CURVES = t -> t == ConstantCurve.class || t == UniformCurve.class || t == StdNormCurve.class
			|| t == LogNormCurve.class;

	/** The name of a kind of distributed value. */
	public static String getTypeName(Class<?> type) {
		if (type == ConstantCurve.class)
			return Intl.intl("Constant");
		if (type == UniformCurve.class)
			return Intl.intl("Uniform");
		if (type == StdNormCurve.class)
			return Intl.intl("Normal");
		if (type == LogNormCurve.class)
			return Intl.intl("Log-Normal");
		if (type == AutoCurve.class)
			return Intl.intl("Automatic");
		if (type == DisabledCurve.class)
			return Intl.intl("Disabled");
		return type.getSimpleName();
	}

	/** The value in the display unit of its unit type. */
	public static String formatValue(UnitDouble val) {
		if (val == null)
			return "";
		Unit<?> display = MerlinUtil.getDisplayUnitSupplier().apply(UnitSystem.getType(val.getUnit()));
		return (display != null && display.isCompatible(val.getUnit()) ? val.convert(display) : val).toString();
	}

	/** The distributed value as text, its values in their display units; "" for null. */
	public static String format(IDistributedVal<?> val) {
		if (val == null)
			return "";
		if (val instanceof ConstantCurve<?> c)
			return formatValue(c.getValue());
		if (val instanceof UniformCurve u)
			return String.format(Intl.intl("Uniform: %s to %s"), formatValue(u.getMin()), formatValue(u.getMax()));
		if (val instanceof StdNormCurve n)
			return String.format(Intl.intl("Normal: mean %s, std. dev. %s, %s to %s"), formatValue(n.getMean()), formatValue(n.getStdDev()),
					formatValue(n.getMin()), formatValue(n.getMax()));
		if (val instanceof LogNormCurve l)
			return String.format(Intl.intl("Log-Normal: location %s, scale %s, %s to %s"), l.getLoc().getValueNoUnit(), l.getScale().getValueNoUnit(),
					formatValue(l.getMin()), formatValue(l.getMax()));
		if (val instanceof IUrn<?> urn)
			return urn.format2(String::valueOf);
		return val.toString();
	}

	/**
	 * An editor of curves of the unit type, in a compact row that opens a dialog for the kinds with
	 * several parameters; it offers the kinds types accepts and values range accepts.
	 */
	public static IValEditor<ICurve> newCurveEditor(String title, int unitType, UnitDoubleVR range, Predicate<Class<?>> types) {
		return new MappedValEditor<ICurve, IDistributedVal<UnitDouble>>(ICurve.class, new CompactDistributedValPnl(title, unitType, range, types),
				v -> (ICurve) v, v -> v);
	}
}
