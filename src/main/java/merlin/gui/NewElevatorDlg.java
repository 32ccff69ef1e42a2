/*
 * Dialog that gathers the settings for creating one or more elevators from selected base rooms.
 * load copies an ActionProps into the widgets, stores the rooms and widens the floor bounds to
 * reach the discharge floor of the first room. validateData checks doors, floor order, non-empty
 * floors and a non-zero direction. save then writes the widget values back into an ActionProps.
 * The nested TimingPnl maps a timing model to an acceleration checkbox plus two unit fields, and
 * its rows are placed in this dialog's grid. load must run before validation, because validateData
 * iterates the stored rooms.
 */
package merlin.gui;

import static merlin.Intl.intl;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.UIManager;
import javax.vecmath.Vector3d;

import merlin.actions.CreateElevator.ActionProps;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewElevatorDlg extends guiDialog {
	private static final long serialVersionUID = 2901230551278915163L;

	private final guiTextField d_name;
	private final guiComboBox<ElevatorType> d_elevatorType;
	private final guiDoubleField d_x;
	private final guiDoubleField d_y;
	private final guiDoubleField d_z;
	private final guiUnitDoubleField d_nominalLoad;
	private final guiUnitDoubleField d_callDistance;
	private final MerlinComboBox<Floor> d_topFloorCB;
	private final MerlinComboBox<Floor> d_bottomFloorCB;
	private final TimingPnl d_timingPnl;
	private final MerlinUDF d_openCloseTime;
	private final guiCheckBox d_doubleDeck;
	private final guiLabel d_multiElevatorInfoLbl;

	/**
	 * Stays null until load runs; the for-each in validateData would throw a NullPointerException
	 * on it.
	 */
	private Collection<EgressRoom> d_baseRooms = null;

	public NewElevatorDlg(final Window owner, final MerlinData d) {
		super(owner, intl("New Elevator"), 9);

		d_name = new guiTextField(intl("Elevator"));
		d_elevatorType = guiUtil.newEnumCombo(ElevatorType.class);
		d_x = new guiDoubleField(0d);
		d_y = new guiDoubleField(0d);
		// The default direction (0, 0, 1) points along Z, so a fresh dialog already passes the
		// non-zero direction check.
		d_z = new guiDoubleField(1d);
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));
		d_topFloorCB = new BasicFloorComboBox(d, intl("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(d, intl("[lowest]"));
		// Starts with no objects; real values arrive through load.
		d_timingPnl = new TimingPnl(List.of(), new DefaultLabelGenerator());
		d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0, true));
		d_callDistance = new MerlinUDF(0, DoubleVR.above(0, true));
		d_doubleDeck = new guiCheckBox(intl("Double-Deck"), false);
		// Hidden again in load unless more than one base room is given.
		d_multiElevatorInfoLbl = new guiLabel("<html>"
				+ intl("<i>When creating multiple elevators, creation order is determined by room selection order.</i><br><i>Try selecting the rooms in an alternative order if the resulting elevators don't appear as expected.</i>"));

		final GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(intl("Name:"), d_name, 1.0, 0);
		gb.addRow(intl("Type:"), d_elevatorType, 0);
		gb.addRow(intl("Nominal Load:"), d_nominalLoad, 0);
		gb.addRow(intl("Travel Direction:"), intl("X:"), d_x, intl("Y:"), d_y, intl("Z:"), d_z);
		gb.addRow(d_multiElevatorInfoLbl, 0);
		gb.addFilledRow(new TitleSeparator(intl("Elevator Bounds")));
		gb.indent();
		gb.addRow(intl("Bottom Floor:"), d_bottomFloorCB, 0);
		gb.addRow(intl("Top Floor:"), d_topFloorCB, 0);
		gb.unindent();
		gb.addFilledRow(new TitleSeparator(intl("Elevator Timing")));
		gb.indent();
		// The timing rows go straight into this grid, so their labels line up with the other rows.
		d_timingPnl.addToLayout(gb);
		gb.addRow(intl("Open+Close Time:"), d_openCloseTime, 0);
		gb.addRow(intl("Call Distance:"), d_callDistance, 0);
		gb.unindent();
		gb.addFilledRow(new TitleSeparator(intl("Elevator Type")));
		gb.addIdentRow(d_doubleDeck, 1.0, 0);
		gb.finalizeRows();
	}

	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;
		// A single room without doors rejects the whole batch, even if the other rooms have doors.
		for (final EgressRoom r : d_baseRooms)
			if (r.getDoors().isEmpty()) {
				if (showWarn) {
					final String msg = intl("The base room must contain doors that will connect with each floor.");
					showInvalidEntryMessage(this, msg);
				}
				return false;
			}
		final UnitDouble bottom = getLoc(d_bottomFloorCB);
		final UnitDouble top = getLoc(d_topFloorCB);
		// The order is checked only when both combos have a floor selected; equal heights also
		// fail, e.g. bottom 3 m and top 3 m.
		if (bottom != null && top != null && bottom.compareTo(top) >= 0) {
			if (showWarn) {
				final String msg = intl("The top floor must be above the bottom floor.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		if (isSelFloorEmpty(d_bottomFloorCB)) {
			if (showWarn) {
				final String msg = intl("The bottom floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		if (isSelFloorEmpty(d_topFloorCB)) {
			if (showWarn) {
				final String msg = intl("The top floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		// Compares exactly with zero, so any non-zero component passes; this protects the
		// normalize call in saveProps, which has no length to scale by for a zero vector.
		if (d_x.getValue() == 0d && d_y.getValue() == 0d && d_z.getValue() == 0d) {
			if (showWarn) {
				final String msg = intl("The travel direction must be non-zero.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		return true;
	}

	private boolean isSelFloorEmpty(final MerlinComboBox<Floor> floorcb) {
		final Floor selFloor = floorcb.getSelectedItem();
		// With no selection the floor counts as not empty; otherwise it is empty when
		// getDeepMembers returns nothing.
		return selFloor == null ? false : selFloor.getDeepMembers().isEmpty();
	}

	/**
	 * Gives the selected floor's working Z, or null when nothing is selected, which makes callers
	 * skip their height comparisons.
	 */
	private UnitDouble getLoc(final MerlinComboBox<Floor> floorcb) {
		final Floor floor = floorcb.getSelectedItem();
		return floor != null ? floor.getWorkingZ() : null;
	}

	private void loadProps(final MerlinData d, final ActionProps p) {
		d_name.setText(p.get(ActionProps.PROP_NAME));
		d_bottomFloorCB.setSelectedItem(p.get(ActionProps.PROP_BOTTOM_FLOOR));
		d_topFloorCB.setSelectedItem(p.get(ActionProps.PROP_TOP_FLOOR));
		d_openCloseTime.setValue(p.get(ActionProps.PROP_OPEN_CLOSE_TIME));
		d_timingPnl.load(p.get(ActionProps.PROP_TIMING_MODEL));
		d_callDistance.setValue(p.get(ActionProps.PROP_CALL_DISTANCE));
		d_doubleDeck.setSelected(p.get(ActionProps.PROP_DOUBLE_DECK));
		d_elevatorType.setSelectedItem(p.get(ActionProps.PROP_TYPE));
		d_nominalLoad.setValue(p.get(ActionProps.PROP_NOMINAL_LOAD));
		// The stored direction vector is split across the three separate fields.
		d_x.setValue(p.get(ActionProps.PROP_TRAVEL_DIR).x);
		d_y.setValue(p.get(ActionProps.PROP_TRAVEL_DIR).y);
		d_z.setValue(p.get(ActionProps.PROP_TRAVEL_DIR).z);
	}

	private void saveProps(final MerlinData d, final ActionProps p) {
		p.set(ActionProps.PROP_NAME, d_name.getText());
		p.set(ActionProps.PROP_BOTTOM_FLOOR, d_bottomFloorCB.getSelectedItem());
		p.set(ActionProps.PROP_TOP_FLOOR, d_topFloorCB.getSelectedItem());
		p.set(ActionProps.PROP_OPEN_CLOSE_TIME, d_openCloseTime.getValue());
		p.set(ActionProps.PROP_TIMING_MODEL, d_timingPnl.save());
		p.set(ActionProps.PROP_CALL_DISTANCE, d_callDistance.getValue());
		p.set(ActionProps.PROP_DOUBLE_DECK, d_doubleDeck.isSelected());
		p.set(ActionProps.PROP_TYPE, d_elevatorType.getSelectedItem());
		p.set(ActionProps.PROP_NOMINAL_LOAD, d_nominalLoad.getValue());
		// The raw field values are scaled to unit length, e.g. (0, 3, 4) becomes (0, 0.6, 0.8).
		final Vector3d dir = new Vector3d(d_x.getValue(), d_y.getValue(), d_z.getValue());
		dir.normalize();
		p.set(ActionProps.PROP_TRAVEL_DIR, dir);
	}

	public void load(final MerlinData d, final Collection<EgressRoom> baseRooms, final ActionProps p) {
		loadProps(d, p);
		// The LinkedHashSet drops duplicate rooms but keeps selection order, which sets creation
		// order and picks the first room used below.
		d_baseRooms = new LinkedHashSet<>(baseRooms);
		// baseRooms must be non-empty, because next() on an empty iterator throws
		// NoSuchElementException.
		final Floor dischargeFloor = ElevatorUtil.getFloor(d, d_baseRooms.iterator().next());
		final UnitDouble discharge = dischargeFloor.getWorkingZ();
		final UnitDouble top = getLoc(d_topFloorCB);
		final UnitDouble bottom = getLoc(d_bottomFloorCB);
		// widen the bounds so the discharge floor is always served
		if (top != null && discharge.compareTo(top) > 0)
			d_topFloorCB.setSelectedItem(dischargeFloor);
		// For example, a discharge floor at 0 m with the bottom bound at 4 m moves the bottom
		// selection down to the discharge floor.
		if (bottom != null && discharge.compareTo(bottom) < 0)
			d_bottomFloorCB.setSelectedItem(dischargeFloor);

		d_multiElevatorInfoLbl.setVisible(d_baseRooms.size() > 1);
	}

	/**
	 * Only writes values into p; callers should run validateData first.
	 */
	public void save(final MerlinData d, final ActionProps p) {
		saveProps(d, p);
	}

	/**
	 * Panel that edits an elevator timing model: the checkbox chooses between an acceleration
	 * model and a velocity-only model.
	 */
	public static class TimingPnl extends guiPanel {
		private static final long serialVersionUID = -4081032343494838159L;

		private final WrappedComp<guiMultiStateCheckBox> d_accelCB;
		private final MerlinUDF d_accel;
		private final MerlinUDF d_vel;
		private final WrappedComp<guiLabel> d_velLbl;
		private final guiLabel d_legacyWarning;

		public TimingPnl(final Collection<? extends IMerlinObj> objs, final ILabelGenerator labels) {
			d_accelCB = labels.checkbox(Elevator.PROP_TIMING_MODEL, intl("Acceleration:"), "");
			d_accel = new MerlinUDF(8, DoubleVR.above(0, false));
			d_vel = new MerlinUDF(5, DoubleVR.above(0, false));
			d_velLbl = labels.lbl(Elevator.PROP_TIMING_MODEL, intl("Max Velocity:"), "");
			d_legacyWarning = new guiLabel(intl("<html><body style='width: 120px;'>"
					+ "Previous Legacy model will be converted to Velocity or Acceleration model."
					+ "</body></html>"));
			d_legacyWarning.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			d_legacyWarning.setVisible(false);

			// Ties the acceleration field's state to the checkbox, so it follows the acceleration
			// model choice.
			LinkStatus.link(d_accelCB.comp, new Component[] { d_accel });

			final GridBagHelper gb = new GridBagHelper(this);
			// The panel lays out its own rows here; a host grid can instead call addToLayout to
			// take the same rows.
			addToLayout(gb);
			gb.finalizeRows();
		}

		public void addToLayout(final GridBagHelper gb) {
			gb.addRow(d_accelCB, d_accel, 0);
			gb.addRow(d_velLbl, d_vel, 0);
			gb.addFilledRow(d_legacyWarning);
		}

		public void load(IElevatorTimingModel model) {
			// A legacy distance model turns the warning on; any other model, or null, turns it
			// off.
			d_legacyWarning.setVisible(model instanceof IElevatorTimingModel.DistModel);
			// legacy distance models are shown as velocity models
			if (model instanceof IElevatorTimingModel.DistModel)
				model = new IElevatorTimingModel.VelModel(((IElevatorTimingModel.DistModel) model).defaultVel);

			// Other model types and null leave the checkbox and fields as they were.
			if (model instanceof IElevatorTimingModel.AccelModel am) {
				d_accelCB.comp.setSelected(true);
				d_accel.setValue(new UnitDouble(am.accel, Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(am.maxVel, Geometry.VEL_UNIT));
			} else if (model instanceof IElevatorTimingModel.VelModel vm) {
				d_accelCB.comp.setSelected(false);
				// The default acceleration is filled in so that ticking the checkbox later starts
				// from a usable value.
				d_accel.setValue(new UnitDouble(IElevatorTimingModel.DEF_MODEL.accel, Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
			}
		}

		/**
		 * The checkbox alone picks the model, and both values are read in the Geometry units; a
		 * DistModel is never returned, so a loaded legacy model comes back as a velocity model.
		 */
		public IElevatorTimingModel save() {
			if (d_accelCB.comp.isSelected())
				return new IElevatorTimingModel.AccelModel(
						d_accel.getValue().getValue(Geometry.ACCEL_UNIT),
						d_vel.getValue().getValue(Geometry.VEL_UNIT)
				);
			else
				return new IElevatorTimingModel.VelModel(d_vel.getValue().getValue(Geometry.VEL_UNIT));
		}
	}
}
