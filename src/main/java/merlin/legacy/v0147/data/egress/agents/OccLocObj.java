/*
 * Serialization stub: readResolve replaces it with an OccTarget of the same stored name. It copies
 * the location, room normal, radius and orientation values from the stored property set, plus the
 * visible and enabled flags.
 */
package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Consumer;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

public class OccLocObj extends NamedMerlinObj implements Serializable, ILegacyMerlinObjStub
{
    private static final long serialVersionUID = 1;
    private PropertySet d_props;
    private boolean d_visible = true;
    private boolean d_enabled = true;

    private Object readResolve() throws ObjectStreamException
    {
        OccTarget result = new OccTarget(getStoredName());
        // The raw TypedProp cast lets one lambda copy properties of differing value types, each
        // read from d_props under the same key.
        Consumer<TypedProp<?>> copy = p -> result.set((TypedProp)p, d_props.get(p));
        copy.accept(OccTarget.LOCATION);
        copy.accept(OccTarget.ROOM_NORMAL);
        copy.accept(OccTarget.RADIUS);
        copy.accept(OccTarget.ORIENT);
        result.setVisible(d_visible);
        result.setEnabled(d_enabled);
        return result;
    }
}
