package evdator.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SetActiveFloor;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

public class MerlinSelectionLogic {
    
    /**
     * Handle selection for a single click, using the topmost hit object.
     * @param showMeta If true, the context menu is shown, and an already selected hit object keeps the selection unchanged.
     * @param addToSel
     * @param hitObjs 
     */
    public void handleSelectionSingle(EvdatorApp app, EvdatorData data, Component owner, Point ptScreen, boolean addToSel, boolean selectParent, boolean editObjs, boolean showMeta, Collection<?> hitObjs) {
        // first pass
        // it's rather simple. check if the top object is selected
        // and if so, then don't do work.
        try (EvdatorData.WriteLock lock = data.lockWrite()) {
            final Object selObj;
            if (hitObjs.isEmpty()) {
                // no hit objects, so we'll clear selection
                selObj = null;
            } else {
                // we grab the topmost object
                Object o = hitObjs.iterator().next();
                // if the filter rejects it, null
                selObj = getFilter(data).test(o) ? o : null;
            }
            // when showing the menu, only change selection if the object isn't already selected
            if (!showMeta || (showMeta && (selObj == null || !data.selection.isSelected(selObj)))) {
                // if we're modifying selection
                handleSelection(addToSel, selectParent, Arrays.asList(selObj));
            }
        }
        // the context menu is shown on the UI thread
        if (showMeta) {
            // Called after the write lock is released. The menu itself is posted through md.ui.
            showContextMenu(app, data, owner, ptScreen);
        }
    }
    /**
     * Handle selection for multiple objects.
     * @param app
     * @param data
     * @param owner
     * @param ptScreen
     * @param addToSel
     * @param selectParent
     * @param editObjs
     * @param showMeta
     * @param hitObjs 
     */
    public void handleSelectionMultiple(EvdatorApp app, EvdatorData data, Component owner, Point ptScreen, boolean addToSel, boolean selectParent, boolean editObjs, boolean showMeta, Collection<?> hitObjs) {
        // first pass
        // first, we remove any objects from the list we'd exclude. 
        // this filter accepts all unless selection is limited to the active floor
        hitObjs = theUtil.filter(hitObjs, getFilter(data));
        
        try (EvdatorData.WriteLock lock = data.lockWrite()) {
                // if we're modifying selection
                handleSelection(addToSel, selectParent, hitObjs);
        }
        // the context menu is shown on the UI thread
        if (showMeta) {
            showContextMenu(app, data, owner, ptScreen);
        }
    }
    private void showContextMenu(EvdatorApp app, EvdatorData md, Component owner, Point ptScreen) {
        JPopupMenu menu = app.getContextMenu();
        if (menu != null) {
            md.ui(() -> {
                // convertPointFromScreen modifies its argument in place, so a copy keeps the
                // caller's ptScreen unchanged.
                Point pt = new Point(ptScreen.x, ptScreen.y);
                SwingUtilities.convertPointFromScreen(pt, owner);
                menu.show(owner, pt.x, pt.y);
            });
        }
    }
    private void handleSelection(boolean addToSel, boolean selectParent, Collection<?> objs) {
        Undo.begin(Intl.intl("Select Objects"));
        EvdatorData data = EvdatorApp.getApp().getData();
        boolean modified = false;
        
        // we use the 'restore_selection' undo entry.
        Undo.insertUndoEntry_restoreSelection(data);
        if (!addToSel) {
            // Clearing counts as a change only if something was selected.
            if (!data.selection.isEmpty()) modified = true;
            // if we're not adding to the selection, clear it
            data.selection.clear();
        }
        
        if (objs != null) {
            Set<Object> hitObjs = new IdentityHashSet<>(objs);
            
            // objects to select / deselect
            Set<Object> objsToSelect = new LinkedIdentityHashSet<>();
            Set<Object> objsToDeselect = new LinkedIdentityHashSet<>();
            // for each obj in the hit objects ...
            for (Object target : objs) {
                // filter by null
                if (target == null) {
                    continue;
                }
                boolean select = true;
                // Moves up one level only. A missing parent keeps the hit object.
                if (selectParent) {
                    // see if we need to select/deselect the parent instead of the child.
                    Object parent = data.hierarchy.getParent(target);
                    if (parent != null) {
                        target = parent;
                    }
                }
                if (addToSel) {
                    // by this point, target is the TOP most object in a tree the user wanted to select

                    // so if we're not-modifying the parent,
                    // but deselecting, we need to remove any parents
                    // but also 'reselect' any children not in the hit-check stack.
                    Object[] pathFromRoot = data.hierarchy.getPath(target);
                    // trim the last path element
                    pathFromRoot = Arrays.copyOf(pathFromRoot, pathFromRoot.length-1);

                    // if we're deselecting this target, or its parents
                    boolean foundSelectedParent = false;
                    if (pathFromRoot != null && !selectParent) {
                        for (int j=0; j < pathFromRoot.length; j++) {
                            // Once a selected ancestor is found, every deeper ancestor is
                            // deselected too, and their children off the path are selected. For
                            // example, with A selected and path A > B > T, a ctrl-click on T
                            // leaves everything under A selected except T.
                            if (foundSelectedParent || data.selection.isSelected(pathFromRoot[j])) {
                                // deselect the parent
                                foundSelectedParent = true;
                                objsToSelect.remove(pathFromRoot[j]);
                                objsToDeselect.add(pathFromRoot[j]);
                                // now, we preserve the parent's other objects (excluding the target's parent)
                                for (Object member : data.hierarchy.getChildren(pathFromRoot[j])) {
                                    // if the (1) member is in the tree (parent -> target) AND
                                    // does not equal the next parent, or
                                    // (2) the member is the last object in the tree, and isn't a hit object.
                                    if (
                                            // if the member
                                            (j < pathFromRoot.length-1 && member != pathFromRoot[j+1])
                                                    || (j == pathFromRoot.length-1
                                                            && !hitObjs.contains(member))
                                    ) {
                                        objsToDeselect.remove(member);
                                        objsToSelect.add(member);
                                    }
                                }
                            }
                        }
                            // A selected ancestor means target was covered by that selection, so
                            // the click deselects target.
                            select = false;
                    }
                    if (!foundSelectedParent) {
                        // With no selected ancestor, the click toggles target's own state.
                        select = !data.selection.isSelected(target);
                    }
                }
                // and finally select or deselect the correct object.
                if (select) {
                    // Both sets are updated together so an object is never in both. The last
                    // decision for an object wins.
                    objsToDeselect.remove(target);
                    objsToSelect.add(target);
                } else {
                    objsToSelect.remove(target);
                    objsToDeselect.add(target);
                }
            }
            
            // modified can be true even when the selection already matched these sets.
            if (!objsToSelect.isEmpty() || !objsToDeselect.isEmpty()) {
                modified = true;
                data.selection.deselectAll(objsToDeselect);
                data.selection.selectAll(objsToSelect);
            }
        }
        
        Undo.end(data, modified);
    }
    
    private static Predicate<Object> getFilter(EvdatorData d_data) {
        Collection<Floor> floors = d_data.floors.getMembers(Floor.class);
        Optional<Floor> belowActive = SetActiveFloor.getFloorBelow(d_data, d_data.floors.getActive());
        // Limiting applies only when every floor's visibility is exactly the active floor plus the
        // one below it. Otherwise every object is accepted.
        boolean limitToActiveFloor = 
                // if we're showing the floor below
                d_data.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR)
                // and we're limiting selection to the active floor
                        && d_data.floorOptions.get(FloorOptions.LIMIT_SELECTION_TO_ACTIVE)
                        // and the visibility of the floors reflects it
                        && floors.stream().allMatch((Floor f) -> {
                            boolean shouldBeVisible = (f == d_data.floors.getActive() || (belowActive.isPresent() && belowActive.get() == f));
                            return shouldBeVisible == f.isVisible();
                        });
        
        if (!limitToActiveFloor) {
            return Filters.acceptAll();
        } else {
            // calculate filter based on floor
            Floor active = d_data.floors.getActive();
            ConvexHull ch = d_data.floors.getClippingRegion(active).hull();
            ModelView mv = EvdatorApp.getAppOpt().map(EvdatorApp::getModelView).orElse(null);
            // Without a clipping hull or a model view, only the floor hierarchy decides.
            if (ch.acceptsAll() || mv == null) {
                return (obj -> {
                    // not a descendent of the floor container, allowed
                    return !d_data.hierarchy.isDescendent(d_data.floors, obj)
                            // if it IS a descendent, then it must be a descendent of the active layer
                            || d_data.hierarchy.isDescendent(active, obj);
                });
            } else {
                GlobalDisplayMgr dispMgr = mv.getDisplayManager();
                return (obj -> {
                        if (d_data.hierarchy.isDescendent(d_data.floors, obj)) {
                            return d_data.hierarchy.isDescendent(active, obj);
                        } else if (dispMgr.isClippedByFloor(obj)) {
                            // is it in the hull of the current floor?
                            AABox bounds = d_data.geomLocation.getBounds(obj);
                            // Objects clipped by a floor must have bounds inside the active
                            // floor's hull. Objects without bounds are accepted.
                            return bounds != null
                                    ? ch.test(bounds).positive
                                    // no bounds, allowed
                                    : true;
                        } else {
                            Floor linkedLevel = dispMgr.getFloorLinkedToVisibility(obj);
                            // if visibility is linked to a floor, it must be the active one
                            return linkedLevel != null
                                    ? linkedLevel == active
                                    // otherwise, allowed
                                    : true;
                        }
                });
            }
        }
    }
    
}
