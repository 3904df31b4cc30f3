/*
 * Provides the menu action that moves the selected objects under a different group node, along
 * with the undoable move operation and the chooser dialog it uses. Both update and run call
 * getValidChangeGroups, which scans the groups below the top-level ancestor of the selection's
 * common parent. It keeps the groups whose filter accepts every selected object and drops the
 * selected groups and their descendants. run shows GroupChooserDlg over that set, can create a new
 * subgroup, and calls move inside one write lock and one undo entry. move records each object's
 * old parent and index, so MoveOp can apply the move and build its own inverse for undo and redo.
 */
package evdator.actions;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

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

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    /**
     * Shared instance behind the menu entry; creating it runs the constructor, which subscribes
     * the action to selection changes.
     */
    public static final UIHook    UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));
    
    
    /**
     * Observes selection changes for any object type, so the enabled state follows the selection;
     * update(null) sets the initial state before any event arrives.
     */
    public ChangeGroupAction() {
        SelectionObserver.add(this, Object.class);
        update(null);
    }
    
    /**
     * Enables the action only when at least one group could receive the whole current selection;
     * the event argument is not read, so passing null is fine.
     */
    @Override
    public void update(Events e) {
        EvdatorApp app = EvdatorApp.getApp();
        EvdatorData data = app.getData();
        
        Set<IMerlinObj> sel = data.selection.getSelected(IMerlinObj.class);
        Set<Composite<?>> changeGroups = getValidChangeGroups(data, sel);
        setEnabled(!changeGroups.isEmpty());
    }

    /**
     * The common parent must be a Composite other than the data root itself. isMovable needs
     * every object to pass the move filter.
     */
    private static boolean isValidMoveSet(EvdatorData data, Collection<?> objs, Object commonParent) {
        return (commonParent instanceof Composite && commonParent != data && isMovable(objs));
    }
    
    /**
     * Asks the entry point registered for each object's type whether that object may be moved
     * within the current data.
     */
    private static class MoveFilter implements Predicate<Object> {
        @Override
        public boolean test(Object o) {
            return EntryPointFactory.get(o).isMovable(EvdatorApp.getApp().getData(), o);
        }
    }
    
    private static boolean isMovable(Collection<?> objs) {
        // An empty collection counts as not movable, so an empty selection never yields candidate
        // groups.
        return !objs.isEmpty() && objs.stream().allMatch(new MoveFilter());
    }

    public static Set<Composite<?>> getValidChangeGroups(EvdatorData md, Set<IMerlinObj> objs) {
        Object commonParent = md.hierarchy.getCommonParent(objs);
        return getValidChangeGroups(md, objs, commonParent);
    }
    
    public static Set<Composite<?>> getValidChangeGroups(EvdatorData md, Set<? extends IMerlinObj> objs, Object commonParent) {
        // An empty result, not null, is the signal callers check to disable the action or abort
        // run.
        if (!isValidMoveSet(md, objs, commonParent)) {
            return Collections.<Composite<?>>emptySet();
        }
        
        // Insertion-ordered identity sets keep the combo box order stable and compare groups by
        // reference rather than equals.
        Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet();
        Set<Composite> invalidGroups = new IdentityHashSet();
        // A group cannot be moved into itself or into any group beneath it, so every selected
        // group and its whole subtree are excluded as targets.
        for (IMerlinObj selObj : objs) {
            if (selObj instanceof Composite) {
                Composite<?> group = (Composite<?>)selObj;
                invalidGroups.add(group);
                invalidGroups.addAll(group.getDeepNodes());
            }
        }
        
        // The search starts from path[0], the first entry of the path between the common parent
        // and the data root (root excluded), not from the common parent itself. Sibling groups
        // under that ancestor become candidates too. The floors group itself is never offered as a
        // target, but the groups under it still are.
        Object[] path = md.hierarchy.getPath(commonParent, md, false/*includeRoot*/);
        assert(path.length >= 1);
        commonParent = (Composite)path[0];
        addChangeGroups(md, validChangeGroups, objs, (Composite)commonParent, commonParent != md.floors);
        
        // Removal runs after collecting, so a filter that accepts the selection cannot bring back
        // a group inside the moved subtree.
        validChangeGroups.removeAll(invalidGroups);
        
        return validChangeGroups;
    }
    
    private static void addChangeGroups(final EvdatorData md, final Collection<Composite<?>> resultGroups, final Collection<? extends IMerlinObj> testObjs, final Composite<?> rootGroup, final boolean includeRoot) {
        // Groups are bucketed by filter so that each distinct filter is tested against the objects
        // only once. For example, five groups sharing two filters cost two passes over the
        // selection. LinkedHashMap keeps the buckets, and so the result, in tree scan order.
        final Map<Predicate<IMerlinObj>, List<Composite<?>>> filterGroupMap = new LinkedHashMap<Predicate<IMerlinObj>, List<Composite<?>>>();
        if (includeRoot) {
            mapFilterToGroup(rootGroup, filterGroupMap);
        }
        Collection<Composite> deepGroups = rootGroup.getDeepNodes();
        for (Composite<?> changeGroup : deepGroups) {
            mapFilterToGroup(changeGroup, filterGroupMap);
        }
        for (Map.Entry<Predicate<IMerlinObj>, List<Composite<?>>> entry : filterGroupMap.entrySet()) {
            // A filter either qualifies every group in its bucket or none of them.
            if (accept(md, entry.getKey(), testObjs)) {
                resultGroups.addAll(entry.getValue());
            }
        }
    }
    
    /**
     * Filters are map keys, so groups only share a bucket when their filters are equal by equals
     * and hashCode.
     */
    private static void mapFilterToGroup(Composite<?> group, Map<Predicate<IMerlinObj>, List<Composite<?>>> map) {
        Predicate<IMerlinObj> filter = group.getFilter();
        List<Composite<?>> filterGroups = map.get(filter);
        if (filterGroups == null) {
            filterGroups = new ArrayList<Composite<?>>();
            map.put(filter, filterGroups);
        }
        filterGroups.add(group);
    }
    
    /**
     * Returns true for an empty collection; isValidMoveSet has already rejected that case before
     * this is reached.
     */
    private static boolean accept(EvdatorData md, Predicate<IMerlinObj> filter, Collection<? extends IMerlinObj> objs) {
        for (IMerlinObj obj : objs) {
            if (!filter.test(obj)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        MerlinSelectionModel sel = md.selection;
        // The action is only enabled with a non-empty selection, but the groups are recomputed
        // because the model may have changed since update ran.
        assert(!sel.isEmpty());
        
        Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
        Set<Composite<?>> validChangeGroups = getValidChangeGroups(md, objs);
        if (validChangeGroups.isEmpty()) {
            return;
        }
        
        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
        // A return value of 1 is taken as confirmation; any other value leaves the model
        // untouched.
        if (dlg.doModal() == 1) {
            // The write lock wraps the whole undo entry, so creating the subgroup and moving the
            // objects form one undoable step. Undo.end sits in finally, so the entry is closed
            // even on the early return or an exception.
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Change Group Node"));
                try {
                    Composite<IMerlinObj> group = (Composite<IMerlinObj>)dlg.getGroup();
                    if (dlg.isNewSubgroup()) {
                        // The subgroup is appended as the last child of the chosen group before
                        // the move, since the move needs it to exist in the hierarchy.
                        Composite<IMerlinObj> subgroup = (Composite<IMerlinObj>)group.newGroup(dlg.getNewSubgroupName());
                        assert(subgroup != null);
                        AddObject.add(md, group, group.getChildren().size(), new Composite[]{ subgroup });
                        validChangeGroups = getValidChangeGroups(md, objs); // Need to validate since a change group was added.
                        // The new subgroup has its own filter, which may reject the selection. If
                        // it does, the move is skipped, but the subgroup that was just added stays
                        // inside the undo entry.
                        if (!validChangeGroups.contains(subgroup)) {
                            // The lock is still held here, so the message box is deferred to the
                            // UI thread; showing it now could block while the lock is held.
                            md.uiLater(() -> {
                                // Has to run on UI thread due to model lock
                                JOptionPane.showMessageDialog(app.getActiveFrame(), 
                                        Intl.intl("The objects could not be moved to the new group."), 
                                        Intl.intl("Error Changing Group"),
                                        JOptionPane.ERROR_MESSAGE);
                            });
                            return;
                        }
                        group = subgroup;
                    }
                    // Passing the child count as insertPos appends the moved objects after the
                    // target's existing children.
                    move(md, objs, group, group.getChildren().size());
                } finally {
                    Undo.end(md);
                }
            }
        }
    }
    
    /**
     * Captures where each object currently lives so the move can be undone. Objects with no parent
     * are skipped. One SortCache per parent is built from that parent's members and reused for
     * every selected sibling, so their indexes are looked up without rescanning the member list.
     */
    public static void move(EvdatorData md, Collection<? extends IMerlinObj> objs, Composite<?> target, int insertPos) {
        List<MoveRecord> src = new ArrayList<>(objs.size());
        Map<Composite<?>,SortCache<IMerlinObj>> parentIxMaps = new IdentityHashMap<Composite<?>, SortCache<IMerlinObj>>();
        for (IMerlinObj ec : objs) {
            Composite<?> parent = (Composite<?>)md.hierarchy.getParent(ec);
            if (parent != null) {
                SortCache<IMerlinObj> ixCache = parentIxMaps.get(parent);
                if (ixCache == null) {
                    ixCache = new SortCache(parent.getMembers());
                    parentIxMaps.put(parent, ixCache);
                }
                int ix = ixCache.indexOf(ec);
                src.add(new MoveRecord(ec, parent, ix));
            }
        }
        
        // perform applies the move and returns its inverse, which is what the undo history stores.
        MoveOp op = new MoveOp(src, target, insertPos, true);
        Undo.insertEntry(md, op.perform());
    }
    
    /**
     * Immutable snapshot of one object's parent and index before the move; undoAction restores it
     * from these values.
     */
    private static class MoveRecord {
        public final IMerlinObj     moveObj;
        public final Composite<?>  oldParent;
        public final int oldPos;
        
        public MoveRecord(IMerlinObj moveObj, Composite<?> oldParent, int oldPos) {
            this.moveObj = moveObj;
            this.oldParent = oldParent;
            this.oldPos = oldPos;
        }
    }
    
    /**
     * An undo operation that is its own inverse: perform runs doAction or undoAction by d_ascend
     * and returns a copy with the flag flipped, so undo and redo keep alternating between the two.
     */
    private static class MoveOp implements UndoFramework.UndoOp {
        private final boolean                   d_ascend;     // true applies the move, false reverts it
        private final List<MoveRecord>          d_src;
        private final Composite<IMerlinObj> d_dest;
        private final int                   d_insertPos;
        
        public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend) {
            d_dest = (Composite<IMerlinObj>)dest;
            d_src = src;
            d_insertPos = insertPos;
            d_ascend = ascend;
        }
        
        @Override
        public UndoFramework.UndoOp   perform() {
            UndoFramework.UndoOp undo = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
            // Updates are paused while members are removed and inserted. The change events are
            // fired after resumeUpdates, so observers see only the finished tree.
            EvdatorApp.getApp().getData().pauseUpdates(false);
            if (d_ascend) {
                doAction();
            } else {
                undoAction();
            }
            EvdatorApp.getApp().getData().resumeUpdates();
            
            // The destination and every old parent get CHILDREN_CHANGED, and each moved object
            // gets PARENT_CHANGED; an old parent shared by several objects is notified once per
            // object.
            d_dest.changedEvt(EvdatorData.CHILDREN_CHANGED);
            for (MoveRecord mr : d_src) {
                mr.oldParent.changedEvt(EvdatorData.CHILDREN_CHANGED);
                mr.moveObj.changedEvt(EvdatorData.PARENT_CHANGED);
            }
            
            return undo;
        }
        
        public boolean  isMajor() { return true; }

        /**
         * Finds the last member, among the first d_insertPos members of the destination, that is
         * not itself being moved. Removal shifts positions, so that member is the stable anchor.
         * For example, with dest [A,X,B,C], moving X plus Y from elsewhere at insertPos 3, the
         * anchor is B. After removal dest is [A,B,C], insertIx becomes 2, and the result is
         * [A,B,X,Y,C].
         */
        public void doAction() {
            Set<IMerlinObj> toInsert = new LinkedIdentityHashSet();
            for (MoveRecord pair : d_src) {
                toInsert.add(pair.moveObj);
            }
            
            IMerlinObj insertAfter = null;
            Iterator<IMerlinObj> objit = d_dest.getMembers().iterator();
            for (int ix = 0; objit.hasNext() && ix < d_insertPos; ++ix) {
                IMerlinObj obj = objit.next();
                if (!toInsert.contains(obj)) {
                    insertAfter = obj;
                }
            }
            
            // Removal must come after the anchor is chosen and before insertIx is computed,
            // because moved objects already in the destination would otherwise skew the count.
            for (MoveRecord pair : d_src) {
                pair.oldParent.remove(pair.moveObj);
            }
            
            // With no anchor the objects go to the front; otherwise insertIx ends one past the
            // anchor's post-removal index.
            int insertIx = 0;
            if (insertAfter != null) {
                insertIx = 1;
                for (Object obj : d_dest.getMembers()) {
                    if (obj == insertAfter) {
                        break;
                    }
                    ++insertIx;
                }
            }

            d_dest.insert(toInsert, insertIx);
        }
        
        /**
         * Takes every moved object out of the destination, then groups the records by their
         * original parent.
         */
        public void undoAction() {
            Map<Composite, List<MoveRecord>> parentMap = new LinkedIdentityHashMap();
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
            
            // Positions are small indexes, so subtraction cannot overflow.
            Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>() {
                @Override
                public int compare(MoveRecord o1, MoveRecord o2) {
                    return o1.oldPos - o2.oldPos;
                }
            };
            
            for (Map.Entry<Composite, List<MoveRecord>> entry : parentMap.entrySet()) {
                List<MoveRecord> moveRecs = entry.getValue();
                // Sorting by old position hands each parent its objects and indexes in ascending
                // order, as parallel arrays.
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
    
    /**
     * Lets the user pick a target group, or name a new subgroup to create under it. getGroup,
     * isNewSubgroup and getNewSubgroupName are read by run after the dialog closes.
     */
    public static class GroupChooserDlg extends guiDialog {
        private static final long  serialVersionUID = 1L;
        

        private final guiComboBox<IMerlinObj>   d_groups;
        private final guiCheckBox               d_newSubgroupCB;
        private final guiTextField              d_newSubgroupTF;

        public GroupChooserDlg(JFrame owner, Collection<Composite<?>> nodes) {
            super(owner, Intl.intl("Change Group Node"), 9);
            Object topLevel = getTopLevel(nodes);
            d_groups = new guiComboBox(nodes);
            d_groups.setRenderer(new CompositeRenderer(topLevel));
            d_newSubgroupCB = new guiCheckBox(Intl.intl("New Subgroup:"));
            d_newSubgroupCB.setToolTipText(Intl.intl("Create a new subgroup under selected group."));
            d_newSubgroupTF = new guiTextField();
            d_newSubgroupTF.setEnabled(false);
            
            guiUtil.link(d_newSubgroupCB, d_newSubgroupTF);
            
            guiPanel p = getDialogPane();
            p.setLayout(new GridBagLayout());
            GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node") + ":"), 1, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_groups, 2, 1, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_newSubgroupCB, 1, 2, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_newSubgroupTF, 2, 2, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
            
            // The new-subgroup checkbox is enabled only when the selected group can hold groups.
            // When it is disabled it is also unchecked, so isNewSubgroup cannot report true for a
            // group that refuses subgroups.
            Runnable syncState = ()-> {
                Composite<IMerlinObj> parent = getGroup();
                boolean newGroupEnabled = (parent != null && parent.canAddGroup());
                d_newSubgroupCB.setEnabled(newGroupEnabled);
                if (!newGroupEnabled) {
                    d_newSubgroupCB.setSelected(false);
                }
            };
            
            d_groups.addItemListener(e-> {
                syncState.run();
            });
            
            // Runs once so the checkbox matches the initially selected group before any selection
            // event fires.
            syncState.run();
        }
        
        /**
         * Finds the shallowest candidates, the ones with the shortest paths, and returns their
         * common parent as the reference for label indentation. The path lengths are stored in
         * levels during the first pass, so the second pass reads them by the same iteration order
         * without recomputing the paths.
         */
        private Object getTopLevel(Collection<Composite<?>> nodes) {
            EvdatorData md = EvdatorApp.getApp().getData();
            int[] levels = new int[nodes.size()];
            int ix = 0;
            int fewestLevels = Integer.MAX_VALUE; // # levels of top-most group in the set
            for (Composite<?> node : nodes) {
                Object[] path = md.hierarchy.getPath(node);
                levels[ix++] = path.length;
                if (path.length < fewestLevels) {
                    fewestLevels = path.length;
                }
            }
    
            List<Composite<?>> topGroups = new ArrayList<>();
            ix = 0;
            for (Composite<?> node : nodes) {
                int level = levels[ix++];
                if (level == fewestLevels) {
                    topGroups.add(node);
                }
            }
            
            return md.hierarchy.getCommonParent(topGroups);
        }
        
        public Composite<IMerlinObj>    getGroup()              { return (Composite<IMerlinObj>)d_groups.getSelectedItem(); }
        public boolean                  isNewSubgroup()         { return d_newSubgroupCB.isSelected(); }
        public String                   getNewSubgroupName()    { return d_newSubgroupTF.getText(); }
        
        @Override
        public boolean   validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            
            // A checked new-subgroup box with an empty name keeps the dialog open, so run never
            // creates an unnamed group.
            if (isNewSubgroup() && getNewSubgroupName().isEmpty()) {
                showMessageBox(Intl.intl("Enter a subgroup name."));
                return false;
            }
            
            return true;
        }
        
        /**
         * Labels each group by its depth below the dialog's top level rather than by its full
         * path.
         */
        private class CompositeRenderer extends DefaultListCellRenderer {
            private static final long  serialVersionUID = 1L;

            private final Object d_topLevel;
            
            public CompositeRenderer(Object topLevel) {
                d_topLevel = topLevel;
            }

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                final EvdatorData md = EvdatorApp.getApp().getData();
                Composite<?> group = (Composite<?>)value;
                // Four spaces of indent per level below the first. For example, a path of length 3
                // below the top level gives eight spaces before the name.
                Object[] path = EvdatorApp.getApp().getData().hierarchy.getPath(group, d_topLevel, false); // don't include top-level group in label
                String name = "";
                for (int m = 0; m < path.length-1; ++m) {
                    name += "    ";
                }
                name += group.getName();
                guiUtil.decorateComboRenderer(md, d_groups, list, value, this, isSelected, cellHasFocus);
                // setText runs last, so the indented name is the text shown even after decoration.
                setText(name);
                return this;
            }
         }
    }
}
