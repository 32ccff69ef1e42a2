/*
 * Handles pastes for a root class given at construction. For each entry it renames the pasted
 * object against the direct members of its paste location. Each descendant whose type is
 * assignable to a class in uniqueNameTypes is renamed against all objects of that class under the
 * default root. In-use names are gathered lazily and cached per class for the duration of one
 * entry. Insertion then goes through CopyPasteUtil.pasteIntoAndTransform with renaming turned off,
 * since names are already set.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** default paste handler for simple composites.
 *
 * The pasted object is always renamed to be unique among the immediate children of the paste location.
 * Descendants whose type is in uniqueNameTypes are renamed to be unique among all objects of that type
 * under the default root.
 */
public class DefaultPasteHandler implements PasteHandler
{
    /**
     * Compared by class name with the entry's root field in isHandlerFor.
     */
    public final Class<?> rootType;
    public final CopyPasteUtil.INameGenerator generateName;
    /**
     * When an object matches several of these classes, the first one in the set's iteration order
     * decides which name group it joins.
     */
    public final Set<Class<?>> uniqueNameTypes;

    public DefaultPasteHandler(Class<?> rootType)
    {
        // With no unique-name types, only the top-level pasted object is renamed, using the
        // default copy names.
        this(rootType, Collections.emptySet(), CopyPasteUtil.DEFAULT_NAME_GEN);
    }

    public DefaultPasteHandler(Class<?> rootType, Set<Class<?>> uniqueNameTypes, CopyPasteUtil.INameGenerator nameGen)
    {
        this.rootType = rootType;
        this.uniqueNameTypes = uniqueNameTypes;
        this.generateName = nameGen;
    }

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField)
    {
        return rootType.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj)
    {
        return new PasteHints();
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app,
        Predicate<? super IDomainObject> isPasteObj, Consumer<? super IDomainObject> allPastedObjs,
        Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries)
    {
        for (PasteEntry entry : entries)
        {
            IDomainObject pasteObj = entry.pasteObj();
            Composite<IMerlinObj> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteObj, entry.mdRootClassName());
            @SuppressWarnings("unchecked")
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>) entry.pasteLoc();

            // Caches in-use names per class, with a null key standing for the direct members of
            // insertRoot. It is rebuilt for each entry.
            Map<Class<?>, Set<String>> inUseNames = new HashMap<>();
            BiConsumer<? super IDomainObject, Boolean> testRename = (obj, forceRename) ->
            {
                // Finds the first configured class the object is an instance of, or null.
                Class<?> renameSibType = uniqueNameTypes.stream()
                    .filter(c -> c.isAssignableFrom(obj.getClass())).findFirst().orElse(null);
                // A forced rename with no matching class falls back to the null key, meaning the
                // paste location's direct members.
                if (renameSibType != null || forceRename)
                {
                    Set<String> inUse = inUseNames.computeIfAbsent(renameSibType, t ->
                    {
                        Collection<IMerlinObj> nameSibs = t == null
                            ? insertRoot.getMembers(IMerlinObj.class)
                            : defaultRoot.flatten(IMerlinObj.class, t::isInstance);
                        return CopyPasteUtil.getInUseNames(nameSibs);
                    });

                    CopyPasteUtil.renamePasteObj(obj, inUse, generateName);
                }
            };

            // The top-level object is always renamed, even when its type is not in
            // uniqueNameTypes.
            testRename.accept(pasteObj, true);

            // drill down to make sure that the unique names are enforced
            // this is brute force bc 'descendent' can be a complicated thing
            for (IDomainObject descendant : MerlinUtil.flatten(Collections.singleton(pasteObj),
                IDomainObject.class, o -> o != pasteObj))
            {
                testRename.accept(descendant, false);
            }

            // Passes a null generator because names were already settled above.
            CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, entry.hints(), allPastedObjs,
                insertRoot, -1, null);
            allPastedObjs.accept(pasteObj);
        }
    }
}
