/*
 * Describes an occupant property stored in profiles: it converts between occupant values and
 * profile values, reports invalid profile values as SimErrors to a consumer, and samples occupant
 * values using a seed and sample index.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Consumer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.gui.framework.property.IDisplayProp;

public interface IProfileProp <OccT, ProfT> extends IDisplayProp<ProfT>, Serializable {

    Object getSimKey();
    
    void getValueErrors(MerlinData data, IMerlinObj topObj, ProfT newProfVal,
            Consumer<? super SimError> accum);
    
    ProfT toProfileValue(OccT occValue);

    OccT toOccValue(OccProfile profTT, ProfT obj, long seed, long sampleIndex);

    
}
