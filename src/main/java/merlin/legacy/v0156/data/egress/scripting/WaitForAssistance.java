/*
 * Reads a serialized wait-for-assistance action, whose teams are held in a property set.
 * readResolve returns the current WaitForAssistance built from that team set and copies the
 * results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

@SuppressWarnings("deprecation")
public class WaitForAssistance extends AMerlinObj implements ILegacyMerlinObjStub {
	
        private static final long serialVersionUID = 1L;
        private static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = new IPropertySet.Prop("WaitForAssistance.TEAMS", Collections.emptySet());

        private PropertySet d_props;
        
	private Object readResolve() throws ObjectStreamException {
            @SuppressWarnings("unchecked")
            merlin.data.egress.scripting.WaitForAssistance result = new merlin.data.egress.scripting.WaitForAssistance((Set) d_props.get(TEAMS));
            result.setResultsId(this.getResultsId());
            return result;
        }
}
