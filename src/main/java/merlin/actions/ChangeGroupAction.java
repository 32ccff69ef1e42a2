package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

/** Action to move group elements to a different group. */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    /** The one instance for all code to use. */
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));

    /** Constructor */
    public ChangeGroupAction() {
        // Registering for Object.class means any selection change re-runs update() and
        // re-evaluates the enabled state.
        SelectionObserver.add(this, Object.class);

        // Sets the initial enabled state; update() never reads its events argument, so null is
        // accepted.
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        Set<IMerlinObj> sel = data.selection.getSelected(IMerlinObj.class);

        Set<Composite<?>> changeGroups = getValidChangeGroups(data, sel);
        setEnabled(!changeGroups.isEmpty());
    }
    
    /** Check if the set of [parent] objects can have its children moved to a different parent.
     * Note, this doesn't check the selection as a whole--just "objs").
     * 
     * @param data The data
     * @param objs The objs.  This may be empty.
     * @param commonParent The common parent, or null.
     * @return true if move can proceed, false otherwise.
     */
    private static boolean isValidMoveSet(MerlinData data, Collection<?> objs, Object commonParent) {
        // A move set needs at least one movable object and a real common parent. When the common
        // parent is the data root itself, the objects are not under one group, so no change group
        // is offered.
        return isMovable(objs) && commonParent != null && commonParent != data;
    }
    
    /** Predicate to accept objects with valid move operations. */
    private static class MoveFilter implements Predicate<Object> {
        @Override
        public boolean test(Object obj) {
            return EntryPointFactory.get(obj).isMovable(MerlinApp.getApp().getData(), obj);
        }
    }

    /** Check if any objects are movable. */
    private static boolean isMovable(Collection<?> objs) {
        // True if any one object passes MoveFilter, not all of them; an empty collection is never
        // movable.
        return !theUtil.filter(objs, new MoveFilter()).isEmpty();
    }
    
    /** Get all allowable change groups for the given set.
     * 
     * @param md The data.
     * @param objs The selected objects.
     * @return The set of allowable change groups.
     */
    public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Set<IMerlinObj> objs) {
        Object commonParent = md.hierarchy.getCommonParent(objs);
        return getValidChangeGroups(md, objs, commonParent);
    }
    
    /** Get all allowable change groups for the given set.
     * 
     * @param md The data.
     * @param objs The selected objects.
     * @param commonParent The common parent of the objects; usually computed previously to calling this method.
     * @return The set of allowable change groups.
     */
    public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Set<? extends IMerlinObj> objs, Object commonParent) {
        if (!isValidMoveSet(md, objs, commonParent))
            return Collections.emptySet();

        Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet<>();

        // Holds every selected group plus all of its descendants. Offering any of them as a target
        // would place a group inside itself or its own subtree.
        Set<Composite> invalidGroups = new IdentityHashSet<>();
        // Don't change a group into one of its children.
        for (IMerlinObj selObj : objs)
            if (selObj instanceof Composite<?> group) {
                invalidGroups.add(group);

                invalidGroups.addAll(group.getDeepNodes());
            }
        
        // Use the top-level ancestor of the common parent.
        Object[] path = md.hierarchy.getPath(commonParent, md, false);
        // getPath yields at least the common parent itself, so path[0] exists. It is the top-level
        // ancestor, and candidates are gathered from there downward.
        assert path.length >= 1;
        commonParent = (Composite)path[0];

        // If the common parent is (the virtual) floors, note that there is no "top-level" change group.
        addChangeGroups(md, validChangeGroups, objs, (Composite)commonParent, commonParent != md.floors);

        // Removal happens after collection because the group filters test object types only and
        // know nothing of the hierarchy.
        validChangeGroups.removeAll(invalidGroups);

        return validChangeGroups;
    }
    
    /** Add all groups to the parent group that are valid change groups, including recursive ones.
     * 
     * @param md The data
     * @param changeGroups The current list of valid change groups; this is updated by the function.
     * @param testObjs Collection to test for movability into a group.
     * @param topGroup The current group; its subgroups are tested.
     * @param addTopGroup true to also test topGroup itself.
     */
    private static void addChangeGroups(MerlinData md, Collection<Composite<?>> changeGroups, Collection<? extends IMerlinObj> testObjs, Composite<?> topGroup, boolean addTopGroup) {
        // Groups that share an equal filter are collected under one key, so each distinct filter
        // is tested against the objects only once. LinkedHashMap keeps tree order, and the dialog
        // lists groups in that order.
        Map<Predicate<IMerlinObj>, List<Composite<?>>> filterGroupMap = new LinkedHashMap<>();
        
        if (addTopGroup)
        	mapFilterToGroup(topGroup, filterGroupMap);

        Collection<Composite> childGroups = topGroup.getDeepNodes();
        for (Composite<?> childGroup : childGroups)
            mapFilterToGroup(childGroup, filterGroupMap);
        
        // Now, test the filters and accept the list.
        for (Map.Entry<Predicate<IMerlinObj>, List<Composite<?>>> entry : filterGroupMap.entrySet())
            if (accept(md, entry.getKey(), testObjs))
            	changeGroups.addAll(entry.getValue());
    }
    
    /** Create mapping from filter to groups having that filter.
     * 
     * @param group The group to add to mapping.
     * @param map The mapping to augment. This var is updated.
     */
    private static void mapFilterToGroup(Composite<?> group, Map<Predicate<IMerlinObj>, List<Composite<?>>> map) {
    	Predicate<IMerlinObj> filter = group.getFilter();
    	// Merging relies on Predicate equality. Groups returning distinct filter instances that
    	// don't override equals each get their own entry.
    	List<Composite<?>> filterGroups = map.get(filter);
    	
    	if (filterGroups == null) {
    		filterGroups = new ArrayList<>();
    		
    		map.put(filter, filterGroups);
    	}
    	
    	filterGroups.add(group);
    }
    
    /** Check if a filter accepts a collection of objects.
     * 
     * @param md The data
     * @param filter The filter to test.
     * @param objs The set of objects.
     * @return true if the filter accepts all objects in the list.
     */
    private static boolean accept(MerlinData md, Predicate<IMerlinObj> filter,  
                    Collection<? extends IMerlinObj> objs) {
        // An empty collection is accepted. Callers reach this only after isValidMoveSet, which
        // rejects empty sets.
        for (IMerlinObj obj : objs)
            if (!filter.test(obj))
                return false;

        return true;
    }

    /** Prompts user to select change group, then performs the change.
     * 
     * @param app The application.
     * @param md The data to change.
     */
    @Override
    public void run(MerlinApp app, MerlinData md) {
        MerlinSelectionModel sel = md.selection;
        // Assertions may be off. An empty selection then still ends safely because
        // getValidChangeGroups returns an empty set.
        assert !sel.isEmpty();

        Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);

        Set<Composite<?>> validChangeGroups = getValidChangeGroups(md, objs);
        if (validChangeGroups.isEmpty())
            return;

        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
        // Only a return value of 1 proceeds; every other result is treated as cancel.
        if (dlg.doModal() != 1)
            return;		// Canceled.

        // One write lock and one undo bracket cover both creating the subgroup and moving into it,
        // so a single undo reverts both.
        try (MerlinData.WriteLock writeLock = md.lockWrite()) {
            Undo.begin(Intl.intl("Change Group Node"));
            
            try {
                Composite<IMerlinObj> group = dlg.getGroup();

                if (dlg.isNewSubgroup()) {
                    Composite<IMerlinObj> subgroup = (Composite<IMerlinObj>)group.newGroup(dlg.getNewSubgroupName()); 
                    assert subgroup != null;

                    // The subgroup must be in the hierarchy before the recheck below, because
                    // candidates come from getDeepNodes().
                    AddObject.add(md, group, group.getChildren().size(), subgroup);

                    // The new subgroup's filter may reject the selected objects, so the valid
                    // groups are recomputed with the subgroup now present.
                    validChangeGroups = getValidChangeGroups(md, objs);
                    if (!validChangeGroups.contains(subgroup)) {
                        // The lock is held through the modal message box and closed once, by the
                        // try-with-resources. The empty subgroup stays added and is recorded by
                        // Undo.end in the finally block.
                        
                        JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("The objects could not be moved to the new group."),
                                            Intl.intl("Error Changing Group"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    group = subgroup;
                }

                // Inserting at the current child count appends the objects after the group's
                // existing members.
                move(md, objs, group, group.getChildren().size());
            } finally {
                Undo.end(md);
            }              
        }
    }

    /** Move objects to a different group.
    * 
    * @param md The data
    * @param objs The objects to move.
    * @param targetGroup The target group; this change group must be a valid one for the objects as computed by getValidChangeGroups().
    * @param insertPos The insertion position; note that this is relative to the objects being inserted.
    * It is legal to call this within a global undo; this will add on the action. 
    */
    public static void move(MerlinData md, Collection<? extends IMerlinObj> objs, Composite<?> targetGroup, int insertPos) {
        // Objects with no parent get no record and are therefore not moved. Each oldPos is read
        // before anything is removed, so it is the index in the parent's original member list.
        List<MoveRecord> src = new ArrayList<>(objs.size());
        Map<Composite<?>, SortCache<IMerlinObj>> parentIxMaps = new IdentityHashMap<>();
        for (IMerlinObj ec : objs) {
            Composite<?> parent = (Composite<?>)md.hierarchy.getParent(ec);
            if (parent != null) {
            	// Cache indexes of moveObjs for each parent for move record.
            	SortCache<IMerlinObj> ixCache = parentIxMaps.get(parent);
            	if (ixCache == null) {
            		// One index cache is built per distinct parent and reused for every sibling in
            		// the selection.
            		ixCache = new SortCache<>(parent.getMembers());
            		parentIxMaps.put(parent, ixCache);
            	}
            	
                int ix = ixCache.indexOf(ec);
                src.add(new MoveRecord(ec, parent, ix));
            }
        }

        MoveOp op = new MoveOp(src, targetGroup, insertPos, true);
        // perform() returns the inverse op, which is recorded as the undo entry.
        Undo.insertEntry(md, op.perform());

        // The selection is recorded for undo before it is replaced by the moved objects.
        Undo.insertUndoEntry_restoreSelection(md);

        md.selection.clear();
        for (MoveRecord mr : src)
            md.selection.select(mr.moveObj);
        
        // Clear the leader of occupant groups whose leader was moved out; undoable.
        Set<OccGroupObj> leaderGroups = getLeaderGroups(src);
        // The old leader values are recorded before they are cleared, so undo restores them.
        Undo.insertUndoEntry_propRestore(md, leaderGroups, OccGroupObj.PROP_GROUP_LEADER);
        for (OccGroupObj group : leaderGroups)
        	group.set(OccGroupObj.PROP_GROUP_LEADER, null);
    }

    /** Get the occupant groups whose leader was moved.
	 * 
	 * @param src The src records to get groups for.
	 * @return The set of groups.
	 */
	private static Set<OccGroupObj> getLeaderGroups(List<MoveRecord> src) {
		Set<OccGroupObj> occGroups = new LinkedHashSet<>();
		for (MoveRecord rec : src) {
			if (rec.oldParent instanceof OccGroupObj) {
				OccGroupObj group = (OccGroupObj)rec.oldParent;
				EgressAgent leader = group.get(OccGroupObj.PROP_GROUP_LEADER);
				
				// The leader is an agent, while group members are proxies. A move counts as a
				// leader move only when the proxy wraps that same agent instance.
				if (rec.moveObj instanceof Proxy && ((Proxy)rec.moveObj).getObj() == leader)
					occGroups.add(group);
			}
		}
		
		return occGroups;
	}

	/** Move record. */
    private static class MoveRecord {
        /** The object moved */
        public final IMerlinObj moveObj;

        /** The old parent. */
        public final Composite<?> oldParent;

        /** The old position. */
        public final int oldPos;

        /** Constructor.
         * 
         * @param moveObj The object moved
         * @param oldParent The old parent group.
         * @param oldPos The old position in the parent group.
         */
        public MoveRecord(IMerlinObj moveObj, Composite<?> oldParent, int oldPos) {
            this.moveObj = moveObj;
            this.oldParent = oldParent;
            this.oldPos = oldPos;
        }
    }

    /** Undo/Redo operation. */
    private static class MoveOp implements UndoFramework.UndoOp {
        /** If true, move to the new parent; otherwise, move back to the old position. */
        private final boolean d_ascend;

        /** The source object, parent, and original position. */
        private final List<MoveRecord> d_src;

        /** The destination collection. */
        private final Composite<IMerlinObj> d_dest;

        /** The position in the destination collection. */
        private final int d_insertPos;

        /** Constructor.
         * 
         * @param src Source records.
         * @param dest Destination group.
         * @param insertPos The insertion position in the destination group.
         * @param ascend true to move to the destination, false to move back.
         */
        public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend) {
        	d_dest = (Composite<IMerlinObj>)dest;
            d_src = src;
            d_insertPos = insertPos;
            d_ascend = ascend;
        }

        @Override
        public UndoFramework.UndoOp perform() {
            UndoFramework.UndoOp undo = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);

            // Updates are paused during the structural edits. The change events below fire only
            // after resumeUpdates, once every object is in its final place.
            MerlinApp.getApp().getData().pauseUpdates(false);

            if (d_ascend)
                doAction();
            else
                undoAction();

            MerlinApp.getApp().getData().resumeUpdates();
            
            d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
            for (MoveRecord mr : d_src) {
            	mr.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
                mr.moveObj.changedEvt(MerlinData.PARENT_CHANGED);
            }
                            
            return undo;
        }

        public boolean isMajor() {
            return true;
        }

        /** Perform move to destination. */
        public void doAction() {
            // Get insertion position
            Set<IMerlinObj> toInsert = new LinkedIdentityHashSet<>();
            for (MoveRecord pair : d_src)
                toInsert.add(pair.moveObj);

            IMerlinObj insertAfter = null;
            Iterator<IMerlinObj> objit = d_dest.getMembers().iterator();
            // The first d_insertPos members of the destination are scanned, and the last one that
            // is not being moved becomes the anchor. Example: dest [A,X,B], moving X, insertPos 2
            // gives anchor A. With no anchor, insertion is at 0.
            for (int ix = 0; objit.hasNext() && (ix < d_insertPos); ++ix) {
            	IMerlinObj obj = objit.next();
                if (!toInsert.contains(obj))
                    insertAfter = obj;
            }

            // Objects are removed before the anchor's index is looked up. Removing moved objects
            // that were already in dest shifts the indexes.
            for (MoveRecord pair : d_src) 
                pair.oldParent.remove(pair.moveObj);	// This removes the object from the hierarchy.

            int insertIx = 0;
            // The insert index is the anchor's new index plus one. Continuing the example, dest
            // becomes [A,B] and X is inserted at 1, giving [A,X,B].
            if (insertAfter != null) {
                insertIx = 1;
                for (Object obj : d_dest.getMembers())
                    if (obj == insertAfter)
                        break;
                    else insertIx += 1;
            }

            // All objects go in as one contiguous block in d_src order; the identity set drops
            // duplicate entries.
            d_dest.insert(toInsert, insertIx);
        }

        /** Undo move to destination. */
        public void undoAction() {
        	Map<Composite, List<MoveRecord>> parentMap = new LinkedIdentityHashMap<>();
        	

            // Objects are removed in reverse record order and grouped by old parent, keeping
            // first-seen parent order.
            for (int m = d_src.size() - 1; m >= 0; --m) {
                MoveRecord pair = d_src.get(m); 
                d_dest.remove(pair.moveObj);
                
                List<MoveRecord> oldParentObjs = parentMap.get(pair.oldParent);
                if (oldParentObjs == null) {
                	oldParentObjs = new ArrayList<>();
                	parentMap.put(pair.oldParent, oldParentObjs);
                }
                
                oldParentObjs.add(pair);
            }
            
            Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>() {
                @Override
                public int compare(MoveRecord o1, MoveRecord o2) {
                	// Subtraction cannot overflow here because positions are list indexes.
                	return o1.oldPos - o2.oldPos;
                }
            };

            for (Map.Entry<Composite, List<MoveRecord>> entry : parentMap.entrySet()) {
                List<MoveRecord> moveRecs = entry.getValue();
                // Ascending oldPos lets each original slot be refilled left to right. Example:
                // [A,B,C,D] with B(1) and D(3) moved leaves [A,C]. Inserting at 1, then 3,
                // rebuilds [A,B,C,D].
                Collections.sort(moveRecs, mrCompare);
                
                IMerlinObj[] objsArr = new IMerlinObj[moveRecs.size()];
                int[] ixes = new int[moveRecs.size()];
                
                for (int m = 0; m < moveRecs.size(); ++m) {
                	MoveRecord mr = moveRecs.get(m);
                	objsArr[m] = mr.moveObj;
                	ixes[m] = mr.oldPos;
                }
                
                entry.getKey().insert(objsArr, ixes);
            }
        }
    }
    
    /** Dialog box to choose a change group. */
    public class GroupChooserDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        private guiComboBox<IMerlinObj> d_groups;
        private guiCheckBox d_newSubgroupCB;
        private guiTextField d_newSubgroupTF;
        
        /** Constructor.
         * 
         * @param owner The owner of the dialog.
         * @param nodes The groups to choose from.
         */
        public GroupChooserDlg(JFrame owner, Collection<Composite<?>> nodes) {
            super(owner, Intl.intl("Change Group Node"), 9);

            // Indentation in the list is measured from the common parent of the shallowest
            // candidate groups.
            Object topLevel = getTopLevel(nodes);

            d_groups = new guiComboBox<>(nodes);
            d_groups.setRenderer(new CompositeRenderer(topLevel));

            d_newSubgroupCB = new guiCheckBox(Intl.intl("New Subgroup:"));
            d_newSubgroupCB.setToolTipText(Intl.intl("Create a new subgroup under selected group."));

            d_newSubgroupTF = new guiTextField();
            // The text field starts disabled to match the unchecked box.
            d_newSubgroupTF.setEnabled(false);

            guiUtil.link(d_newSubgroupCB, d_newSubgroupTF);

            guiPanel p = (guiPanel)getDialogPane();
            p.setLayout(new GridBagLayout());

            int y = 1;
            GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node") + ":"), 1, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_groups, 2, y++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_newSubgroupCB, 1, y, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_newSubgroupTF, 2, y++, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
            
            // When the chosen group cannot take a subgroup, the box is also unchecked. This keeps
            // isNewSubgroup() false for that group.
            Runnable syncState = () -> {
                Composite<IMerlinObj> parent = getGroup();
                
                boolean newGroupEnabled = parent != null && parent.canAddGroup();
                
                d_newSubgroupCB.setEnabled(newGroupEnabled);
                if (!newGroupEnabled)
                    d_newSubgroupCB.setSelected(false);
            };
            
            d_groups.addItemListener(e -> syncState.run());

            syncState.run();
        }
        
        /** @return The common parent of the least deeply nested groups. */
        private Object getTopLevel(Collection<Composite<?>> nodes) {
            MerlinData md = MerlinApp.getApp().getData();
            
            // Path lengths are cached in iteration order. The second loop relies on nodes
            // iterating in that same order.
            int[] levels = new int[nodes.size()];
            int ix = 0;
            int fewestLevels = Integer.MAX_VALUE;
            
            for (Composite<?> node : nodes) {
                Object[] path = md.hierarchy.getPath(node);
                
                levels[ix++] = path.length;
                if (path.length < fewestLevels)
                    fewestLevels = path.length;
            }
            
            List<Composite<?>> topGroups = new ArrayList<>();
            ix = 0;
            for (Composite<?> node : nodes) {
                int level = levels[ix++];
                
                if (level == fewestLevels)
                    topGroups.add(node);
            }
                
            return md.hierarchy.getCommonParent(topGroups);
        }
        
        /** Renderer for composite object. */
        private class CompositeRenderer extends DefaultListCellRenderer {
            private static final long serialVersionUID = 1L;
            
            private final Object d_topLevel;
            
            public CompositeRenderer(Object topLevel) {
                d_topLevel = topLevel;
            }

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                MerlinData md = MerlinApp.getApp().getData();
                
                Composite<?> group = (Composite<?>)value;
                Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(group, d_topLevel, false);
                
                String name = "";
                
                // Four spaces are added per level below the top level. For example, a path of
                // length 3 gives 8 spaces before the name.
                for (int m = 0; m < path.length - 1; ++m)
                    name += "    ";
                name += group.getName();
                
                guiUtil.decorateComboRenderer(md, d_groups, 
                                list, MerlinUtil::getName, value, 
                                this, isSelected, cellHasFocus, true);
                
                // Runs after decorateComboRenderer, so the indented name is the text shown.
                setText(name);
                
                return this;
            }
        }

        /** @return The group chosen. */
        public Composite<IMerlinObj> getGroup() {
            return (Composite<IMerlinObj>)d_groups.getSelectedItem();
        }

        /** @return True if creating a new subgroup */
        public boolean isNewSubgroup() {
            return d_newSubgroupCB.isSelected();
        }

        /** @return Name of new subgroup */
        public String getNewSubgroupName() {
            return d_newSubgroupTF.getText();
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            // Only an empty name is rejected; a name of spaces passes.
            if (isNewSubgroup() && getNewSubgroupName().isEmpty()) {
                showMessageBox(Intl.intl("Enter a subgroup name."));        
                return false;
            }

            return true;
        }
    }
}
