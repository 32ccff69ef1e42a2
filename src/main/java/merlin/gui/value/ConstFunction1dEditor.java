package merlin.gui.value;

import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.text.DefaultFormatterFactory;

import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a constant function: its value, in the display unit of the property's y. When the
 * property has an integral, it is shown below (such as the total occupants up to the run time).
 */
public class ConstFunction1dEditor extends AValEditor<ConstFunction1d> {
	private static final long serialVersionUID = 1L;

	private final Function1dProp d_prop;
	private final ValueField<UnitDouble> d_field;
	private final guiLabel d_integral = new guiLabel("");
	private boolean d_loading;

	public ConstFunction1dEditor(Function1dProp prop) {
		super(ConstFunction1d.class);
		d_prop = prop;
		d_field = unitFld(prop.y, null, null);
		d_field.addPropertyChangeListener("value", e -> {
			if (!d_loading) {
				setModified(true);
				fireValueChanged(null, getValue());
				showIntegral(d_integral, d_prop, getValue());
			}
		});
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(prop.y.label + ":", d_field);
		if (prop.integration != null)
			gb.addRow(d_integral);
		gb.finalizeRows();
	}

	/** A field of values of the variable, shown in the display unit of its unit type, in its range and between lo and hi (each may be null). */
	static ValueField<UnitDouble> unitFld(Function1dProp.Var var, UnitDouble lo, UnitDouble hi) {
		ValueField<UnitDouble> fld = new ValueField<>(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(unitFormat(var.unitType))), null);
		fld.setColumns(8);
		fld.setFilter(bounds(var, lo, hi));
		return fld;
	}

	static UnitDoubleFormat unitFormat(int unitType) {
		return new UnitDoubleFormat(() -> MerlinUtil.getDisplayUnitSupplier().apply(unitType));
	}

	/** Values in the variable's range and between lo and hi (each may be null). */
	static Predicate<UnitDouble> bounds(Function1dProp.Var var, UnitDouble lo, UnitDouble hi) {
		return v -> v != null && (var.range == null || var.range.test(v)) && (lo == null || v.compareTo(lo) >= 0) && (hi == null || v.compareTo(hi) <= 0);
	}

	/** The value in the SI unit of the unit type. */
	static UnitDouble toSI(UnitDouble v, int unitType) {
		Unit<?> si = SIUS.unit(unitType);
		return v.getUnit().isCompatible(si) ? v.convert(si) : v;
	}

	/**
	 * Shows the property's integral of the function from 0 to the limit the model gives, such as
	 * "Total Occupants: 120"; the label is left empty without a function or a model.
	 */
	static void showIntegral(guiLabel label, Function1dProp prop, IFunction1d f) {
		if (prop.integration == null)
			return;
		Optional<UnitDouble> limit = f == null ? Optional.empty()
				: MerlinApp.getAppOpt().map(app -> prop.integration.getLimit.apply(app.getData()));
		if (limit.isEmpty() || limit.get() == null) {
			label.setText("");
			return;
		}
		double x1 = limit.get().getValue(SIUS.unit(prop.x.unitType));
		double total = f.integrate(prop, 0.0, x1);
		String text = Double.isInfinite(total) ? "\u221e" : Double.isNaN(total) ? "-" : String.format("%.1f", total);
		label.setText(prop.integration.label + " " + text);
	}

	@Override
	public ConstFunction1d getValue() {
		UnitDouble v = d_field.getValue();
		return v == null ? null : new ConstFunction1d(toSI(v, d_prop.y.unitType));
	}

	@Override
	protected void loadValue(ConstFunction1d value) {
		d_loading = true;
		try {
			d_field.setValue(value == null ? null : value.value);
		}
		finally {
			d_loading = false;
		}
		showIntegral(d_integral, d_prop, value);
	}

	@Override
	protected ConstFunction1d saveValue(Mediator mediator) {
		return getValue();
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		ConstFunction1d v = getValue();
		return v == null ? "" : v.format(MerlinUtil.getDisplayUnitSupplier());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_field.setEnabled(enabled);
	}
}
