package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/** Enable/disable selected objects. */
public class EnableAction extends AMerlinOp implements IEventObserver {

    /**
     * Two shared instances, one per direction; each registers itself as an event observer when it
     * is constructed.
     */
    public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), intl("Enable"));
    public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), intl("Disable"));

    private final boolean d_enable;

    public EnableAction(boolean enable) {
        d_enable = enable;

        // Registering here keeps the action's enabled state in step with the model, and the call
        // below sets it once before any event arrives.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        updateEnabled();
    }

    @Override
    public void update(Events events) {
        IEventRecord<? extends IMerlinObj> evts = events.getEvents(IMerlinObj.class);
        // Recompute only when the selection, an ENABLED value, or the set of objects changes;
        // other edits cannot change the result.
        if (evts.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED) ||
                evts.hasRemovedObjs() || evts.hasAddedObjs()) {
            updateEnabled();
        }
    }

    /**
     * Makes the action available only if some selected object supports ENABLED and not every
     * selected object already has this action's target state.
     */
    private void updateEnabled() {
        MerlinData md = MerlinApp.getApp().getData();
        Set<IMerlinObj> sel = md.selection.getSelected(IMerlinObj.class);

        // if no selected object supports enable/disable, then false (disabled)
        Set<TypedProp<?>> sharedProps = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, sel);
        if (!sharedProps.contains(MerlinData.ENABLED))   setEnabled(false);
        else {
            // get PropValue of enabled prop from all selected objects
            PropValue<Boolean> val = CompositePropertyUtil.getValue(MerlinData.ENABLED, sel);
            // available unless all selected objects already have the target state
            if (d_enable)   setEnabled(val.isEmptyOrNull() || !val.get());
            else            setEnabled(val.isEmptyOrNull() || val.get());
        }
    }
    /** Instead of a simple CompElementActions.enable/disable, we collect connected objects
     * that would also change state, display a dialog confirming that, and if confirmed
     * enable/disable those objects too. The enable flag determines whether to enable or disable. */
    @Override
    public void run(MerlinApp app, MerlinData md) {
        String undoName = d_enable ?
                intl("Enable") :
                intl("Disable");

        // The objects to change are taken from the deep selection, while availability in
        // updateEnabled uses the plain selection.
        Set<IMerlinObj> sel = md.selection.getDeepSelected(IMerlinObj.class);
        // An empty result means the user declined or behavior references blocked the change, so
        // nothing is written.
        Optional<Set<IMerlinObj>> allObjs = collectAndValidate(sel, app, md);

        if (allObjs.isPresent()) {
            // enable or disable collected objects
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // Begin and end sit inside the write lock so the whole set of property changes
                // becomes a single undo step.
                Undo.begin(undoName);
                CompElementActions.setProperty(MerlinData.ENABLED, allObjs.get(), d_enable);
                Undo.end(md);
            }
        }
        // else, we're all done
    }

    /** Collect connected objects that also need to change state & report them (& allow user to cancel),
     * and check for behavior actions referencing objects that would be disabled (& report them).
     *
     * @return optional collection of objs to enable/disable if the operation
     * should proceed, otherwise empty Optional */
    private Optional<Set<IMerlinObj>> collectAndValidate(Set<IMerlinObj> sel, MerlinApp app, MerlinData md)
    {
        // Only selected components contribute connected objects; occupant sources and agents
        // matter only when enabling.
        Collection<AEgressComp> selectedComponents = theUtil.filter(sel, AEgressComp.class);
        Collection<OccSourceObj> selectedOccSources = theUtil.filter(sel, OccSourceObj.class);
        Collection<EgressAgent> selectedAgents = theUtil.filter(sel, EgressAgent.class);

        // The dependency snapshot is requested through this supplier by both locked sections
        // below, rather than taken directly.
        CachedSupplier<MerlinDepSnapshot> deps = new CachedSupplier<>(md::takeFullDependencySnapshot);

        /** connObjs will be the objects outside the selection whose enabled state
         * also has to change. */
        IFilteredCollection<AMerlinObj> connObjs;

        // LOCK START
        try (MerlinData.ReadLock lock = md.lockRead()) {
            // A LinkedHashSet drops duplicates when several selected components report the same
            // connected object, and keeps the order they are reported in.
            Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();
            for (AEgressComp comp : selectedComponents) {
                connectedObjs.addAll(comp.getConnObjectsForEnable(md, deps));
            }

            if (d_enable) {
                // when enabling, also include the disabled components that hold selected occupant sources or occupants
                for (OccSourceObj occSource : selectedOccSources) {
                    IEgressComp comp = occSource.get(OccSourceObj.PROP_COMPONENT);
                    if (comp != null && comp instanceof AEgressComp && !((AEgressComp) comp).isEnabled()) {
                        connectedObjs.add((AEgressComp) comp);
                        // The holding component takes the source's place in the set, so the
                        // component is what gets counted and changed.
                        connectedObjs.remove(occSource);
                    }
                }

                for (EgressAgent agent : selectedAgents) {
                    IEgressOccupiable comp = agent.getRoom();
                    if (comp != null && comp instanceof AEgressComp && !((AEgressComp) comp).isEnabled()) {
                        connectedObjs.add((AEgressComp) comp);
                        connectedObjs.remove(agent);
                    }
                }
            }

            // Keeps only objects that support ENABLED, are currently in the opposite state, and
            // are not selected.
            connObjs = theUtil.filter(connectedObjs, el -> {
                PropValue<Boolean> enabledVal = el.getWithDetails(MerlinData.ENABLED);
                if (enabledVal.isEmpty())   return false;
                // exclude objects in selection, and exclude objects that are already the correct enable/disable state
                if (enabledVal.get() == d_enable)   return false;
                else                                return !sel.contains(el);
            });
        } // LOCK END

        // when disabling, behavior actions that reference affected objects block the operation.
        if (!sel.isEmpty() && !d_enable) {
            // Runs only when disabling with a non-empty selection, in its own read lock.
            Set<IBehaviorAction> referencing = new LinkedHashSet<>();
            // LOCK START
            try (MerlinData.ReadLock lock = md.lockRead()) {
                ((MerlinDepSnapshot) deps.get()).getObjReferences(IBehaviorAction.class, IEgressComp.class,
                        o -> selectedComponents.contains(o) || (o instanceof AMerlinObj && connObjs.contains((AMerlinObj) o)),
                        (source, link, target) -> referencing.add((IBehaviorAction) source));
                // Also check for behavior actions that reference any of the selected elevators.
                ((MerlinDepSnapshot) deps.get()).getObjReferences(IBehaviorAction.class, Elevator.class,
                        o -> sel.contains(o),
                        (source, link, target) -> referencing.add((IBehaviorAction) source));
            } // LOCK END
            if (!referencing.isEmpty()) {
                // the dialog is shown outside the read lock
                guiDialog dlg = new guiDialog(app.getActiveFrame(), intl("Objects cannot be disabled"), 17);
                GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
                gb.addRow(String.format(
                        intl("Objects cannot be disabled, because they are referenced by %d behavior actions."),
                        referencing.size()));
                gb.addRow(intl("Select referencing behavior actions?"));
                // On confirmation the referencing behaviors are selected as a separate undo step
                // that can restore the old selection; the disable is abandoned either way.
                if (dlg.doModal() == 1) {
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        Undo.begin(intl("Select Referencing Behaviors"));
                        Undo.insertUndoEntry_restoreSelection(md);
                        md.selection.clear();
                        md.selection.selectAll(referencing);
                        Undo.end(md);
                    }
                }
                return Optional.empty();
            }
        }

        // The confirmation appears only when objects outside the selection will change; otherwise
        // the selection is changed without asking.
        if (!connObjs.isEmpty()) {
            Collection<EgressAgent> agents = theUtil.filter(connObjs, EgressAgent.class);
            Collection<EgressRoom> rooms = theUtil.filter(connObjs, EgressRoom.class);
            Collection<EgressCorridor> corridors = theUtil.filter(connObjs, EgressCorridor.class);
            Collection<EgressDoor> doors = theUtil.filter(connObjs, EgressDoor.class);
            Collection<OccSourceObj> occSources = theUtil.filter(connObjs, OccSourceObj.class);
            // connected [connectedAgents] occupants, [connectedRooms] rooms, etc. will be [enabled/disabled]. Do you still want to [enable/disable] selected objects?
            String connObjMsg = "";
            // The separator goes only between parts; for example, 2 rooms and 1 door give "2
            // rooms, 1 door".
            boolean addSep = false;
            if (!agents.isEmpty()) {
                connObjMsg += String.format(agents.size() == 1 ? intl("%d occupant") : intl("%d occupants"), agents.size());
                addSep = true;
            }
            if (!rooms.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(rooms.size() == 1 ? intl("%d room") : intl("%d rooms"), rooms.size());
                addSep = true;
            }
            if (!corridors.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(corridors.size() == 1 ? intl("%d stair/ramp") : intl("%d stairs/ramps"), corridors.size());
                addSep = true;
            }
            if (!doors.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(doors.size() == 1 ? intl("%d door") : intl("%d doors"), doors.size());
                addSep = true;
            }
            if (!occSources.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(occSources.size() == 1 ? intl("%d occupant source") : intl("%d occupant sources"), occSources.size());
                addSep = true;
            }
            String msg = String.format(d_enable ?
                intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?") :
                intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?")
            , connObjMsg);
            String title = d_enable ? intl("Enable?") : intl("Disable?");

            // no lock needed for UI only stuff.
            int choice = (int) md.ui(() -> JOptionPane.showConfirmDialog(
                    app.getActiveFrame(), msg, title, JOptionPane.YES_NO_OPTION));
            // Any answer other than Yes, including closing the dialog, cancels the whole
            // operation.
            if (choice != JOptionPane.YES_OPTION)   return Optional.empty();
        }

        // Selected objects come first, then connected ones; the set drops any object listed twice.
        Set<IMerlinObj> collectedObjs = new LinkedHashSet<>(sel);
        connObjs.forEach(o -> collectedObjs.add((IMerlinObj) o));
        return Optional.of(collectedObjs);
    }
}
