package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;

/** Cuts the shape of a component out of the rooms it lies on. */
public final class SubtractAction {
	private SubtractAction() {
	}

	/**
	 * Cuts the shape's area out of every room of the model (hidden and disabled ones too) that it
	 * overlaps at the same height, within the caller's undo step and write lock; each room changed
	 * is handed to changed (to be cleaned up by the caller). zOrder limits the cut to the rooms
	 * drawn at or above that place in their group: 0 cuts them all.
	 */
	public static void subtract(MerlinApp app, MerlinData md, int zOrder, Consumer<? super EgressRoom> changed, EgressRoom shape) {
		AABox bounds = shape.getBounds();
		if (bounds == null || !bounds.isValid())
			return;
		Collection<EgressRoom> rooms = new ArrayList<>(md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6), EgressRoom.class,
				GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED));
		for (EgressRoom room : rooms) {
			if (room == shape)
				continue;
			if (zOrder > 0 && md.hierarchy.getParent(room) instanceof Composite<?> group && group.indexOf(room) < zOrder)
				continue;
			Undo.insertUndoEntry_propRestore(md, room, EgressRoom.GEOMETRY);
			if (room.sub(shape))
				changed.accept(room);
		}
	}
}
