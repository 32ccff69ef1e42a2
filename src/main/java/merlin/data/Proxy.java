package merlin.data;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/** A proxy is a handle to an object that exists elsewhere in the tree. 
 *  Just like a symlink or symbolic link, it gives you a way to easily
 *   reference a single object from multiple locations.
 *  <br>Proxies have two important properties, {@link #NAME name} and {@link #VISIBLE visibility}
 *    which are mapped directly to the proxied object.
 * @param <T> The type of the object that is proxied by this object. */
public class Proxy<T extends IMerlinObj> extends AMerlinObj 
                                         implements IMerlinObj, IDirectDependent<MerlinData>, IEventObserver {
    static final long serialVersionUID = -3893471045648835311L;
    
    //*********************************************************************************
    //*********************************** PROPERTIES **********************************
    //*********************************************************************************
    public static final PropertyDefs<Proxy<? extends IMerlinObj>> PROPS = PropertyDefs.defsRoot(theUtil.makeGeneric(Proxy.class), PropertyDefs.legacy(null));

    /** The object that is being proxied.
     *    @see #getObj() */
    public static final TypedProp<IMerlinObj> OBJ = TypedProps.build("Proxy.OBJ", IMerlinObj.class, null)
                                                          .attrStoreAsReadOnly(PROPS)
                                                          .attrGetter((Function<Proxy<IMerlinObj>, IMerlinObj>) Proxy::getObj, Stream.empty())
                                                          .attrDependency(prop -> Dependencies.newDependencyNoReplace(IMerlinObj.class))
                                                          .attrSurrogateEquals((obj1, val1, obj2, val2, comparedSet) -> (val1 == val2))
                                                          .attrFinish();

    /** The name of the handle. (A.K.A. the 'name of the proxy'.)
     *    Note that this property returns the proxied object's name (possibly null), and
     *      setting the name sets the proxied object's name.
     *    @see #getName()
     *    @see #setName(String)
     *    @see #isSetNameSupported() */
    public static final DisplayProp<String> NAME =  (DisplayProp) PROPS.storeAsWrapper(NamedMerlinObj.NAME)
                                                          .attrGetter(obj -> obj.d_obj.getName(), Stream.of(OBJ))
                                                          .attrSetter((BiConsumer<Proxy, String>) (obj, name) -> obj.d_obj.setName(name), null)
                                                          .attrUndoPropRestore((md, obj, prop) -> getBaseUndoOp((MerlinData) md, (Proxy) obj, (DisplayProp) prop))
                                                          .attrFinish();

    /** The enabled/disabled-status of the handle. */
    public static final DisplayProp<Boolean> ENABLED =  (DisplayProp) PROPS.storeAsPlainOldData(MerlinData.ENABLED)
                                                             .attrGetter((Function<Proxy, Boolean>) Proxy::isEnabled, Stream.empty())
                                                             .attrSetter((BiConsumer<Proxy, Boolean>) Proxy::setEnabled, null)
                                                             .attrSurrogateEquals(null)
                                                             .attrFinish();

    /** The visibility of the object being proxied. 
     *    This property returns the visibility of the proxied object (true if it has none), and setting the visibility
     *      sets the visibility of the proxied object, if the object currently supports it locally.
     * @see #get(TypedProp)
     * @see #set(TypedProp, Object)
     * @see MerlinData#VISIBILITY */
    public static final DisplayProp<Boolean> VISIBLE =  (DisplayProp) PROPS.storeAsWrapper(MerlinData.VISIBILITY)
                                                             .attrMarkersOverride(Set.of())
                                                             .attrGetter(obj -> (Boolean)obj.d_obj.getWithDetails(MerlinData.VISIBILITY).orElse(true), OBJ)
                                                             .attrSetter((BiConsumer<Proxy, Boolean>) (obj, val) -> {
                                                                                                         // Writes through only while the proxied object
                                                                                                         // currently supports visibility locally; otherwise
                                                                                                         // the set does nothing. The getter reports true when
                                                                                                         // the object has no visibility value.
                                                                                                         if (obj.d_obj.isSupportedLocallyCurrently(MerlinData.VISIBILITY))
                                                                                                             obj.d_obj.set(MerlinData.VISIBILITY, val);
                                                                                                      }, null)
                                                             .attrUndoPropRestore((md, obj, prop) -> getBaseUndoOp((MerlinData) md, (Proxy) obj, (DisplayProp) prop))
                                                             .attrFinish();

    /** Returns the undo operation that restores the specified property on the proxied object. */
    private static <T extends IMerlinObj, ValT, PropT extends TypedProp<ValT>>
            Optional<UndoFramework.UndoOp> getBaseUndoOp(MerlinData md, Proxy<T> obj, PropT prop)
    {
        // NAME and VISIBLE write through to the proxied object, so their undo restores the
        // property on that object, not on the proxy.
        return obj.getObj().getUndoOpPropRestore(List.of(prop));
    }
    
    //*********************************** END PROPERTIES **********************************

    /** @serial The object that is being proxied. */
    private final T d_obj;
    
    /** @serial Set if the handle is enabled; otherwise the proxy is disabled. */
    private boolean d_enabled = true;

    
    /** Creates a handle to the specified object. */
    public Proxy(T obj) {d_obj = obj;}

    /** Returns a copy of this handle that refers to the same object. */
    @Override
    public Proxy<T> clone() {return (Proxy<T>)super.clone();}
    
    /**
     * Read through NAME, so this is the proxied object's name and may be null.
     */
    @Override
    public String getName()                  {return get(NAME);}
    
    /**
     * Goes through NAME, whose setter renames the proxied object rather than the proxy.
     */
    @Override
    public void setName(String name)
    {
        set(NAME, name);
    }
    
    /**
     * Renaming a proxy renames its target, so the target decides whether it is allowed.
     */
    @Override
    public boolean isSetNameSupported()      {return d_obj.isSetNameSupported();}
        
    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {return PROPS;}
    
    
    /** Returns if the handle is enabled. */
    public boolean isEnabled()               {return d_enabled;}

    public void setEnabled(boolean enabled)
    {
        // Setting the current value again is a no-op and fires no ENABLED change event.
        if (enabled != d_enabled)
        {
            d_enabled = enabled;
            changedEvt(MerlinData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }

    /** Returns the object this handle is pointing to. */
    public T getObj()                        {return d_obj;}


    @Override
    protected void addToDomain(MerlinData domain, IMerlinObj parent)
    {
        // Order matters: the proxy joins the domain first, then the domain's proxy registry, then
        // the target is told. Only after that does the proxy observe NAME and VISIBILITY changes
        // on objects of the target's class, and update() relays them as its own NAME/VISIBLE
        // changes.
        super.addToDomain(domain, parent);
        domain.proxies.add(this);
        d_obj.notifyProxyAdded(this);
        
        //Make sure we get notifications when the object this handle is pointing to has been changed.
        domain.getEvents().addObserverInDomain(this, d_obj.getClass(), false, false, NamedMerlinObj.NAME, MerlinData.VISIBILITY);
    }

    @Override
    protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
    {
        // Undoes addToDomain in reverse order: stop observing, notify the target, leave the proxy
        // registry, and leave the domain last.
        domain.getEvents().removeObserverInDomain(this);
        d_obj.notifyProxyRemoved(this);
        domain.proxies.remove(this);
        super.removeFromDomain(domain, parent);        
    }

    /** Called when an object we are observing has changed. */
    @Override
    public void update(Events events)
    {
        // The pause groups the NAME and VISIBLE change events raised below, for the case where
        // both changed in one batch.
        try (IDomainObject.EventPause paused = openPause())
        {
            //Handle changes to this object's name.
            if (events.isChanged(d_obj, NamedMerlinObj.NAME))
                changedEvt(NAME);
            
            //Handle changes to this objects visibility.
            if (events.isChanged(d_obj, MerlinData.VISIBILITY))
                changedEvt(VISIBLE);
        }
    }
    
    /**
     * Structural changes (parent changed, child added, child removed, children changed) are not
     * passed on to the parent; every other change is.
     */
    @Override
    protected Object[] targetChangesToParent(Object[] changes) {return removeIf(changes, DO_NOT_PASS_CHANGES);}
    private static final Predicate<Object> DO_NOT_PASS_CHANGES = Filters.accept(MerlinData.PARENT_CHANGED, MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED);

    /**
     * Returns the same array when nothing matches, otherwise a new array without the matching
     * entries in their original order. Example: [A, CHILD_ADDED, B] gives [A, B].
     */
    private Object[] removeIf(Object[] changes, Predicate<Object> condition)
    {
        BitSet toRemove = new BitSet(changes.length);
        for (int m = 0; m < changes.length; m++)
            if (condition.test(changes[m]))
                toRemove.set(m);
        
        if (toRemove.cardinality() == 0)
            return changes;
        
        Object[] newChanges = new Object[changes.length - toRemove.cardinality()];
        // Every entry matched, so the empty array is returned without running the copy loop.
        if (newChanges.length == 0)
            return newChanges;
        int ix = 0;
        for (int m = 0; m < changes.length; m++)
            if (!toRemove.get(m))
                newChanges[ix++] = changes[m];
        return newChanges;
    }
    
    
    /** Gets a list of all domain objects that have this object as a child through a proxy/handle.
     *  If the object has no domain or there are no proxies, returns null.
     * @param obj  The proxied object.
     * @param includeDisabledProxies  If false, disabled proxies are not included. If true, all proxies (enabled or disabled) are included.
     * @return The parents of this object's proxies (this object's 'proxy parents').
     *         If there are no proxies, returns null. */
    public static Collection<Object> getProxyParents(IMerlinObj obj, boolean includeDisabledProxies)
    {
        MerlinData md = (MerlinData) obj.getDomain();
        // Returns null, not an empty collection, when the object has no domain.
        if (md == null) return null;
        
        // A domain without a proxy registry counts as having no proxies, which also returns null.
        Set<Proxy<? extends IMerlinObj>> allProxies = (md.proxies != null) ? md.proxies.getProxies(obj) : Collections.emptySet();
        if (allProxies.isEmpty())
            return null;

        //Get all the handles' parents.
        Collection<Object> allParents = new LinkedIdentityHashSet<Object>();
        for (Proxy<? extends IMerlinObj> p : allProxies)
        {
            // Disabled proxies are skipped unless the caller asks for them.
            if ((includeDisabledProxies == false) && ((p.isEnabled() == false)))
                continue;
            else
            {
                // Parents come from the hierarchy of the proxied object's domain; a proxy with no
                // parent adds nothing.
                Object parent = ((MerlinData) obj.getDomain()).hierarchy.getParent(p);
                if (parent != null)
                    allParents.add(parent);
            }
        }
        
        // Can be empty, not null, when every proxy was skipped or had no parent.
        return allParents;
    }

}
