/*
 * Reads a serialized wait-until action; readResolve returns the current WaitUntil built from its
 * stored source, with the stored name and results id copied.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.legacy.ILegacyMerlinObjStub;

public class WaitUntil extends NamedMerlinObj implements ILegacyMerlinObjStub {
	
        static final long serialVersionUID = 1L;
        private IWaitUntilSrc d_waitUntilSrc;
        
	private Object readResolve() throws ObjectStreamException {
            // The new action receives the same source object; it is not copied here.
            merlin.data.egress.scripting.WaitUntil result = new merlin.data.egress.scripting.WaitUntil(d_waitUntilSrc);
            result.setName(getStoredName());
            result.setResultsId(this.getResultsId());
            return result;
        }
}
