/*
 * Opens a modeless advanced search dialog over the whole model or over the current selection. It
 * hands the dialog an AppCallback that gives it what it needs from the model: read locks, the
 * searchable object types and their comparison editors, property values, floor visibility and the
 * tree's top-level children. Selection changes that the dialog asks for run as ops through
 * UIHook.run, each under a write lock and inside one undo step. The action also observes model
 * events, so the in-selection variant is enabled only while something is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;
import merlin.gui.PathObjsList;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.dialogs.FindAdvancedDialog;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropValue;

/** Batch-find objects based on property values and set search operators. */
public class FindAdvancedAction extends AMerlinOp implements IEventObserver {
    /**
     * Each hook holds its own instance, and the constructor registers every instance as an event
     * observer.
     */
    public static final UIHook UI_HOOK_FIND_ADVANCED = new
            UIHook(new FindAdvancedAction(false), intl("&Find Advanced...,Find an object by property value,Find an object by property value"), null);
    public static final UIHook UI_HOOK_FIND_ADVANCED_IN_SELECTION = new
            UIHook(new FindAdvancedAction(true), intl("&Find Advanced in Selection...,Find an object in the current selection by property value,Find an object in the current selection by property value"), null);

    /**
     * When true, the dialog searches only the flattened current selection.
     */
    private final boolean d_inSelection;

    public FindAdvancedAction(boolean inSelection) {
        d_inSelection = inSelection;
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (d_inSelection) {
            // pop dialog can happen outside lock
            Set<IMerlinObj> objs = new IdentityHashSet<>(md.selection.flatten(IMerlinObj.class));
            FindAdvancedDialog dlg = new FindAdvancedDialog(app.getMainFrame(), intl("Advanced Search in Selection"), new AppCallback(md), objs);
            dlg.doModeless();
        } else {
            // pop dialog can happen outside lock
            FindAdvancedDialog dlg = new FindAdvancedDialog(app.getMainFrame(), intl("Advanced Search"), new AppCallback(md), null);
            dlg.doModeless();
        }
    }
    
    @Override
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        // Added objects, selection changes, model resets and model loads can each change whether
        // anything is selected.
        if (changelog.hasAddedObjs() || changelog.containsChange(MerlinData.SELECTION_CHANGED) || changelog.containsChange(MerlinData.MODEL_RESET) || changelog.containsChange(MerlinData.MODEL_LOADED)) {
            MerlinData md = MerlinApp.getAppData();
            assert md != null;
            // Whichever instance receives the event sets the enabled state of the in-selection
            // hook's op, so the whole-model action is left as it is.
            UI_HOOK_FIND_ADVANCED_IN_SELECTION.getMerOp().setEnabled(!md.selection.isEmpty());
        }
    }

    /**
     * Connects the advanced search dialog to the model data.
     */
    static class AppCallback implements FindAdvancedDialog.IAppCallback<MerlinData, IMerlinObj> {
        private final MerlinData d_md;

        AppCallback(MerlinData data) {
            d_md = data;
        }
        
        @Override
        public MerlinData getDomain() {
            return d_md;
        }

        public Class<IMerlinObj> getObjType() {
            return IMerlinObj.class;
        }

        /**
         * The read lock is taken as soon as this is called and is held until the returned handle's
         * close runs, so the dialog must close each handle it gets.
         */
        public FindAdvancedDialog.IReadLock getReadLock() {
            MerlinData.ReadLock lock = d_md.lockRead();
            return () -> {
                lock.close();
            };
        }

        public Consumer<IMerlinObj> selectNext(String undoMsg) {
            // The returned consumer does nothing until called; each call runs a separate op that
            // makes obj the only selected object.
            return (IMerlinObj obj) -> {
                MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                    try (MerlinData.WriteLock lock = d_md.lockWrite()) {
                        Undo.begin(undoMsg);
                        // The selection-restore entry is recorded before the selection changes, so
                        // undo brings back the previous selection.
                        Undo.insertUndoEntry_restoreSelection(d_md);
                        d_md.selection.set(obj);
                        Undo.end(d_md);
                    }
                });
                UIHook.run(MerlinApp.getApp().getActiveFrame(), "FindAdvancedAction.AppCallback.selectNext()", op, 0);
            };
        }

        public Collection<?> getEntryPointChildren() {
            Collection<Object> mdChildrenPlusExtras = new ArrayList<>();
            // The tree view's top-level children are combined with scenarios, custom scripts and
            // json, so objects under those are searchable too.
            mdChildrenPlusExtras.addAll(EntryPointFactory.get(d_md).tvEntryPoint.getChildren(d_md, d_md));
            mdChildrenPlusExtras.add(d_md.scenarios);
            mdChildrenPlusExtras.add(d_md.customScripts);
            mdChildrenPlusExtras.add(d_md.json);
            return mdChildrenPlusExtras;
        }

        public Collection<IMerlinObj> getFlatDescendentsIfComposite(Object obj) {
            // Objects that are not composites contribute no descendants, giving an empty list
            // rather than null.
            if (obj instanceof Composite<?> composite) {
                return composite.flatten();
            } else {
                return List.of();
            }
        }

        /**
         * The hulls are meant to be computed once per search and then passed to each isVisible
         * call.
         */
        public ConvexHull[] getVisibleFloorHulls() {
            return Visibility.getVisibleFloorHulls(d_md);
        }

        @Override
        public boolean isVisible(IMerlinObj obj, ConvexHull[] visibleFloorHulls) {
            return Visibility.isVisible(d_md, obj, visibleFloorHulls);
        }

        @Override
        public PropValue<?> getPropValWithDetails(IMerlinObj obj, IDisplayProp<?> prop) {
            return obj.getWithDetails(prop.asProp());
        }

        public AObjsList<IMerlinObj> makeObjsList(String desc, boolean linkSelection, boolean autoSort,
                Collection<? extends IMerlinObj> objs) {
            return new PathObjsList(d_md, desc, linkSelection, autoSort, objs);
        }

        public void selectAllSearchResults(List<IMerlinObj> objs, String undoMsg) {
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                try (MerlinData.WriteLock lock = d_md.lockWrite()) {
                    Undo.begin(undoMsg);
                    Undo.insertUndoEntry_restoreSelection(d_md);
                    // Like selectNext, this records the previous selection first and then replaces
                    // it with all results in one undo step.
                    d_md.selection.set(objs);
                    Undo.end(d_md);
                }
            });
            UIHook.run(MerlinApp.getApp().getActiveFrame(), "FindAdvancedAction.AppCallback.selectAllSearchResults()", op, 0);
        }

        public IPropComparisonEd<?, ?> getPropertyEditor(Class<?> type, IDisplayProp<?> prop, guiPanel d_propertiesPanel) {
            // The editor comes from the property definitions of the entry point that handles the
            // given type.
            @SuppressWarnings(value = "unchecked")
            IPropComparisonEd<?, ?> editor = EntryPointFactory.get(type).getPropertyDefs(d_md)
                    .getAttrComparisonEditor(prop.asProp()).get(d_propertiesPanel, d_md);
            return editor;
        }

        public ArrayList<Class<?>> getUnsortedObjTypes() {
            ArrayList<Class<?>> objTypes = new ArrayList<>();
            // searchable types with at least one property that has a comparison editor
            for (EntryPoint<?> ep : EntryPointFactory.getAll()) {
                PropertyDefs<?> defs = ep.getPropertyDefs(d_md);
                // A type is listed only when it is a search type, has property definitions, and
                // has at least one property with a comparison editor; a null defs ends the test
                // before props is read.
                if (ep.isSearchType(d_md) && defs != null && defs.props().stream().anyMatch(prop -> defs.getAttrComparisonEditor(prop) != null)) {
                    objTypes.add(ep.clazz);
                }
            }
            return objTypes;
        }

        public PropertyDefsFramework<?, ?> getProps(Class<?> type) {
            return EntryPointFactory.get(type).getPropertyDefs(d_md);
        }

        public String getCategoryName(Class clazz) {
            // The category name is looked up through the entry point that handles the class, with
            // null passed as the second argument.
            return EntryPointFactory.get(clazz).getCategoryName(d_md, null);
        }
    }

}
