/*
 * Builds a LookAt behavior action. Plain properties are copied from the builder, and the tag names
 * stored as strings in STR_TAGS are resolved into tag objects of the model when create runs. The
 * name is formatted from the tag logic and the string tags alone. The action never claims to be
 * last.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.tag.TagsUtil;

import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.util.IPropertySet;

public class LookAtActionBuilder extends ABehaviorActionBuilder  {

    public LookAtActionBuilder(MerlinData md) {
        super(md);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        LookAt result = new LookAt();
        LookAt.PROP_TYPES.props().stream()
                .filter(p -> (p != LookAt.PROP_TAGS) && (p != NamedMerlinObj.NAME) && (p != NamedMerlinObj.STORED_NAME) && !(p instanceof CompositeProp))
                .forEach(p -> result.set(p, get(p)));
        result.set(LookAt.PROP_TAGS, TagsUtil.getOrCreateTags(get(STR_TAGS), md));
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
        return LookAt.formatName(get(LookAt.PROP_TAG_LOGIC), get(STR_TAGS));
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return false;
    }
    
    /**
     * Holds tag names as strings until create resolves them against the model. It defaults to an
     * empty set.
     */
    public static final IPropertySet.Prop<Set<String>> STR_TAGS = new IPropertySet.Prop<>(LookAtActionBuilder.class.getSimpleName()+".STR_TAGS", Collections.emptySet());
    
}
