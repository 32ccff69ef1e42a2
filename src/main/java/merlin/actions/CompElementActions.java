package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/** Utility actions for operating on elements of composites. */
public class CompElementActions {
    /**
     * A property read or written across a whole set of objects at once, with the set reduced by
     * filterObjs first.
     */
    public interface IObjectProp<ObjT, ValT> {
        public void set(MerlinData md, Collection<? extends ObjT> objs, ValT newVal);
        public PropValue<ValT> get(MerlinData md, Collection<? extends ObjT> objs);

        /** Filter out objects from a list that would not otherwise be affected by call to set().
         * (e.g., set on composite only affects leaf objects, so drop out groups.)
         */
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs);
    }
    
    /**
     * With localOnly set, reads and writes go only to objects of objType that support the property
     * locally, after the tree is flattened. Otherwise they go to the objects as given.
     */
    public static class TypedDefProp<ObjT extends IMerlinObj, PropT> implements IObjectProp<ObjT, PropT> {
        public final TypedProp<PropT> prop;
        public final Class<ObjT> objType;
        public final boolean localOnly;
        
        public TypedDefProp(TypedProp<PropT> prop, Class<ObjT> objType, boolean localOnly) {
            this.prop = prop;
            this.objType = objType;
            this.localOnly = localOnly;
        }
        
        /** If this property is one we can check to see if is undefined, return this property.
         *  By default, this returns {@link #prop}.
         */
        public Object getProp() {
            return prop; 
        }
        
        protected void saveState(MerlinData md, TypedProp<PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
            // Undo state is always saved for the flattened, locally defined objects, whatever
            // localOnly says.
            List<IMerlinObj> modObjs = flattenToLocallyDefined(prop, objs);
            Undo.insertUndoEntry_propRestore(md, modObjs, prop);
        }
        
        protected void set(MerlinData md, TypedProp<PropT> prop, ObjT obj, PropT newVal) {
            obj.set(prop, newVal);
        }
        
        protected PropValue<PropT> get(MerlinData md, TypedProp<PropT> prop, ObjT obj) {
            return obj.getWithDetails(prop);
        }

        protected boolean equal(MerlinData md, PropT obj1, PropT obj2) {
            return Objects.equals(obj1, obj2);
        }

        @Override
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs) {
            return localOnly ? flattenToLocallyDefined(prop, objs, objType) : objs;
        }
        
        @Override
        public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal) {
            // State is saved before any value changes, so the undo entry holds the old values.
            saveState(md, prop, objs, newVal);

            Collection<? extends ObjT> finalObjs = filterObjs(objs); // Limit to proper subset (i.e., prevents setting on objs that don't handle prop).
            for (ObjT obj : finalObjs)
                set(md, prop, obj, newVal);
        }
        
        @Override 
        public PropValue<PropT> get(MerlinData md, Collection<? extends ObjT> objs) {
            BiPredicate<PropT, PropT> compare = (v1, v2) -> equal(md, v1, v2);
            Collection<? extends ObjT> finalObjs = filterObjs(objs); // Limit to proper subset (i.e., prevents reading from objs that don't handle prop).
            // The filtered objects' values are merged into one PropValue, using equal() to decide
            // whether they agree.
            return CompositePropertyUtil.getValue(finalObjs, obj -> get(md, prop, obj), compare);            
        }
    }
    
    public static class DefProp<ValT> extends TypedDefProp<IMerlinObj, ValT> {
        public DefProp(TypedProp<ValT> prop) {
            this(prop, false);
        }
        
        public DefProp(TypedProp<ValT> prop, boolean localOnly) {
            super(prop, IMerlinObj.class, localOnly);
        }
    }
    
    /** Sets a property on the given objects to a specified value. 
     * 
     * @param prop The property to set.
     * @param objs The objects to modify.  This may be a tree containing both parent and leaf nodes.
     * @param newVal The value to set the property to.  This must be of a type valid for the
     * PropertyDefinition.
     */
    public static <PropT> void setProperty(TypedProp<PropT> prop, Collection<? extends IMerlinObj> objs, PropT newVal) {
        // All objects are expected to share one data domain, which supplies the undo target.
        MerlinData md = Composite.getDomain(objs);
        new DefProp<>(prop).set(md, objs, newVal);
    }
    
    /** Given a list of source objects and a property, get the list of leaf objects that represent those objects.
     * Locally defined parents (i.e., those with the property) are considered equivalent to the leaf object, and not recursed further.
     */
    public static List<IMerlinObj> flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs) {
        return flattenToLocallyDefined(prop, objs, IMerlinObj.class);
    }
    
    /** Given a list of source objects and a property, get the list of leaf objects that represent those objects.
     * Locally defined parents (i.e., those with the property) are considered equivalent to the leaf object, and not recursed further.
     */
    public static <T extends IMerlinObj> List<T> flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs, Class<? extends T> objType) {
        return flattenToAccepted(objs, obj -> obj.isSupportedLocallyCurrently(prop), objType);
    }
    
    /** Given a list of source objects and a typed sub-type filter that filter those objects, get the list of leaf objects that represent those objects.
     * <i>filter</i> must be a filter that is transitive wrt containment; e.g., filter for define property.  If filter returns true, object is not
     * recursed further.
     * 
     */
    public static <ObjT extends IMerlinObj> List<ObjT> flattenToAccepted(Collection<? extends IMerlinObj> objs, Predicate<? super ObjT> test, Class<? extends ObjT> objType) {
        List<ObjT> modObjs = new ArrayList<>();
        flattenToLocallyDefined(objs, test, modObjs, objType);
        return modObjs;
    }
    
    /**
     * An accepted object is added and not descended into. A rejected one is replaced by its
     * IMerlinObj children, recursively, and a rejected leaf contributes nothing.
     */
    private static <ObjT extends IMerlinObj> void flattenToLocallyDefined(Collection<? extends IMerlinObj> objs, Predicate<? super ObjT> test, List<? super ObjT> result, Class<? extends ObjT> objType) {
        for (IMerlinObj obj : objs) {
            if (objType.isInstance(obj) && test.test(objType.cast(obj)))
                result.add(objType.cast(obj));
            else 
                flattenToLocallyDefined(theUtil.filter(obj.getChildren(), IMerlinObj.class), test, result, objType);
        }
    }
    
    /**
     * Exposes a wrapped property through a per-object conversion in both directions.
     */
    public static class MappedProp<ObjT extends IMerlinObj, PropT, BaseT> implements IObjectProp<ObjT, PropT> {
        public final IObjectProp<ObjT, BaseT> wrappedProp;
        public final BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase;
        public final BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase;
        
        public MappedProp(IObjectProp<ObjT, BaseT> prop, BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase,
                                    BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase) {
            this.wrappedProp = prop;
            this.fromBase = fromBase;
            this.toBase = toBase;
        }

        @Override
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs) {
            return wrappedProp.filterObjs(objs);
        }

        @Override
        public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal) {
            // The per-object writes are grouped into a single undoable "Set Property" step.
            Undo.begin(Intl.intl("Set Property"));
            for (ObjT obj : filterObjs(objs)) {
                // Conversion happens per object because toBase may depend on the object, so each
                // write gets a singleton list.
                BaseT wrapped = toBase.apply(obj, newVal);
                wrappedProp.set(md, List.of(obj), wrapped);
            }
            Undo.end(md);
        }

        @Override
        public PropValue<PropT> get(MerlinData md, Collection<? extends ObjT> objs) {
            // Each object's base value is mapped through fromBase on its own, then the results are
            // combined.
            return CompositePropertyUtil.getValue(filterObjs(objs), obj -> wrappedProp.get(md, List.of(obj)).map(val -> fromBase.apply(obj, val)));
        }
    }
}
