/*
 * Holds the Z height of the working plane, starting at 0 metres, and keeps it in step with the
 * active floor. The constructor registers the object as an event observer on the given model. When
 * a floor event reports that the active floor changed, update copies that floor's working Z in
 * through setZLoc, which fires a Z_LOC property change.
 */
package merlin.builders;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class WorkingPlane extends MerlinProps implements IEventObserver {
    public static final Object Z_LOC = new Object();
    private UnitDouble d_zLoc = new UnitDouble(0.0, SI.METER);

    public WorkingPlane(MerlinData md) {
        md.getEvents().addObserver(this);
    }

    public void setZLoc(UnitDouble zLoc) {
        // If lock() returns false, the new value is dropped and no Z_LOC change fires.
        if (!lock()) {
            return;
        }
        d_zLoc = zLoc;
        firePropChanged(Z_LOC);
        release();
    }

    public UnitDouble getZLoc() {
        return d_zLoc;
    }

    @Override
    public void update(Events events) {
        for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
            if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR)) {
                // The floor is read from the application's global data, not from the model passed
                // to the constructor. The break limits this to one update per event batch.
                setZLoc(MerlinApp.getApp().getData().activeFloor().getWorkingZ());
                break;
            }
        }
    }
}
