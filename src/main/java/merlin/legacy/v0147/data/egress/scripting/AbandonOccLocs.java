/*
 * Serialization stub: readResolve replaces it with an AbandonOccTargets whose WHICH setting comes
 * from the stored property set.
 */
package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class AbandonOccLocs extends AMerlinObj implements ILegacyMerlinObjStub
{
    private static final long serialVersionUID = 1;

    /**
     * These constants map to AbandonOccTargets.Which by name. Each one needs a constant of the
     * same name there, or valueOf throws IllegalArgumentException.
     */
    public static enum Which
    {
        MOST_RECENT,
        ALL,
    }
    public static final IPropertySet.Prop<Which> WHICH = new IPropertySet.Prop<>(-1289179601, Which.ALL);

    private PropertySet d_props;

    private Object readResolve() throws ObjectStreamException
    {
        AbandonOccTargets result = new AbandonOccTargets();
        result.set(AbandonOccTargets.WHICH,
                AbandonOccTargets.Which.valueOf(d_props.get(WHICH).name()));
        return result;
    }
}
