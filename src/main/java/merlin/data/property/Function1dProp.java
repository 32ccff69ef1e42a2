package merlin.data.property;

import java.awt.Component;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A property whose value is a function of one variable: the variables' names, unit types and
 * ranges, the integral shown with the function, and predefined functions to choose from.
 */
public class Function1dProp extends DisplayProp<IFunction1d> {
	private static final long serialVersionUID = 1L;

	/** One of the function's variables: its label, description, unit type and valid range. */
	public static class Var {
		public final String label, desc;
		public final int unitType;
		public final UnitDoubleVR range;

		public Var(String label, String desc, int unitType, UnitDoubleVR range) {
			this.label = label;
			this.desc = desc;
			this.unitType = unitType;
			this.range = range;
		}

		public Var(String desc, int unitType, UnitDoubleVR range) {
			this(desc, desc, unitType, range);
		}
	}

	/** The integral of the function up to a limit the model gives (such as the total occupants up to the run time). */
	public static class Integration {
		public final String label;
		public final Function<MerlinData, UnitDouble> getLimit;

		public Integration(String label, Function<MerlinData, UnitDouble> getLimit) {
			this.label = label;
			this.getLimit = getLimit;
		}
	}

	/**
	 * A predefined function: made by getFunction (which may ask the user, in a dialog over the
	 * given component, and answer null for none), or a fixed function func.
	 */
	public static class PredefFunction {
		public final String shortDesc, longDesc;
		/** The fixed function, or null when getFunction makes it. */
		public final IFunction1d func;
		public final Function<Component, IFunction1d> getFunction;

		public PredefFunction(String shortDesc, String longDesc, Function<Component, IFunction1d> getFunction) {
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
			this.func = null;
			this.getFunction = getFunction;
		}

		public PredefFunction(String shortDesc, String longDesc, IFunction1d func) {
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
			this.func = func;
			this.getFunction = c -> func;
		}
	}

	public final String shortDesc;
	public final Integration integration;
	public final Var x, y;
	/** The smallest and largest values of x and of the integral (such as a number of persons): x min, integral min, x max, integral max (null for none). */
	public final UnitDouble[] limits;
	public final EnumSet<?> editorTypes;
	public final PredefFunction[] predef;

	public Function1dProp(String key, String group, IFunction1d defVal, String name, String desc, String shortDesc, Integration integration,
			Var x, Var y, UnitDouble[] limits, EnumSet<?> editorTypes, Set<Object> markers, PredefFunction[] predef) {
		super(key, group, name, desc, IFunction1d.class, defVal, null, null,
				(src, val) -> val == null ? "" : val.format(MerlinUtil.getDisplayUnitSupplier()), markers);
		this.shortDesc = shortDesc;
		this.integration = integration;
		this.x = x;
		this.y = y;
		this.limits = limits;
		this.editorTypes = editorTypes;
		this.predef = predef;
	}

	/** The editor offers the kinds of function of editorTypes; a value it cannot show starts as the default. */
	@Override
	@SuppressWarnings("unchecked")
	public ValEditorSupplier<IFunction1d> getValEditorSupplier() {
		return (md, compact) -> Function1dEditorFactory.nonNullable(this, false, () -> defVal, (EnumSet<Function1dEditorFactory.Type>) editorTypes);
	}
}
