/*
 * Builds a GotoCurrentAttractor behavior action from the values held in this builder. Each call to
 * create copies every plain property onto a new action, leaving out the two name properties and
 * all composite properties. getName and mustBeLast both build a throwaway action and read the
 * answer from it, so they track the builder's current values.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.framework.property.CompositeProp;

public class GotoCurrentAttractorActionBuilder extends ABehaviorActionBuilder {

    public GotoCurrentAttractorActionBuilder(MerlinData md) {
        super(md);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        GotoCurrentAttractor result = new GotoCurrentAttractor();
        // The name properties are left to the action's own defaults. Composite properties are
        // skipped because their values come from children rather than from the builder.
        GotoCurrentAttractor.PROP_TYPES.props().stream()
                .filter(p -> (p != NamedMerlinObj.NAME) && (p != NamedMerlinObj.STORED_NAME) && !(p instanceof CompositeProp))
                .forEach(p -> result.set(p, get(p)));
        return result;
    }

    @Override
    protected void reset() {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

}
