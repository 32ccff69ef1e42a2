/*
 * Shows a dialog for editing the model-generation settings and copies them to and from a
 * GenerateModelFromBIMProps object. The constructor builds one check box or unit field per
 * setting, lays them out in titled sections, and ties each option check box to the fields that
 * depend on it. load and save both run processProps, which pairs each property with its widget, so
 * the two directions always cover the same settings. The occupant check boxes are loaded and saved
 * even when their section is hidden.
 */
package merlin.actions.floorextract;

import java.awt.Component;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComponent;

import merlin.Intl;
import merlin.data.ImportType;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.TypedProp;

public class GenerateModelPropsDlg extends guiDialog {
	private static final long serialVersionUID = 3835847081061528527L;

	/**
	 * Check boxes for the on/off settings; processProps binds each one to a boolean property.
	 */
	private final guiCheckBox d_nameFromImportedGeom,
		d_topsOfSolids,
		d_closeGaps,
		d_delSmallRooms,
		d_delRoomsInSolids,
		d_extractDoors,
		d_extractStairs,
			d_generateOccupants,
			d_generateProfiles;
	/**
	 * Unit-valued fields; d_minStairWidth is bound to MIN_COMP_WIDTH rather than to a stair-named
	 * property.
	 */
	private final ValueField<UnitDouble> d_maxSlope,
		d_maxHeadHeight,
		d_maxStairRiser,
		d_maxStairTreadGap,
		d_gapTolerance,
		d_minRoomArea,
		d_minStairWidth;

	public GenerateModelPropsDlg(Window parentComponent, boolean showOccSection) {
		super(parentComponent, Intl.intl("Generate Settings"), 9);

		// Makes a label with a tooltip, used for rows whose caption is not itself a check box.
		BiFunction<String,String,guiLabel> lbl = (name, tt) -> {
			guiLabel label = new guiLabel(name);
			label.setToolTipText(tt);
			return label;
		};

		//doors and rooms
		d_nameFromImportedGeom = new guiCheckBox(Intl.intl("Use imported names"));
		d_nameFromImportedGeom.setToolTipText(Intl.intl("Sets the names of resulting objects to the names of the imported objects from which they derived."));

		//obstructions
		guiLabel slopeLbl = lbl.apply(Intl.intl("Max slope:"), Intl.intl("Maximum traversable slope of 3D geometry."));
		d_maxSlope = MerlinValueFields.udFld(7);
		// Each numeric field is filtered against a lower bound of zero in a matching unit: radians
		// here, metres or square metres below.
		d_maxSlope.setFilter(UnitDoubleVR.above(0, SI.RADIAN, true));
		guiLabel headHeightLbl = lbl.apply(Intl.intl("Max head height:"), Intl.intl("Height at which to cut obstructions from the floor."));
		d_maxHeadHeight = MerlinValueFields.udFld(0);
		d_maxHeadHeight.setFilter(UnitDoubleVR.above(0, SI.METER, false));

		//stairs
		d_maxStairRiser = MerlinValueFields.udFld(0);
		d_maxStairRiser.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		d_maxStairTreadGap = MerlinValueFields.udFld(0);
		d_maxStairTreadGap.setFilter(UnitDoubleVR.above(0, SI.METER, true));

		//walking surface
		d_delRoomsInSolids = new guiCheckBox(Intl.intl("Exclude rooms in solids"));
		d_delRoomsInSolids.setToolTipText(Intl.intl("Whether to exclude rooms from the result that appear to be inside solid objects, such as walls."));
		d_topsOfSolids = new guiCheckBox(Intl.intl("Generate from tops of solids"));
		d_topsOfSolids.setToolTipText(Intl.intl("For solid floor objects, only try to generate rooms from the top faces of the objects."));
		d_closeGaps = new guiCheckBox(Intl.intl("Close gaps smaller than:"));
		d_closeGaps.setToolTipText(Intl.intl("Whether to close gaps between room boundaries that are smaller than the specified value (e.g. area behind a desk)."));
		d_gapTolerance = MerlinValueFields.udFld(0);
		d_gapTolerance.setFilter(UnitDoubleVR.above(0, SI.METER, true));
		d_delSmallRooms = new guiCheckBox(Intl.intl("Exclude rooms with area less than:"));
		d_delSmallRooms.setToolTipText(Intl.intl("Whether to exclude rooms with area less than the specified value."));
		d_minRoomArea = MerlinValueFields.udFld(4);
		// The bound is in square metres to match the area unit of MIN_ROOM_AREA.
		d_minRoomArea.setFilter(UnitDoubleVR.above(0, SI.METER.pow(2), true));

		//generation tasks
		d_extractStairs = new guiCheckBox(Intl.intl("Generate stairs"));
		d_extractStairs.setToolTipText(String.format("<html>"+ Intl.intl("Whether to generate Pathfinder stairs from imported objects with <b>Import Type</b>, %s."), ImportType.STAIR.name));
		d_extractDoors = new guiCheckBox(Intl.intl("Generate doors"));
		d_extractDoors.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate Pathfinder doors from imported objects with <b>Import Type</b>, %s."), ImportType.DOOR.name));

		d_minStairWidth = MerlinValueFields.udFld(0);
		d_minStairWidth.setFilter(UnitDoubleVR.above(0, SI.METER, false));

		d_generateOccupants = new guiCheckBox(Intl.intl("Generate occupants"));
		d_generateOccupants.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate occupants from properties of imported objects with <b>Import Type</b>, %s."), ImportType.ROOM.name));
		d_generateProfiles = new guiCheckBox(Intl.intl("Generate profiles"));
		d_generateProfiles.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate profiles defined by imported objects with <b>Import Type</b>, %s."), ImportType.BUILDING.name));

		//buttons
		JButton defaultsBtn = new JButton(Intl.intl("Load Defaults"));

		// Rows are added in display order; each indent pairs with an unindent, and finalizeRows
		// comes after the last row.
		GridBagHelper gb = new GridBagHelper(getDialogPane());

		gb.addTitle(Intl.intl("Walking Surface"));
			gb.indent();
			gb.addRow(slopeLbl, d_maxSlope, 0);
			gb.addRow(headHeightLbl, d_maxHeadHeight, 0);
			gb.addRow(d_topsOfSolids, 0);
			gb.addRow(d_delRoomsInSolids, 0);
			gb.addRow(d_closeGaps, d_gapTolerance, 0);
			gb.addRow(d_delSmallRooms, d_minRoomArea, 0);
			gb.unindent();

		gb.addTitle(Intl.intl("Components"));
			gb.indent();
			gb.addRow(d_nameFromImportedGeom, 0);
			gb.addRow(d_extractDoors, 0);
			gb.addRow(d_extractStairs, 0);
				gb.indent();
				// The rows between beginGroup and endGroup form the stair group that is later tied
				// to the stairs check box.
				gb.beginGroup("stair");
				gb.addRow(lbl.apply(Intl.intl("Max vertical step distance:"), Intl.intl("The maximum distance between one step and the next above or below.")), d_maxStairRiser);
				gb.addRow(lbl.apply(Intl.intl("Max horizontal step distance:"), Intl.intl("The maximum horizontal distance between the end of one step and the beginning of another.")), d_maxStairTreadGap);
				gb.addRow(lbl.apply(Intl.intl("Min stair width:"), Intl.intl("The minimum width of resulting stairs.")), d_minStairWidth);
				final ComponentGroup2<Component> stairGroup = gb.endGroup();
				gb.unindent();
			gb.unindent();
		// Only the layout depends on showOccSection; the check boxes exist either way, so
		// processProps can always read and write them.
		if (showOccSection) {
			gb.addTitle(Intl.intl("Occupants"));
				gb.indent();
				gb.addRow(d_generateOccupants);
				gb.addRow(d_generateProfiles);
				gb.unindent();
		}
		gb.finalizeRows();

		// Loads a fresh settings object, so the widgets show the declared defaults; nothing is
		// stored until save is called.
		defaultsBtn.addActionListener(e -> load(new GenerateModelFromBIMProps()));

		JButton ok = getButton(1);
			ok.setText(Intl.intl("Generate"));
			// Clearing the preferred size makes Swing recompute it for the new Generate text, and
			// setting it again fixes that size.
			ok.setPreferredSize(null);
			ok.setPreferredSize(ok.getPreferredSize());
		setButtons(new JComponent[]{defaultsBtn, ok, getButton(8)});

		// Each check box is tied to the fields it governs: gap tolerance, minimum room area, and
		// the whole stair group.
		guiUtil.link(d_closeGaps, new Component[]{d_gapTolerance});
		guiUtil.link(d_delSmallRooms, new Component[]{d_minRoomArea});
		guiUtil.link(d_extractStairs, stairGroup);
	}

	/**
	 * Pushes each property's value into its widget.
	 */
	public void load(GenerateModelFromBIMProps props) {
		processProps(
			(prop, cb) -> cb.setSelected(props.get(prop)),
			(prop, fld) -> fld.setValue(props.get(prop)));
	}
	/**
	 * Writes each widget's current value back into props.
	 */
	public void save(GenerateModelFromBIMProps props) {
		processProps(
			(prop, cb) -> props.set(prop, cb.isSelected()),
			(prop, fld) -> props.set(prop, fld.getValue()));
	}

	/**
	 * A single list of property–widget pairs used by both load and save; a new setting needs one
	 * line here to be both shown and stored, and both setters receive the pairs in the same order.
	 */
	private void processProps(
			BiConsumer<TypedProp<Boolean>, guiCheckBox> boolSetter,
			BiConsumer<TypedProp<UnitDouble>, ValueField<UnitDouble>> udSetter) {
		boolSetter.accept(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom);

		udSetter.accept(GenerateModelFromBIMProps.MAX_SLOPE, d_maxSlope);
		udSetter.accept(GenerateModelFromBIMProps.HEAD_HEIGHT, d_maxHeadHeight);
		boolSetter.accept(GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids);
		boolSetter.accept(GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids);
		boolSetter.accept(GenerateModelFromBIMProps.CLOSE_GAPS, d_closeGaps);
		udSetter.accept(GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE, d_gapTolerance);
		boolSetter.accept(GenerateModelFromBIMProps.DEL_SMALL_ROOMS, d_delSmallRooms);
		udSetter.accept(GenerateModelFromBIMProps.MIN_ROOM_AREA, d_minRoomArea);
		boolSetter.accept(GenerateModelFromBIMProps.EXTRACT_DOORS, d_extractDoors);
		boolSetter.accept(GenerateModelFromBIMProps.EXTRACT_STAIRS, d_extractStairs);
		udSetter.accept(GenerateModelFromBIMProps.MAX_STAIR_RISER, d_maxStairRiser);
		udSetter.accept(GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP, d_maxStairTreadGap);
		udSetter.accept(GenerateModelFromBIMProps.MIN_COMP_WIDTH, d_minStairWidth);

		boolSetter.accept(GenerateModelFromBIMProps.GENERATE_OCCUPANTS, d_generateOccupants);
		boolSetter.accept(GenerateModelFromBIMProps.GENERATE_PROFILES, d_generateProfiles);
	}
}
