/*
 * Shared helpers for paste handlers. They resolve which top-level root of MerlinData a paste
 * belongs to and choose the deepest composite, among the default root and the selection, that may
 * hold the pasted object. They also generate unique copy names and perform the undoable insert
 * plus geometry transform. compositeCanContain holds the parent–child rules that
 * getDeepestComposite and getBestPasteTarget depend on. pasteIntoAndTransform holds the MerlinData
 * write lock and wraps rename, insert and transform in a single undo block. The warning builders
 * log to standard error and return localized Warning objects.
 */
package merlin.actions.copypaste;

import inferno.elevator.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.theUtil;

public class CopyPasteUtil
{

    public static boolean isGeomRoot(String mdRootClassName)
    {
        // Must accept exactly the names getGeomRoot maps, because getDefaultRoot calls getGeomRoot
        // only after this check and any other name makes getGeomRoot throw.
        return GeomComposite.class.getName().equals(mdRootClassName)
            || FloorComposite.class.getName().equals(mdRootClassName)
            || ElevatorRoot.class.getName().equals(mdRootClassName);
    }

    static public Composite<IMerlinObj> getGeomRoot(MerlinData md, String mdRootClassName)
    {
        Composite<? extends IMerlinObj> root;
        if (GeomComposite.class.getName().equals(mdRootClassName))
        {
            root = md.sceneGeom;
        }
        else if (FloorComposite.class.getName().equals(mdRootClassName))
        {
            root = md.floors;
        }
        else if (ElevatorRoot.class.getName().equals(mdRootClassName))
        {
            root = md.elevators;
        }
        else
        {
            // Reaching here means the caller skipped the isGeomRoot check.
            throw new IllegalArgumentException("No root for " + mdRootClassName);
        }
        @SuppressWarnings("unchecked")
        Composite<IMerlinObj> result = (Composite<IMerlinObj>) root;
        return result;
    }

    /** returns a default root Composite to use for paste target and/or name resolution
     *  @return null if paste root cannot be found
     */
    static public Composite<IMerlinObj> getDefaultRoot(MerlinData md, IDomainObject pasteObj,
        String mdRootClassName)
    {
        // Geometry roots are chosen by class name. All other roots come from the paste object's
        // EntryPoint, which may yield null.
        if (CopyPasteUtil.isGeomRoot(mdRootClassName))
            return CopyPasteUtil.getGeomRoot(md, mdRootClassName);
        else
        {
            EntryPoint ep = EntryPointFactory.get(pasteObj);
            return ep.getRootComposite(md);
        }
    }

    static public String getRootString(MerlinData md, IDomainObject pasteObj)
    {
        // Stays empty when no root is found or its path does not start at md. An empty string
        // matches no class name in any isHandlerFor comparison.
        String mdRootClassName = "";
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        Composite root = ep.getRootComposite(md);
        if (root != null)
        {
            Object[] rootPath = md.hierarchy.getPath(root);
            // Element 0 of the path is md itself, so element 1 is the top-level root, and its
            // class name is what handlers compare against.
            if (rootPath.length > 1 && rootPath[0] == md)
                mdRootClassName = rootPath[1].getClass().getName();
        }
        return mdRootClassName;
    }

    /**
     * actually place the pasted object in an undoable Composite.
     */
    public static void pasteInto(MerlinData md, Composite dest, int insertIx,
        IDomainObject pasteObj)
    {
        UndoFramework.UndoOp o;
        // An index of -1 appends with an AddOp; any other value inserts at that position. Either
        // way the performed op is recorded with Undo.insertEntry.
        if (insertIx != -1)
        {
            o = Undo.global().new InsertOp(dest, Collections.singleton((IMerlinObj) pasteObj),
                insertIx);
        }
        else
        {
            o = Undo.global().new AddOp(dest, Collections.singleton((IMerlinObj) pasteObj));
        }
        Undo.insertEntry(md, o.perform());
    }

    @SuppressWarnings(
    { "rawtypes", "unchecked" })
    static public boolean compositeCanContain(Composite comp, IDomainObject obj)
    {
        // Composites of type OccGroupObj reject every pasted object.
        if (OccGroupObj.class.isAssignableFrom(comp.getClass()))
        {
            return false;
        }
        // An ElevatorGroup may only go into an ElevatorRoot, and an ElevatorGroup accepts only
        // Elevator objects.
        if (ElevatorGroup.class.isAssignableFrom(obj.getClass())
            && !ElevatorRoot.class.isAssignableFrom(comp.getClass()))
        {
            return false;
        }
        if (ElevatorGroup.class.isAssignableFrom(comp.getClass())
            && !Elevator.class.isAssignableFrom(obj.getClass()))
        {
            return false;
        }

        // Attractors return here, so the exclusive map below never applies to them.
        if (obj instanceof Attractor)
        {
            Attractor attractor = (Attractor) obj;
            if (attractor.isTemplate())
                return comp instanceof AttractorTemplateComp;
            return comp instanceof AttractorComp;
        }

        // ensure that if any of the key exclusive parent-child relationships are violated
        // it is not a valid containment (ex. action into behavior, level into elevator). The parent
        // class/interface is the mapKey and the child type contained inside that parent is the mapValue.
        Map<Class, Class> exclusiveParentChildMap = new HashMap<Class, Class>();
        exclusiveParentChildMap.put(Behavior.class, IBehaviorAction.class); // 1
        exclusiveParentChildMap.put(Elevator.class, ElevatorLevel.class); // 2
        exclusiveParentChildMap.put(QueueObjectComp.class, QueueObject.class); // 3
        exclusiveParentChildMap.put(QueuePath.class, QueuePathNode.class); // 4

        for (Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet())
        {
            Class<Composite> parentClass = entry.getKey();
            Class<IDomainObject> childClass = entry.getValue();

            // For example, an IBehaviorAction passes in a Behavior but fails the second check in
            // any other composite. A non-action pasted into a Behavior fails this first check.
            if (parentClass.isAssignableFrom(comp.getClass())
                && !childClass.isAssignableFrom(obj.getClass()))
            {
                return false;
            } // block other objects pasted into an exclusive parent
            if (childClass.isAssignableFrom(obj.getClass())
                && !parentClass.isAssignableFrom(comp.getClass()))
            {
                return false;
            } // block child pasted outside its exclusive parent
        }

        return true;
    }

    /** given a copy/paste object and an array of containing Composites, return the deepest Composite that can
     * contain the paste object, or null if no suitable composite exists.
     * */
    @SuppressWarnings("rawtypes")
    static private Composite getDeepestComposite(IDomainObject pasteObj, Object[] path)
    {
        Composite deepest = null;
        // Later matches overwrite earlier ones. Because hierarchy paths start at the MerlinData,
        // the last accepting composite is the deepest, and non-Composite leaves are skipped.
        for (Object obj : path)
        {
            if (obj instanceof Composite && compositeCanContain((Composite) obj, pasteObj))
            {
                deepest = (Composite) obj;
            }
        }
        return deepest;

    }

    /** returns a suitable paste location given a default root, a paste target object, and a list of selected
     * composites and leaves.
     *
     * @param md the MerlinData to iterate when finding existing hierarchy paths.
     * @param pasteObj the objet being pasted
     * @param defaultRoot a default fallback option for the paste root.
     * @param selectedComposites a list of selected Composites for insertion
     * @param selectedLeaves a list of selected leaves for insertion
     * @return the most suitable (deepest paste target path) from the list of all possible targets (defaultRoot,
     * selectedComposites, selectedLeaves) or null if there are no valid targets.
     *
     */
    static public Composite getBestPasteTarget(MerlinData md, IDomainObject pasteObj,
        Composite defaultRoot,
        Collection<Composite<IMerlinObj>> selectedComposites, Collection<IMerlinObj> selectedLeaves)
    {
        // The set removes duplicate candidates, for example a selected composite that is also the
        // default root.
        Set<Object> potentialTargets = new HashSet<>();

        potentialTargets.add(defaultRoot);
        potentialTargets.addAll(selectedComposites);
        potentialTargets.addAll(selectedLeaves);

        Map<Composite, Object[]> compatTargets = new HashMap<Composite, Object[]>(); //target comp, path
        for (Object obj : potentialTargets)
        {
            Object[] path = md.hierarchy.getPath(obj);
            // Only candidates whose top-level root is this very defaultRoot count. Objects with no
            // path or too short a path are skipped. Several candidates may share the same deepest
            // composite, and the map keeps one entry for it.
            if (path != null && path.length > 1 && path[1] == defaultRoot)
            { // equality check is correct here; not trying to mix Geom, Elev, and Floor
                Composite deepestComp = CopyPasteUtil.getDeepestComposite(pasteObj, path);
                if (deepestComp != null)
                {
                    compatTargets.put(deepestComp, md.hierarchy.getPath(deepestComp));
                }
            }
        }

        // sort the array based on path length
        List<Composite> sortedTargets = new ArrayList<Composite>(compatTargets.keySet());
        // Sorts longest path first, so index 0 is the deepest. Equal depths leave the choice to
        // the HashMap's key order.
        Collections.sort(sortedTargets, (a, b) -> {
            Object[] pathToA = compatTargets.get(a);
            Object[] pathToB = compatTargets.get(b);
            return Integer.compare(pathToB.length, pathToA.length);
        });
        // For example, if defaultRoot at path length 2 and a selected composite at length 4 both
        // accept the object, the selected composite wins.
        return compatTargets.isEmpty() ? null : sortedTargets.get(0);
    }

    public static interface INameGenerator
    {
        /**
         * A null n asks for the first copy name; later attempts pass 2, 3 and so on.
         */
        public String generate(String srcName, Integer n);
    }

    /**
     * Gives "Door - Copy" for a null n and "Door - Copy (2)" for n = 2, using format strings
     * passed through Intl.
     */
    public static final INameGenerator DEFAULT_NAME_GEN = (srcName, n) -> n == null
        ? String.format(Intl.intl("%s - Copy"), srcName)
        : String.format(Intl.intl("%s - Copy (%d)"), srcName, n);

    /** renames a pasteObject based on the inUseNames etc */
    public static void renamePasteObj(Collection<IMerlinObj> siblingsToBe, IDomainObject pasteObj,
        INameGenerator generateName)
    {
        // Collects the sibling names and delegates to the set-based overload.
        renamePasteObj(pasteObj, getInUseNames(siblingsToBe), generateName);
    }

    public static void renamePasteObj(IDomainObject pasteObj, Set<String> inUseNames,
        INameGenerator generateName)
    {
        // Objects that are not IMerlinObj keep their names unchanged.
        if (pasteObj instanceof IMerlinObj)
        {
            IMerlinObj nobj = (IMerlinObj) pasteObj;
            String srcName = nobj.getName();
            String dstName = srcName;
            // Trace with in-use names {"Door", "Door - Copy"}: "Door" is taken, so it tries "Door
            // - Copy", which is also taken. The loop then yields "Door - Copy (2)". A name that is
            // not taken is kept as is.
            if (inUseNames.contains(dstName))
            {
                dstName = generateName.generate(srcName, null);
            }
            for (int n = 2; inUseNames.contains(dstName); ++n)
            {
                dstName = generateName.generate(srcName, n);
            }
            nobj.setName(dstName);
        }
    }

    public static Set<String> getInUseNames(Collection<IMerlinObj> siblingsToBe)
    {
        // Duplicate sibling names collapse into one entry.
        Set<String> inUseNames = new HashSet<>();
        for (IMerlinObj siblingToBe : siblingsToBe)
        {
            inUseNames.add(siblingToBe.getName());
        }
        return inUseNames;
    }

    public static PasteHints getGeomPasteHints(MerlinData md, IDomainObject pasteObj)
    {
        PasteHints hints = new PasteHints();

        // Builds a box test over the combined bounds of the pasted geometry, with a 1e-6
        // tolerance.
        ITest<AABox> test = (ITest) new AABoxTest(getBounds(pasteObj), 1e-6);
        List<IEgressComp> hitComps = new ArrayList<>();
        // Only egress components among the locator's results are recorded.
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
        {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment ctmt)
            {
                if (src instanceof IEgressComp)
                    hitComps.add((IEgressComp) src);
            }
        };
        md.geomLocation.getLocator().find(test, result, 3);
        // Asks the handler to prompt for a transform whenever the locator reports any egress
        // component for the pasted bounds.
        hints.geomTransformShouldPrompt = !hitComps.isEmpty();
        return hints;
    }

    /**
     * The result is the union of the bounds of every geometry source in the object. With no
     * sources, the box is left as constructed.
     */
    private static AABox getBounds(IDomainObject<MerlinData> obj)
    {
        Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc elem : elems)
            bounds.add(elem.getBounds());
        return bounds;
    }

    public static <T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type)
    {
        // A composite expands to all its members of the type. An object of the type itself becomes
        // a one-element list. Anything else trips the assertion when assertions are enabled and
        // otherwise yields an empty list.
        if (obj instanceof Composite)
            return ((Composite) obj).flatten(type);

        if (obj != null && type.isAssignableFrom(obj.getClass()))
            return Arrays.<T> asList((T) obj);

        assert false : "Unknown geom element: " + (obj != null ? obj.getClass() : "Null obj");
        return Collections.emptyList();
    }

    @SuppressWarnings(
    { "unchecked", "rawtypes" })
    public static void pasteIntoAndTransform(MerlinData md, MerlinApp app,
        IDomainObject pasteObj, PasteHints hints, Consumer<? super IDomainObject> pastedObjs,
        Composite<IMerlinObj> insertRoot, int insertIx, INameGenerator generateName)
    {
        // The flattened members are captured before insertion and later drive the geometry lookup.
        Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);
        try (MerlinData.WriteLock lock = md.lockWrite())
        {
            // Everything up to Undo.end is one undo step. The selection entry is recorded first
            // inside that step.
            Undo.begin(Intl.intl("Set Offset"));
            Undo.insertUndoEntry_restoreSelection(md);

            // A null generator skips renaming here. DefaultPasteHandler passes null because it
            // renames beforehand, and GeomPasteHandler passes null except for agent roots.
            if (generateName != null)
            {
                Collection<IMerlinObj> nameSibs = insertRoot.getMembers(IMerlinObj.class);
                // Renaming must happen before insertion; otherwise the object would already be its
                // own sibling and its own name would force a copy suffix.
                CopyPasteUtil.renamePasteObj(nameSibs, pasteObj, generateName);
            }

            pasteInto(md, insertRoot, insertIx, pasteObj);
            Collection<IMerlinGeomSrc> geomObjs = TransformAction
                .getGeom(md, MerlinUtil.flatten(merlinObjs, IMerlinObj.class));
            // Every geometry source gets the same hints.geomTransform offset.
            TransformAction.transform(app, md,
                theUtil.map(geomObjs, o -> new Pair<>(o, hints.geomTransform)));
            Undo.end(md);
        }
        // Called after the lock is released.
        pastedObjs.accept(pasteObj);
    }

    public static boolean validInsertRoot(Class caller, IDomainObject pasteObj,
        IDomainObject pasteLoc, Consumer<? super Warning> warnings)
    {
        // A null location adds a warning, and the return value tells the caller whether to go on
        // with that object.
        if (pasteLoc == null)
            warnings.accept(getInsertRootWarning(caller, pasteObj));
        return pasteLoc != null;
    }

    public static Warning getInsertRootWarning(Class caller, IDomainObject obj)
    {
        // Builds a "name:SimpleClassName" label for the message text.
        String name = String.format("%s:%s", MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n",
            caller.getName(), obj);
        return new Warning(Intl.intl("Unable to determine valid insert location."),
            String.format(Intl.intl("%s object was not pasted."), name));
    }

    public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy)
    {
        String name = String.format("%s:%s", MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unsupported object skipped: %s%n",
            Paste.class.getName(), obj);
        // onCopy chooses between the "not copied" and "not pasted" wording of the detail line.
        return new Warning(
            String.format(Intl.intl("%s is not currently supported for copy/paste."),
                obj.getClass().getSimpleName()),
            onCopy ? String.format(Intl.intl("%s was not copied."), name)
                : String.format(Intl.intl("%s was not pasted."), name));
    }

    public static Warning getPasteDependencySupportWarning(IDirectDependent dependent,
        IDomainObject dependency)
    {
        String name = String.format("%s:%s", MerlinUtil.getName(dependency),
            dependency.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unresolved paste dependency %s%n", Paste.class.getName(),
            dependency);
        // The detail names the dependent's class and the removed dependency's label.
        return new Warning(
            String.format(Intl.intl("%s is not currently supported for copy/paste."),
                dependency.getClass().getSimpleName()),
            String.format(Intl.intl("%1$s paste dependency: %2$s was removed."),
                dependent.getClass().getSimpleName(), name));
    }

}
