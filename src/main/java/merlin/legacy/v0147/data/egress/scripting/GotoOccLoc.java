/*
 * Serialization stub: readResolve replaces it with a GotoOccTarget. The target is built from the
 * filter and target set in the stored properties, keeps the stored name, and maps the CHOICE
 * property onto the distance preference.
 */
package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class GotoOccLoc extends NamedMerlinObj implements ILegacyMerlinObjStub
{
    static final long serialVersionUID = 1;

    public static enum Choice
    {
        RANDOM,
        NEAREST,
    }
    public static final IPropertySet.Prop<Choice> PROP_CHOICE = new IPropertySet.Prop<>("GotoOccLoc.CHOICE", Choice.RANDOM);

    private PropertySet d_props = new PropertySet();

    private Object readResolve() throws ObjectStreamException
    {
        // The filter and targets are looked up with GotoOccTarget's own property keys and passed
        // through raw casts, so d_props must hold values of compatible types under those keys.
        GotoOccTarget result = new GotoOccTarget(
                (Predicate)d_props.get(GotoOccTarget.PROP_FILTER), (Set)d_props.get(GotoOccTarget.PROP_TARGETS));
        result.setName(getStoredName());
        // RANDOM and NEAREST are matched to DistancePref by name, and valueOf throws if no
        // constant of that name exists.
        result.set(GotoOccTarget.PROP_DIST_PREF, GotoOccTarget.DistancePref.valueOf(d_props.get(PROP_CHOICE).name()));
        return result;
    }
}
