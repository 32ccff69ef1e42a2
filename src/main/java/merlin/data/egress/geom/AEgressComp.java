/*
 * Holds the shared display and enable state of an egress component (a stored visibility flag, an
 * enabled flag, a color, an opacity kept as transparency, and a tag set) and exposes each one as a
 * typed property registered on PROP_TYPES. Every setter compares the new value with the current
 * one and calls changedEvt with the matching property only when it differs. Effective visibility
 * is derived: isVisible requires both the stored flag and the enabled flag, and the VISIBILITY
 * getter lists STORED_VISIBILITY and ENABLED as the properties its value comes from.
 * Deserialization presets enabled and tags before reading fields.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public abstract class AEgressComp extends NamedMerlinObj implements
                                                        IEgressComp,
                                                        Serializable,
                                                        Cloneable,
                                                        ISurrogate,
                                                        IDirectDependent<MerlinData>
{
    static final long serialVersionUID = 1L;
    
    /**
     * Property table for this class, built from NamedMerlinObj.PROPS and IEgressComp.PROPS with an
     * accept-all filter; every property constant below is registered on it, and
     * getAllLocalProperties returns it.
     */
    public static final PropertyDefs<AEgressComp> PROP_TYPES = PropertyDefs.<AEgressComp>defsInheritPropsOnlyMultiple(
            AEgressComp.class, PropertyDefs.<AEgressComp>none(),
            List.of(NamedMerlinObj.PROPS, IEgressComp.PROPS), Filters.<TypedProp<?>>acceptAll());

    /**
     * The user's raw visibility choice, kept apart from the enabled flag; its default is true.
     */
    public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build(
                    "AEgressComp.STORED_VISIBILITY", true)
            .attrMarkers(MerlinData.VISIBILITY_MARKER)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .<AEgressComp>attrGetter(AEgressComp::getStoredVisibility, Stream.empty())
            .<Boolean>attrSetter(AEgressComp::setStoredVisibility, null)
            .<Boolean>attrSurrogateEquals(null)
            .attrFinish();

    public static final DisplayProp<Boolean> ENABLED
            = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
                .<AEgressComp>attrGetter(AEgressComp::isEnabled, Stream.empty())
                .<Boolean>attrSetter(AEgressComp::setEnabled, null)
                .<Boolean>attrUndoPropRestoreAll()
                .<Boolean>attrSurrogateEquals(null)
                .attrFinish();
    /**
     * Effective visibility; writes through setVisible end up in STORED_VISIBILITY, while the
     * second setter lambda assigns d_visible directly without firing an event, and undo restores
     * STORED_VISIBILITY.
     */
    @SuppressWarnings("unchecked")
    public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(MerlinData.VISIBILITY)
                .<AEgressComp>attrGetter(AEgressComp::isVisible, Stream.of(STORED_VISIBILITY, MerlinData.ENABLED))
                .<Boolean>attrSetter(AEgressComp::setVisible,
                                     (th, v) -> ((AEgressComp)th).d_visible = v)
                .<Boolean>attrUndoPropRestore(false, STORED_VISIBILITY)    // Ignores the enabled property
                .attrFinish();

    /**
     * Wraps the float opacity in an Opacity object for the property system; the setter unwraps it
     * with getValue.
     */
    public static final DisplayProp<IOpacity> OPACITY = PROP_TYPES.storeAsPlainOldData(MerlinData.OPACITY)
            .<AEgressComp>attrGetter(obj -> new Opacity(obj.getOpacity()), Stream.empty())
            .<IOpacity>attrSetter((obj, val) -> obj.setOpacity(val.getValue()), null)
            .<IOpacity>attrSurrogateEquals(null)
            .attrFinish();
    public static final DisplayProp<Color> COLOR = PROP_TYPES.storeAsPlainOldData(MerlinData.COLOR)
            .<AEgressComp>attrGetter(AEgressComp::getColor, Stream.empty())
            .<Color>attrSetter(AEgressComp::setColor, null)
            .attrFinish();
    /**
     * Read-only copy of COLOR, declared to depend on COLOR.
     */
    public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(MerlinData.SEARCH_COLOR)
            .<AEgressComp>attrGetter((comp) -> comp.get(COLOR), COLOR)
            .attrFinish();

    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.buildTagsProp(PROP_TYPES)
            .<AEgressComp>attrGetter(AEgressComp::getTags, Stream.empty())
            .<Set<Tag>>attrSetter(AEgressComp::setTags, null)
            .attrFinish();

    /**
     * Holds only the stored flag; the visibility callers see also requires d_enabled.
     */
    private boolean d_visible = true;
    private boolean d_enabled = true;
    private Color d_color = null;
    
    /**
     * Opacity is kept inverted, so the default 0 means fully opaque (opacity 1.0);
     * setOpacity(0.25) stores 0.75.
     */
    private float d_transparency = 0.f;
    
    private Set<Tag> d_tags = Collections.emptySet();

    public AEgressComp(String title)
    {
        super(title);
    }

    /**
     * Deserialization skips field initializers, so enabled and tags are assigned here first; any
     * values present in the stream then replace them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        d_enabled = true;
        d_tags = Collections.emptySet();
        in.defaultReadObject();
    }

    @Override
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
    {
        return Collections.emptyList();
    }

    @Override
    public Color getColor()
    {
        return d_color;
    }

    @Override
    public void setColor(Color color)
    {
        if(!Objects.equals(d_color, color))
        {
            d_color = color;
            changedEvt(COLOR);
        }
    }

    @Override
    public void setOpacity(float d_opacity) {
        // Converts opacity to transparency before comparing, so an unchanged value fires no
        // OPACITY event.
        float trans = 1.0f - d_opacity;
        if (theUtil.eq(trans, d_transparency ,0))
            return;
        d_transparency = trans;
        changedEvt(OPACITY);
    }

    @Override
    public float getOpacity() {
        return 1.0f - d_transparency;
    }

    @Override
    public boolean isEnabled()
    {
        return d_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        if(enabled != d_enabled)
        {
            d_enabled = enabled;
            // Unlike the other setters, this also notifies the general channel and TOPOLOGY, since
            // enabling a component affects more than its own display.
            changedEvt(MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
        }
    }

    private Set<Tag> getTags()
    {
        // Returns a read-only view so callers cannot change d_tags behind setTags.
        return Collections.unmodifiableSet(d_tags);
    }

    private void setTags(Set<Tag> tags)
    {
        if(Objects.equals(d_tags, tags))
            return;
        // Keeps the caller's set by reference, then fires TAGS.
        d_tags = tags;
        changedEvt(TAGS);
    }

    /**
     * Base components report no connected objects to enable alongside them; subclasses can
     * override this.
     */
    public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps)
    {
        return Collections.emptyList();
    }
    
    public final boolean getStoredVisibility()
    {
        return d_visible;
    }

    public final void setStoredVisibility(boolean visible)
    {
        if(d_visible == visible)
            return;
        d_visible = visible;
        changedEvt(STORED_VISIBILITY);
    }
    
    /**
     * Goes through the generic property set on STORED_VISIBILITY instead of assigning the field.
     */
    @Override
    public final void setVisible(boolean visible)
    {
        set(STORED_VISIBILITY, visible);
    }

    @Override
    public final boolean isVisible()
    {
        // For example, a component whose stored flag is true but that is disabled reports false.
        return d_visible && d_enabled;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
    {
        return PROP_TYPES;
    }
}
