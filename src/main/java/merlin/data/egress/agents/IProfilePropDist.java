/*
 * Profile property whose profile value is a distribution type, sampled into occupant values, with
 * seed, classes and sampled-value editor.
 */
package merlin.data.egress.agents;

import thunderheadeng.gui.framework.property.IDisplayProp;

public interface IProfilePropDist<SampledT, DistT> extends IProfileProp<SampledT, DistT>{
    long getSeed();
    Class<DistT> getDistType();
    Class<SampledT> getSampledType();
    IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor();
}
