/*
 * Base class for model objects. It gives each object a results id, moves it and its children in
 * and out of a MerlinData domain, and routes property reads and writes. Joining a domain registers
 * the object in the hierarchy, the geometry location index and the topology when its type applies;
 * leaving undoes those registrations. For composites, properties not defined locally are read from
 * and written to the children. changedEvt passes changes on to the parent composite, scenarios,
 * the geometry index and the topology. Cloning, restoring, property-wise comparison and topology
 * serialization all delegate to the PropertyDefs returned by getAllLocalProperties.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import merlin.data.egress.IEgressObj;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable {
    static final long serialVersionUID = 1L;
    public static final Logger LOGGER = Logger.getLogger(AMerlinObj.class.getSimpleName());

    /**
     * Starts at -1, but the constructor replaces it straight away with an id from the shared
     * generator.
     */
    private long d_resultsId = -1L;

    public AMerlinObj() {
        generateResultsIds();
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        return Collections.emptyList();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Takes the next id from the given generator, so callers can number objects from a sequence
     * other than the shared one.
     */
    public void generateResultsIds(ResultsIdGen ids) {
        d_resultsId = ids.nextId();
    }

    protected final void generateResultsIds() {
        generateResultsIds(ResultsIdGen.INSTANCE);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The id read from the stream is kept unless the stream asks for a reset. In that case a
        // new id is drawn from the shared generator.
        if (MerlinOIS.getResetResultsId(in)) {
            generateResultsIds();
        }
    }

    @Override
    public AMerlinObj clone() {
        PropertyDefs mprops = getAllLocalProperties();
        // The shallow copy gets its own results id so it does not reuse the original's.
        // PropertyDefs then copies the property values from this object onto the copy.
        AMerlinObj clone = (AMerlinObj) super.clone();
        clone.generateResultsIds();
        mprops.cloneValues(this, clone);
        return clone;
    }

    /**
     * hashCode and equals are final, so subclasses keep the inherited equality. Property-wise
     * comparison lives in surrogateEquals and cyclicEquals instead.
     */
    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public long getResultsId() {
        return d_resultsId;
    }

    /**
     * sets the results id directly
     * 
     * @param id results id
     */
    public void setResultsId(long id) {
        d_resultsId = id;
    }

    /**
     * removes the obj and its children from the specified merlinData domain
     */
    protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
        // Undoes addToDomain in reverse order: first the topology and geometry entries, then the
        // children with this object as parent, then the removed event, and last the hierarchy
        // entry. getDomain still returns the old domain here, because setDomain calls this before
        // switching.
        if (this instanceof IEgressObj) {
            domain.topology.remove((IEgressObj) this);
        }
        if (this instanceof IMerlinGeomSrc) {
            domain.geomLocation.remove((IMerlinGeomSrc) this);
        }
        for (IMerlinObj child : getChildren()) {
            child.setDomain(null, this);
        }
        removedEvt(this);
        getDomain().hierarchy.removeFromHierarchy(this);
    }

    protected void addToDomain(MerlinData domain, IMerlinObj parent) {
        // The hierarchy entry comes first so the parent link exists before the added event fires
        // and before the children register under this object. The geometry and topology entries
        // are added last, after the children.
        domain.hierarchy.addToHierarchy(parent, this);
        addedEvt(this);
        for (IMerlinObj child : getChildren()) {
            child.setDomain(domain, this);
        }
        if (this instanceof IMerlinGeomSrc) {
            domain.geomLocation.add((IMerlinGeomSrc) this);
        }
        if (this instanceof IEgressObj) {
            domain.topology.add((IEgressObj) this);
        }
    }

    @Override
    public void setDomain(MerlinData domain, IMerlinObj parent) {
        // Setting the same domain again does nothing, so no registration is repeated and no events
        // fire.
        if (getDomain() == domain) {
            return;
        }

        if (getDomain() != null) {
            // Updates are paused so the removal's events are batched together.
            pauseUpdates();
            removeFromDomain(getDomain(), parent);
            resumeUpdates();
        }

        // The domain switches between removal and addition. Removal therefore sees the old domain
        // and addition the new one. A null domain just detaches the object.
        super.setDomain(domain);

        if (domain != null) {
            pauseUpdates();
            addToDomain(getDomain(), parent);
            resumeUpdates();
        }
    }

    /**
     * should call setDomain(domain, parent) if possible
     */
    @Deprecated
    @Override
    public void setDomain(MerlinData owner) {
        // This form only sets the domain. It skips the hierarchy, index and child bookkeeping that
        // the two-argument form does.
        super.setDomain(owner);
    }

    @Override
    public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
        PropertyDefs mprops = getAllLocalProperties();
        // Non-composites, and LOCAL_ONLY mode, report only the local properties. UNION and
        // INTERSECTION also merge in the children's properties that pass getDescendantPropFilter.
        if (!isComposite()) {
            return mprops.props();
        }

        switch (mode) {
        case LOCAL_ONLY -> {
            return mprops.props();
        }
        case UNION, INTERSECTION -> {
            SequencedSet<TypedProp<?>> local = mprops.props();
            
            Predicate<? super TypedProp<?>> descendantFilter = getDescendantPropFilter();
            
            // A filter that rejects everything makes the scan of the children pointless, so the
            // local set is returned.
            if (Filters.alwaysFalse(descendantFilter)) {
                return local;
            }
            
            IFilteredCollection<TypedProp<?>> inherited = theUtil.filter(
                    CompositePropertyUtil.getSupportedProps(mode, getChildren()), 
                    descendantFilter);
            
            if (!local.isEmpty() && !inherited.isEmpty()) {
                // Inherited properties go in first and local ones are appended, so a property
                // found on both sides keeps its inherited position. For example, inherited {B, C}
                // and local {A, C} give B, C, A. A new set is allocated only when both sides are
                // non-empty; otherwise the non-empty side is returned as it is.
                LinkedHashSet<TypedProp<?>> result = new LinkedHashSet<>(inherited);
                result.addAll(local);
                return result;
            } else if (!local.isEmpty()) {
                return local;
            } else if (!inherited.isEmpty()) {
                return inherited;
            } else {
                return Collections.emptySet();
            }
        }
        default -> {
            return Collections.emptySet();
        }
        }
    }

    /**
     * The default accepts every child property. Subclasses can override this to narrow what a
     * composite inherits.
     */
    protected Predicate<? super TypedProp<?>> getDescendantPropFilter() {
        return Predicates.alwaysTrue();
    }

    @Override
    public <T> void set(TypedProp<T> prop, T val) {
        PropertyDefs mprops = getAllLocalProperties();
        // On a composite, a property it does not define is written to every IMerlinObj child
        // inside one event pause, and the change then fires once on this object. Otherwise the
        // value is set through the local PropertyDefs.
        if (isComposite() && !mprops.has(prop)) {
            try (IDomainObject.EventPause paused = openPause()) {
                CompositePropertyUtil.setValue(prop, val, theUtil.filter(getChildren(), IMerlinObj.class));
                changedEvt(prop);
            }
        } else {
            mprops.setValue(this, prop, val);
        }
    }

    protected final <T> boolean setToPropertySet(TypedProp<T> prop, T value) {
        PropertyDefs mprops = getAllLocalProperties();
        // Writes straight through PropertyDefs and skips the composite routing used by set.
        return mprops.compareAndSetDirect(this, prop, value);
    }

    protected final <T> T getFromPropertySet(TypedProp<T> prop) {
        PropertyDefs mprops = getAllLocalProperties();
        return (T) mprops.getDirect(this, prop);
    }

    @Override
    public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
        PropertyDefs mprops = getAllLocalProperties();
        // Mirrors set: a composite reads a property it does not define from its children through
        // CompositePropertyUtil.
        if (isComposite() && !mprops.has(prop)) {
            return CompositePropertyUtil.getValue(prop, getChildren());
        } else {
            return mprops.getValue(this, prop);
        }
    }

    /**
     * returns all proxies of this obj stored in the domain, or an empty list
     * if the obj is not in a domain
     */
    public Collection<? extends Proxy<? extends IMerlinObj>> getProxies() {
        MerlinData md = getDomain();
        if (md == null) {
            return List.of();
        }
        return md.proxies.getProxies(this);
    }

    @Override
    public AMerlinObj getRestoreObj() {
        PropertyDefs mprops = getAllLocalProperties();
        // The snapshot is a plain shallow clone: unlike clone, it gets no new results id and no
        // copied values. PropertyDefs then fills in whatever it saves for a restore.
        return (AMerlinObj) mprops.getRestoreObj(this, (AMerlinObj)super.clone());
    }

    @Override
    public void restoreFrom(Object obj) {
        if (obj == null) {
            return;
        }

        PropertyDefs mprops = getAllLocalProperties();
        // A null source is ignored. A source of a different class only logs a warning, and this
        // object is left unchanged.
        if (!getClass().equals(obj.getClass())) {
            LOGGER.log(Level.WARNING,
                    () -> String.format("Restore failed. Trying to restore from the wrong type. Expected to restore from %s; found %s",
                            getClass().getSimpleName(), obj.getClass().getSimpleName()));
        } else {
            AMerlinObj other = (AMerlinObj) obj;
            mprops.restoreFrom(other, this);
        }
    }

    /**
     * identity compare first, then a property-wise compare for objects of the
     * same class
     *  
     * @param comparable
     * @param comparedSet
     */
    public boolean cyclicEquals(final Object comparable, final HashSet<UnorderedPair<Object, Object>> comparedSet) {
        PropertyDefs mprops = getAllLocalProperties();
        if (this == comparable) {
            return true;
        }
        // The classes must match exactly, so an instance of a subclass never compares equal here.
        if ((comparable != null) && this.getClass().equals(comparable.getClass())) {
            AMerlinObj other = (AMerlinObj) comparable;
            return mprops.surrogateEquals(this, other, comparedSet);
        }
        return false;
    }

    public boolean surrogateEquals(Object comparable) {
        // Cyclic surrogates compare through cyclicEquals with a fresh set, which needs an exact
        // class match. Otherwise isInstance also accepts instances of subclasses, and the
        // comparison passes a null compared set.
        if (this instanceof ICyclicSurrogate csurr) {
            return csurr.cyclicEquals(comparable, new HashSet<>());
        }

        PropertyDefs mprops = getAllLocalProperties();
        if (this == comparable) {
            return true;
        }
        if (!getClass().isInstance(comparable)) {
            return false;
        }
        AMerlinObj other = (AMerlinObj) comparable;
        return mprops.surrogateEquals(this, other, null);
    }

    /**
     * save a snapshot of the current state of the object
     */
    public void takeDepSnapshot(DepList<MerlinData> deps) {
        PropertyDefs mprops = getAllLocalProperties();
        mprops.takeDepSnapshot(this, deps);
    }

    /**
     * writes the delayed references of this obj, then those of its egress children
     */
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        PropertyDefs mprops = getAllLocalProperties();
        // readTopology must read in the same order that this writes: this object first, then its
        // egress children in getChildren order.
        mprops.delayWriteObj(oos, this);

        for (IEgressObj child : theUtil.filter(getChildren(), IEgressObj.class)) {
            child.writeTopology(oos);
        }
    }

    /**
     * reads the delayed references of this obj, then those of its egress children
     */
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        PropertyDefs mprops = getAllLocalProperties();
        mprops.delayReadObj(ois, this);

        for (IEgressObj child : theUtil.filter(getChildren(), IEgressObj.class)) {
            child.readTopology(ois);
        }
    }

    // add child method that also performs any child lifecycle operations
    protected <T extends IMerlinObj> void addChild(T child) {
        // The child joins this object's current domain, which may be null, with this object as its
        // parent. CHILD_ADDED then fires on this object.
        child.setDomain(getDomain(), this);
        changedEvt(MerlinData.CHILD_ADDED);
    }

    protected <T extends IMerlinObj> void addChildren(T... children) {
        addChildren(Arrays.asList(children));
    }

    protected <T extends IMerlinObj> void addChildren(Collection<T> children) {
        // Updates are paused so the events from a batch of adds are delivered together.
        pauseUpdates();
        for (T child : children) {
            addChild(child);
        }
        resumeUpdates();
    }

    protected <T extends IMerlinObj> void removeChild(T child) {
        child.setDomain(null, this);
        changedEvt(MerlinData.CHILD_REMOVED);
    }

    protected <T extends IMerlinObj> void removeChildren(T... children) {
        removeChildren(Arrays.asList(children));
    }

    protected <T extends IMerlinObj> void removeChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children) {
            removeChild(child);
        }
        resumeUpdates();
    }

    protected static boolean allChangesMatch(Object changeList[], Predicate<Object> changeTest) {
        // An empty change list returns false rather than the vacuous true of allMatch. This keeps
        // an empty list from counting as "selection only", so it is still passed to the parent and
        // still updates the geometry index.
        if (changeList.length == 0) {
            return false;
        }
        return Stream.of(changeList).allMatch(changeTest);
    }

    private static final Object[] s_emptyChanges = new Object[0];

    /**
     * translate changes into those that should be passed on to the parent
     * Composite; by default none are
     */
    protected Object[] targetChangesToParent(Object[] changes) {
        // The shared empty array means no changes are forwarded to the parent.
        return s_emptyChanges;
    }

    @Override
    public boolean changedEvt(Object... changes) {
        // Everything runs inside one event pause, so the parent, scenario and index notifications
        // are batched with this object's own event.
        try (IDomainObject.EventPause paused = openPause()) {
            PropertyDefs mprops = getAllLocalProperties();
            mprops.changedEvt(this, changes);

            // Changes that are only selection changes stay with this object. Visibility-only
            // changes are forwarded to the parent as they are. Any other changes are first
            // translated by targetChangesToParent. In both forwarding cases the parent's property
            // cache is marked dirty.
            if (!allChangesMatch(changes, Filters.accept(MerlinData.SELECTION_CHANGED))) {
                // fire change on parent for this obj
                Object parent = getParent();
                if (parent instanceof Composite) {
                    if (allChangesMatch(changes, MerlinUtil::isVisibilityEvent)) {
                        ((Composite) parent).changedEvt(changes);
                    } else {
                        ((Composite) parent).changedEvt(targetChangesToParent(changes));
                    }
                    ((Composite) parent).markPropsCacheDirty();
                }
            }

            MerlinData domain = getDomain();
            if (domain != null) {
                if (ScenarioUtil.getScenariosSupported(this)) {
                    domain.scenarios.notifyObjModified(this, changes);
                }

                if (this instanceof IMerlinGeomSrc mgeom) {
                    // The geometry index is refreshed unless every change is a selection,
                    // visibility, connection or visibility event, since those leave geometry
                    // unchanged.
                    if (!allChangesMatch(changes, Filters.accept(MerlinData.SELECTION_CHANGED,
                            MerlinData.VISIBILITY, MerlinData.CONNECTION).or(MerlinUtil::isVisibilityEvent))) {

                        domain.geomLocation.update(mgeom);
                    }
                }

                // The topology is notified only when the changes include TOPOLOGY.
                if (this instanceof IEgressObj && theUtil.contains(MerlinData.TOPOLOGY, changes)) {
                    domain.topology.changed((IEgressObj) this);
                }
            }

            return super.changedEvt(changes);
        }
    }
}
