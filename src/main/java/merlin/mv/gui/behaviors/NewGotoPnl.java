/*
 * Builds the panel for a new Goto action from three sections on one GotoActionBuilder: the
 * behavior choice, the destination choice and the create button, with separators between them. The
 * destination section picks its chooser by destination type. Each change the user makes in the
 * chooser is sent to the builder through the update command. When the builder changes, the chooser
 * is reloaded from it. For elevators, a floor combo box follows the chosen elevators and sets the
 * target floor.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.OccTargetsChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

/**
 * A panel for creating a new Goto action to rooms, exits, elevators, queues or occupant targets:
 * the destination is chosen in its section. (Waypoints are placed by a click in the plan view.)
 */
public class NewGotoPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param type the kind of destination the panel chooses
	 */
	public NewGotoPnl(MerlinData md, GotoActionBuilder.Type type) {
		// No keys, which by the base constructor's rule means the panel itself shows all of the
		// builder's values.
		super();

		// Sections appear in the order they are added, since each new row goes at the grid row
		// equal to the current component count.
		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new DestinationPnl(md, type));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/** Chooses the destination of the builder's kind. */
	private static class DestinationPnl extends APropEditPanel<GotoActionBuilder> {
		private static final long serialVersionUID = 1L;
		private final MerlinData d_md;
		private final GotoActionBuilder.Type d_type;
		private final SetChooser<?> d_chooser;
		private ElevatorFloorComboBox d_floorCB;

		DestinationPnl(MerlinData md, GotoActionBuilder.Type type) {
			super(GotoActionBuilder.DEST_CHANGED);
			d_md = md;
			d_type = type;
			String lbl;
			// Any type that is not one of the listed cases falls to the default branch, which
			// chooses occupant targets. updateFromProps and updateToProps follow the same mapping.
			switch (type) {
				case ROOMS -> {
					d_chooser = new RoomChooser(md);
					lbl = Intl.intl("Rooms:");
				}
				case EXITS -> {
					// Offers the doors under the model's floors for which isExit holds.
					d_chooser = SetChooser.fromRoot(md, Intl.intl("Exits"), Intl.intl("any"), 5, md.floors, EgressDoor.class, EgressDoor::isExit);
					lbl = Intl.intl("Exits:");
				}
				case ELEVATORS -> {
					// The lambda reads the field d_floorCB only when it is called, so it uses the
					// combo box created further down. An empty choice of elevators is passed on as
					// null.
					d_chooser = new ElevatorChooser(md, elevators -> d_floorCB.setElevators(md, elevators.isEmpty() ? null : elevators));
					lbl = Intl.intl("Elevators:");
				}
				case QUEUES -> {
					d_chooser = new QueueChooser(md);
					lbl = Intl.intl("Queues:");
				}
				default -> {
					d_chooser = new OccTargetsChooser(md);
					lbl = Intl.intl("Occupant Targets:");
				}
			}
			d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(guiUtil.lbl(lbl, Intl.intl("Where the occupant goes.")), d_chooser);
			// Only the elevator type gets a floor row. d_floorCB stays null for every other type,
			// and updateFromProps checks for that.
			if (type == GotoActionBuilder.Type.ELEVATORS) {
				d_floorCB = initComboBox(new ElevatorFloorComboBox(md));
				gb.addRow(guiUtil.lbl(Intl.intl("Target Floor:"), Intl.intl("The floor the occupant leaves the elevator at.")), d_floorCB);
			}
			gb.finalizeRows();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void updateFromProps(GotoActionBuilder props) {
			// A raw Set, because each destination type holds a different kind of object.
			Set objs = switch (d_type) {
				case ROOMS -> props.getRooms();
				case EXITS -> props.getExits();
				case ELEVATORS -> props.getElevators();
				case QUEUES -> props.getQueues();
				default -> props.getOccTargets();
			};
			((SetChooser) d_chooser).setObjs(objs);
			if (d_floorCB != null) {
				// The floors are limited to the builder's elevators before the target floor is
				// selected, so the floor is looked up in the refreshed list. No elevators gives
				// null.
				d_floorCB.setElevators(d_md, objs.isEmpty() ? null : objs);
				d_floorCB.setSelectedItem(props.getTargetFloor());
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void updateToProps(GotoActionBuilder props) {
			Set objs = d_chooser.getObjs();
			switch (d_type) {
				case ROOMS -> props.setRoomsDest(objs);
				case EXITS -> props.setExitsDest(objs);
				case ELEVATORS -> {
					// d_floorCB is not null here, since only the elevator type reaches this branch
					// and the constructor creates the combo box for that type.
					props.pause();
					props.setElevatorDest(objs);
					props.setFloorDest(d_floorCB.getSelectedItem());
					props.resume();
				}
				case QUEUES -> props.setQueueDest(objs);
				default -> props.setOccTargetsDest(objs);
			}
		}
	}
}
