/*
 * Reads a serialized wait-until-end action, which declares no data of its own, and returns a new
 * current WaitUntilEnd that carries only the results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.legacy.ILegacyMerlinObjStub;

@SuppressWarnings("deprecation")
public class WaitUntilEnd extends AMerlinObj implements ILegacyMerlinObjStub {
	
        private static final long serialVersionUID = 1L;
        
	private Object readResolve() throws ObjectStreamException {
            merlin.data.egress.scripting.WaitUntilEnd result = new merlin.data.egress.scripting.WaitUntilEnd();
            result.setResultsId(this.getResultsId());
            return result;
        }
}
