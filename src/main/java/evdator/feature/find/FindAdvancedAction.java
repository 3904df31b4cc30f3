/*
 * Opens the modeless advanced search dialog, either over all objects or limited to the current
 * selection, and gives it an AppCallback bound to the model. The dialog calls back to lock the
 * model for reading, list entry-point children, flatten composites, test visibility against
 * visible floor hulls, and read property values and editors. It also uses the callback to choose
 * which object types can be searched. Selection changes that the dialog requests run as ops that
 * take the write lock and record an undo entry restoring the previous selection.
 */
package evdator.feature.find;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.dialogs.FindAdvancedDialog;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropValue;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.gui.EvdatorObjsList;

class FindAdvancedAction extends AMerlinOp {
    /**
     * When true, the search is limited to the selection captured at the moment the action runs.
     */
    private final boolean d_inSelection;

    public FindAdvancedAction(boolean inSelection) {

        d_inSelection = inSelection;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        if (d_inSelection) {
            // The flattened selection is copied into a new identity set, so distinct but equal
            // objects stay separate and later selection changes do not alter the search scope.
            Set<IMerlinObj> objs = new IdentityHashSet<>(vd.selection.flatten(IMerlinObj.class));

            FindAdvancedDialog dlg = new FindAdvancedDialog(
                    app.getMainFrame(),
                    Intl.intl("Advanced Search in Selection"),
                    new AppCallback(vd),
                    objs
            );

            // Modeless, so run returns while the dialog stays open and the callback keeps living
            // past this call.
            dlg.doModeless();
        } else {
            // Passes null instead of an object set; this is the branch that searches everything.
            FindAdvancedDialog dlg = new FindAdvancedDialog(
                    app.getMainFrame(),
                    Intl.intl("Advanced Search"),
                    new AppCallback(vd),
                    null
            );

            dlg.doModeless();
        }
    }

    /**
     * Adapter that answers the dialog's queries from one EvdatorData, reading d_vd at call time
     * rather than caching any results.
     */
    static class AppCallback implements FindAdvancedDialog.IAppCallback<EvdatorData, IMerlinObj> {
        private final EvdatorData d_vd;

        AppCallback(EvdatorData data) {
            d_vd = data;
        }

        @Override
        public EvdatorData getDomain() {
            return d_vd;
        }

        /**
         * Takes the read lock immediately and returns a handle whose close releases it; nothing
         * here closes it, so the dialog must.
         */
        public FindAdvancedDialog.IReadLock getReadLock() {
            EvdatorData.ReadLock lock = d_vd.lockRead();
            return () -> lock.close();
        }

        /**
         * Returns a consumer that, for each object it receives, queues an op that selects only
         * that object under its own undo step named undoMsg.
         */
        public Consumer<IMerlinObj> selectNext(String undoMsg) {
            return obj -> {
                MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                    // The restore entry is inserted before selection.set, so undo captures the old
                    // selection; all of it happens inside the write lock.
                    try (EvdatorData.WriteLock lock = d_vd.lockWrite()) {
                        Undo.begin(undoMsg);
                        Undo.insertUndoEntry_restoreSelection(d_vd);
                        d_vd.selection.set(obj);
                        Undo.end(d_vd);
                    }
                });

                // The op runs against whatever frame is active at that moment, not necessarily the
                // dialog's owner.
                UIHook.run(EvdatorApp.getApp().getActiveFrame(), "FindAdvancedAction.AppCallback.selectNext()", op, 0);
            };
        }
        
        public Collection<?> getEntryPointChildren() {
            return EntryPointFactory.get(d_vd).tvEntryPoint.getChildren(d_vd, d_vd);
        }

        /**
         * Non-composites give an empty immutable list, so callers can iterate without a null
         * check.
         */
        public Collection<IMerlinObj> getFlatDescendentsIfComposite(Object obj) {
            if (obj instanceof Composite<?> composite) {
                return composite.flatten();
            } else {
                return List.of();
            }
        }

        public ConvexHull[] getVisibleFloorHulls() {
            return Visibility.getVisibleFloorHulls(d_vd);
        }

        @Override
        public boolean isVisible(IMerlinObj obj, ConvexHull[] visibleFloorHulls) {
            return Visibility.isVisible(d_vd, obj, visibleFloorHulls);
        }
        
        public Class<IMerlinObj> getObjType() {
            return IMerlinObj.class;
        }

        @Override
        public PropValue<?> getPropValWithDetails(IMerlinObj obj, IDisplayProp<?> prop) {
            return obj.getWithDetails(prop.asProp());
        }

        public AObjsList<IMerlinObj> makeObjsList(String desc, boolean linkSelection, boolean autoSort, Collection<? extends IMerlinObj> objs) {
            return new EvdatorObjsList(d_vd, desc, linkSelection, autoSort, objs);
        }

        /**
         * Same lock and undo sequence as selectNext, but the whole result list replaces the
         * selection in one undo step.
         */
        public void selectAllSearchResults(List<IMerlinObj> objs, String undoMsg) {
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                try (EvdatorData.WriteLock lock = d_vd.lockWrite()) {
                    Undo.begin(undoMsg);
                    Undo.insertUndoEntry_restoreSelection(d_vd);
                    d_vd.selection.set(objs);
                    Undo.end(d_vd);
                }
            });
    
            UIHook.run(EvdatorApp.getApp().getActiveFrame(), "FindAdvancedAction.AppCallback.selectAllSearchResults()", op, 0);
        }
        
        /**
         * Resolves the entry point for the type, then asks its property defs for the comparison
         * editor of this prop and builds it against the given panel and model.
         */
        public IPropComparisonEd<?,?> getPropertyEditor(Class<?> type, IDisplayProp<?> prop, guiPanel d_propertiesPanel) {
            return EntryPointFactory.get(type).getPropertyDefs(d_vd)
            .getAttrComparisonEditor(prop.asProp())
            .get(d_propertiesPanel, d_vd);
        }

        /**
         * A type is listed only when its entry point reports it as a search type, has property
         * defs, and has at least one prop with a comparison editor. Types keep the order returned
         * by getAll.
         */
        public ArrayList<Class<?>> getUnsortedObjTypes() {
            ArrayList<Class<?>> objTypes = new ArrayList<>();
            for(EntryPoint<?> ep : EntryPointFactory.getAll()) {
                PropertyDefs<?> defs = ep.getPropertyDefs(d_vd);
    
                if(ep.isSearchType(d_vd) && 
                    defs != null &&
                    defs.props().stream().anyMatch(prop -> defs.getAttrComparisonEditor(prop) != null)) {
    
                    objTypes.add(ep.clazz);
                }
            }
    
            return objTypes;
        }
        
        public PropertyDefsFramework<?,?> getProps(Class<?> type) {
            return EntryPointFactory.get(type).getPropertyDefs(d_vd);
        }

        public String getCategoryName(Class type) {
            return EntryPointFactory.get(type).getCategoryName(d_vd, null);
        }
    };
}
