package merlin.data.egress.agents;

import java.awt.BorderLayout;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;

/** An occupant profile: the properties occupants created with it take. */
public class OccProfile extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	/** The definitions of all profile properties. */
	public static final PropertyDefs<OccProfile> ALL_PROPS = PropertyDefs.defsInheritPropsOnly(OccProfile.class, PropertyDefs.legacy(null),
			NamedMerlinObj.PROPS);

	public OccProfile() {
		super(Intl.intl("Profile"));
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return ALL_PROPS;
	}

	/** A profile property as written to files: its key, which is read back as the property. */
	public static class SerializedProp implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Object d_key;

		public SerializedProp(Object key) {
			d_key = key;
		}

		private Object readResolve() throws ObjectStreamException {
			Object prop = ALL_PROPS.getProp(d_key);
			return prop != null ? prop : this;
		}
	}

	/** A function of a profile, such as the speed of its occupants at a density. */
	public interface IProfileFunction extends Serializable {
		/** The function for the profile; null when it is not a fixed function. */
		public IFunction1d apply(OccProfile profile);

		public String format();
	}

	/** The function the level's fundamental diagram gives. */
	public enum FromLevelFundamental implements IProfileFunction {
		INSTANCE;

		@Override
		public IFunction1d apply(OccProfile profile) {
			return null;
		}

		@Override
		public String format() {
			return Intl.intl("From level fundamental");
		}
	}

	/** A fixed function. */
	public static class ConstProfileFunction implements IProfileFunction {
		private static final long serialVersionUID = 1L;
		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function) {
			this.function = function;
		}

		@Override
		public IFunction1d apply(OccProfile profile) {
			return function;
		}

		@Override
		public String format() {
			return function.format(MerlinUtil.getDisplayUnitSupplier());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ConstProfileFunction c && c.function.equals(function);
		}

		@Override
		public int hashCode() {
			return function.hashCode();
		}
	}

	/**
	 * An editor of a profile function: from the level's fundamental diagram, or a constant
	 * value (starting from the given constant) in the property's y unit.
	 */
	public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileProps.ProfileFunctionProp prop, Supplier<IFunction1d> defConst) {
		return new FundEditor(prop.fprop.y.unitType, defConst);
	}

	private static final class FundEditor implements IValEditor<IProfileFunction> {
		private final JPanel d_panel = new JPanel(new BorderLayout(4, 0));
		private final JComboBox<String> d_mode = new JComboBox<>(
				new String[] { FromLevelFundamental.INSTANCE.format(), Intl.intl("Constant") });
		private final JTextField d_value = new JTextField(6);
		private final int d_unitType;
		private boolean d_modified;

		FundEditor(int unitType, Supplier<IFunction1d> defConst) {
			d_unitType = unitType;
			d_panel.add(d_mode, BorderLayout.WEST);
			d_panel.add(d_value, BorderLayout.CENTER);
			if (defConst.get() instanceof ConstFunction1d c)
				d_value.setText(String.valueOf(c.value.getValue(SIUS.unit(unitType))));
			d_mode.addActionListener(e -> d_value.setEnabled(d_mode.getSelectedIndex() == 1));
		}

		@Override
		public Class<IProfileFunction> getType() {
			return IProfileFunction.class;
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(d_panel, 1.0);
		}

		@Override
		public IProfileFunction getValue() {
			if (d_mode.getSelectedIndex() == 0)
				return FromLevelFundamental.INSTANCE;
			return new ConstProfileFunction(new ConstFunction1d(new UnitDouble(Double.parseDouble(d_value.getText().trim()), SIUS.unit(d_unitType))));
		}

		@Override
		public void setValue(IProfileFunction value) {
			boolean constant = value != null && value.apply(null) instanceof ConstFunction1d;
			d_mode.setSelectedIndex(constant ? 1 : 0);
			if (constant)
				d_value.setText(String.valueOf(((ConstFunction1d) value.apply(null)).value.getValue(SIUS.unit(d_unitType))));
			d_value.setEnabled(constant);
		}

		@Override
		public <DomainT extends Mediator> IProfileFunction commit(DomainT domain) {
			return getValue();
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return getValue().format();
		}
	}
}
