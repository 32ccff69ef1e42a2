/*
 * Pastes behavior objects for entries whose root class name is BehaviorRoot. Each object goes into
 * its paste location at a computed index, and CopyPasteUtil.pasteIntoAndTransform handles the
 * undoable insert, copy naming and transform.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class BehaviorPasteHandler implements PasteHandler
{

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField)
    {
        // Matching uses only the root class name; obj is ignored.
        return BehaviorRoot.class.getName().equals(mdRootField);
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
            @SuppressWarnings("unchecked")
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>) entry.pasteLoc();
            // actions go at the end if they must be last, otherwise just before the last member
            int insertIx = (entry.pasteObj() instanceof IBehaviorAction)
                ? ((IBehaviorAction) entry.pasteObj()).mustBeLast()
                        ? insertRoot.getMembers().size()
                        : insertRoot.getMembers().size() - 1
                : -1;
            CopyPasteUtil.pasteIntoAndTransform(md, app, entry.pasteObj(), entry.hints(), allPastedObjs,
                    insertRoot, insertIx, CopyPasteUtil.DEFAULT_NAME_GEN);
            allPastedObjs.accept(entry.pasteObj());
        }
    }

}
