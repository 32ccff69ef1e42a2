/*
 * Pastes objects whose root class name is GeomComposite, EgressAgentComp or OccSourceComp. Its
 * hints request a transform prompt when the pasted bounds meet existing egress components. Each
 * entry is appended to its paste location and transformed through
 * CopyPasteUtil.pasteIntoAndTransform. Copy names are generated only when the insertion
 * composite's own class is EgressAgentComp.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgentComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Geom paste handler.  Note that this is the default for several types with no shared
 * relationship to each other other than that they contain transformable geometry.
 */
public class GeomPasteHandler implements PasteHandler
{
    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName)
    {
        return GeomComposite.class.getName().equals(mdRootClassName)
            || EgressAgentComp.class.getName().equals(mdRootClassName)
            || OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
    }

    public boolean shouldRename(String mdRootClassName)
    {
        // Only EgressAgentComp gets copy names; the other geometry roots keep the pasted names.
        return EgressAgentComp.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj)
    {
        // The hints depend on whether the pasted geometry's bounds meet existing egress
        // components.
        return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app,
        Predicate<? super IDomainObject> isPasteObj, Consumer<? super IDomainObject> allPastedObjs,
        Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries)
    {
        for (PasteEntry entry : entries)
        {
            @SuppressWarnings("unchecked")
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>) entry.pasteLoc();
            // The test uses insertRoot's runtime class, not the entry's root name. A nested
            // composite under the agent root therefore gets no renaming unless it is itself an
            // EgressAgentComp.
            boolean shouldRename = shouldRename(insertRoot.getClass().getName());

            CopyPasteUtil.pasteIntoAndTransform(md, app, entry.pasteObj(), entry.hints(),
                allPastedObjs, insertRoot, -1,
                shouldRename ? CopyPasteUtil.DEFAULT_NAME_GEN : null);
        }
    }
}
