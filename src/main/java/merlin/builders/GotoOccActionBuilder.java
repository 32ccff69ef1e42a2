/*
 * Builds a GotoOcc behavior action. Plain properties are copied from the builder onto a new
 * action. The tags the user picked are kept as plain strings under STR_TAGS and are only turned
 * into tag objects of the model, via TagsUtil, when create runs. The display name is formatted
 * straight from the tag logic and the string tags, without building an action.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.util.IPropertySet;

public class GotoOccActionBuilder extends ABehaviorActionBuilder {

    public GotoOccActionBuilder(MerlinData md) {
        super(md);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        GotoOcc result = new GotoOcc();
        GotoOcc.PROP_TYPES.props().stream()
                .filter(p -> (p != NamedMerlinObj.NAME) && (p != NamedMerlinObj.STORED_NAME) && !(p instanceof CompositeProp))
                .forEach(p -> result.set(p, get(p)));
        // This runs after the bulk copy, so the resolved tags replace whatever value the copy
        // wrote under PROP_GOTO_TAGS.
        result.set(GotoOcc.PROP_GOTO_TAGS, TagsUtil.getOrCreateTags(get(STR_TAGS), md));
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
        return GotoOcc.formatName(get(GotoOcc.PROP_TAG_LOGIC), get(STR_TAGS));
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return false;
    }
    
    /**
     * A builder-only property keyed by this class's simple name. It holds tag names as strings and
     * defaults to an empty set when no tags are entered.
     */
    public static final IPropertySet.Prop<Set<String>> STR_TAGS = new IPropertySet.Prop<>(
            GotoOccActionBuilder.class.getSimpleName()+".STR_TAGS", Collections.emptySet());

}
