/*
 * Reads a serialized wait action and returns the current scripting Wait in its place. During
 * deserialization, readObject first turns d_time into a distribution. readResolve then builds the
 * replacement from that distribution and copies the results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class Wait extends AMerlinObj implements ILegacyMerlinObjStub {
	
        /**
         * Must equal the id recorded in the stream, or Java deserialization rejects the data.
         */
        static final long serialVersionUID = -7002352485265400649L;
	private Object d_time;
        
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();

            // older data stored a plain UnitDouble; wrap it as a constant distribution
            if (d_time instanceof UnitDouble) {
                UnitDouble ud = (UnitDouble) d_time;
                d_time = new ConstantCurve(ud);
            }
        }
        
	private Object readResolve() throws ObjectStreamException {
            merlin.data.egress.scripting.Wait result = new merlin.data.egress.scripting.Wait((IDistributedVal) d_time);
            result.setResultsId(this.getResultsId());
            return result;
        }
}
