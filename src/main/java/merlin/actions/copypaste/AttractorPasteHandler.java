/*
 * Pastes attractor objects when the entry's root class name is AttractorRootComp. getPasteLocation
 * adds the matching attractor composite of MerlinData to the candidate targets, and
 * CopyPasteUtil.getBestPasteTarget picks the deepest composite that may hold the object.
 * pasteApply then renames each entry's object against its future siblings and inserts it through
 * CopyPasteUtil.pasteIntoAndTransform. An Attractor's template flag chooses between
 * md.attractorTemplates and md.attractors. The two attractor composite types map straight to those
 * fields.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class AttractorPasteHandler implements PasteHandler
{
    @Override
    public boolean isHandlerFor(IDomainObject pasteObj, String mdRootField)
    {
        // Matching uses only the root class name string; the pasted object is not inspected.
        return AttractorRootComp.class.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj)
    {
        // Returns fresh default hints; nothing about the pasted object affects them.
        return new PasteHints();
    }

    @Override
    public IDomainObject getPasteLocation(MerlinData md, Composite<IMerlinObj> defaultRoot,
        IDomainObject pasteObj,
        Collection<Composite<IMerlinObj>> selectedComposites, Collection<IMerlinObj> selectedLeaves)
    {
        // Copies the selection so that adding a root below does not change the caller's
        // collection.
        List<IMerlinObj> candidateLeaves = new ArrayList<>(selectedLeaves);

        // offer the template or non-template attractor root as a candidate depending on the pasted object
        if (pasteObj instanceof Attractor)
        {
            Attractor at = (Attractor) pasteObj;
            // Picks the same root that compositeCanContain accepts: an AttractorTemplateComp for
            // templates, an AttractorComp otherwise. Any other root would be filtered out as a
            // target.
            Composite<?> secondLevelRoot = at.isTemplate() ? md.attractorTemplates : md.attractors;
            candidateLeaves.add(secondLevelRoot);
        }
        else if (pasteObj instanceof AttractorTemplateComp)
        {
            candidateLeaves.add(md.attractorTemplates);
        }
        else if (pasteObj instanceof AttractorComp)
        {
            candidateLeaves.add(md.attractors);
        }

        // Returns null when no candidate lies under defaultRoot or none can contain the object.
        return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites,
            candidateLeaves);
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
        Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings,
        Collection<? extends PasteEntry> entries)
    {
        for (PasteEntry entry : entries)
        {
            @SuppressWarnings("unchecked")
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>) entry.pasteLoc();
            Collection<IMerlinObj> nameSibs = insertRoot.getMembers(IMerlinObj.class);
            // The name is made unique among insertRoot's current members. For example, "A" becomes
            // "A - Copy" when a sibling is already named "A".
            CopyPasteUtil.renamePasteObj(nameSibs, entry.pasteObj(),
                CopyPasteUtil.DEFAULT_NAME_GEN);
            // An index of -1 appends through an AddOp rather than inserting at a position.
            CopyPasteUtil.pasteIntoAndTransform(md, app, entry.pasteObj(), entry.hints(),
                allPastedObjs, insertRoot, -1, CopyPasteUtil.DEFAULT_NAME_GEN);
            allPastedObjs.accept(entry.pasteObj());
        }
    }
}
