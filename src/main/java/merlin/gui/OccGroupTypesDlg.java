/*
 * Edits movement group templates in a manager dialog whose list, editor and four actions (new,
 * rename, delete, overrides) are driven by ManagerDlg. The constructor builds the editor and the
 * action array; init must then be called to bind the model and manager before the dialog is shown.
 * updateActions keeps each action's enabled state, and whether the editor is enabled, in step with
 * the list selection.
 */
package merlin.gui;

import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

/**
 * Dialog used to edit movement group templates
 *
 */
public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>> {
    
    private static final long serialVersionUID = 657604511895633604L;
    /**
     * These indices must match the order of entries in the action array built by the constructor;
     * reordering one without the other would enable or disable the wrong action.
     */
    private static final int s_newActionIx = 0, s_renameActionIx = 1,
            s_deleteActionIx = 2, s_overridesActionIx = 3;
    private EditObjects.CompositeManager d_mgr;
    private WrapperEditor d_editor;
    
    /**
     * Adapts an OccGroupsPanel to the IEditor interface by forwarding every call to it, and adds
     * setEnabled so the dialog can turn editing off when nothing is selected.
     */
    private static class WrapperEditor implements IEditor<OccGroupTypeObj> {

        private final OccGroupsPanel occGroupsPanel;
        
        public WrapperEditor(OccGroupsPanel occGroupsPanel) {
            this.occGroupsPanel = occGroupsPanel;
        }
        
        @Override
        public void init(OccGroupTypeObj dataObj) {
            occGroupsPanel.init(dataObj);
        }

        @Override
        public boolean isModified() {
            return occGroupsPanel.isModified();
        }

        @Override
        public OccGroupTypeObj commit(OccGroupTypeObj dataObj) {
            // The panel's commit result is cast back to the template type.
            return (OccGroupTypeObj) occGroupsPanel.commit(dataObj);
        }

        @Override
        public guiPanel getEditorPanel() {
            return occGroupsPanel.getEditorPanel();
        }

        @Override
        public void addObserver(Observer o) {
            occGroupsPanel.addObserver(o);
        }
        
        @Override
        public void removeObserver(Observer o) {
            occGroupsPanel.removeObserver(o);
        }

        public void setEnabled(boolean b) {
            occGroupsPanel.setEnabled(b);
        }
    }
    
    /**
     * Create the dialog
     * @param owner
     * @param uSys
     */
    public OccGroupTypesDlg(JFrame owner, UnitSystem uSys) {
        super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);
        d_editor = new WrapperEditor(new OccGroupsPanel(owner, true, getMgrOverrideCallback()));
        String newMsg = Intl.intl("New Movement Group Template");
        d_actions = new Action[]{
            newAction(new NewActionListener<>(new NewObject<>(OccGroupTypeObj.class,
                    md -> md.occGroupTypes, md -> md.occGroupTypeNameGen,
                    NewDlg::new, (mgr, obj) -> {
                        // When the new action creates a template, a fresh dialog for the
                        // application's main frame is opened modally with that object selected.
                        OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(),
                                MerlinApp.getApp().getUnitSystem());
                        dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                        dlg.doModal();
                    }, newMsg, OccGroupTypeObj.NAME,
                    OccGroupTypeObj.OccGroupTypeComp.class,
                    md -> new OccGroupTypeObj(), (md, base) -> base.clone(),
                    true))),
            new ManagerDlg.RenameAction(OccGroupTypeObj.NAME, newMsg, md -> md.occGroupTypes),
            new ManagerDlg.DeleteAction(),
            d_overrideAction
        };
        // Called here because updateActions indexes into the action array, which is only filled
        // just above.
        updateActions();
    }
    
    /**
     * Set up the dialog
     * 
     * @param md the model
     * @param mgr
     * @param init new or edit this object
     * object
     */
    public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, OccGroupTypeObj init) {
        d_mgr = mgr;
        // updateActions runs after the base init so the enabled states reflect the newly loaded
        // list; a null init leaves the selection unchanged.
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        if (init != null) {
            getList().select(init);
        }
    }

    @Override
    public void updateActions() {
        // The editor is usable only while a row is selected; getSelectedIx returns -1 when none
        // is.
        d_editor.setEnabled(getList().getSelectedIx() > -1);
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
    }
}
