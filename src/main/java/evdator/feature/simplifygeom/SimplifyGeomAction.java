/*
 * Lets the user simplify the meshes of imported geometry, either for the current selection or for
 * every imported geometry object in the scene, depending on a flag fixed at construction. Incoming
 * events switch the action on or off by recomputing the set of affected objects. Running it first
 * shows an options dialog and keeps the chosen parameters in a static field shared by both
 * instances. Then, under a write lock, it simplifies the geometry and shows the results. Only when
 * something changed does it write the new geometry back inside an undo session and select the
 * changed objects.
 */
package evdator.feature.simplifygeom;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.gui.dialogs.SimplifyGeometryDialog;
import thunderheadeng.gui.dialogs.SimplifyGeometryResultsDialog;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

/**
 * Simplifies the mesh of imported geometry.
 */
public class SimplifyGeomAction extends AMerlinOp implements IEventObserver {
    /**
     * Static, so the last accepted options carry over between runs and between the selection and
     * whole-scene instances; the library defaults are used until the dialog is first accepted.
     */
    private static SharedGeomSimplifier.Params d_opts = SharedGeomSimplifier.Params.getDefault();
    private final boolean d_context; // simplify selected objects?

    public SimplifyGeomAction(boolean context) {
        d_context = context;
        // Starts disabled and stays so until the first relevant event triggers updateEnabled.
        setEnabled(false);
    }

    @Override
    public void update(Events events) {
        EvdatorData vd = EvdatorApp.getAppData();
        // The selection instance reacts only to selection events and the whole-scene instance only
        // to ImportedGeom changes; any other event leaves the enabled state as it was.
        if (d_context && SelectionObserver.isSelectionEvent(events)) {
            updateEnabled(vd);
        } else if (!d_context && events.isAffected(ImportedGeom.class)) {
            updateEnabled(vd);
        }
    }

    private void updateEnabled(EvdatorData vd) {
        setEnabled(!getAffectedObjs(vd).isEmpty());
    }

    /**
     * Selection mode flattens the selection down to ImportedGeom objects; otherwise every
     * ImportedGeom found among the scene geometry's deep members is taken.
     */
    private Collection<IMerlinObj> getAffectedObjs(EvdatorData vd) {
        Predicate<IMerlinObj> isGeom = (obj) -> obj instanceof ImportedGeom;
        if (d_context) {
            return vd.selection.flatten(IMerlinObj.class, isGeom);
        } else {
            return theUtil.filter(vd.sceneGeom.getDeepMembers(), IMerlinObj.class, isGeom);
        }
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        SimplifyGeometryDialog dlg = new SimplifyGeometryDialog(app.getMainFrame(), d_opts);
        // Any result other than 1 is treated as a cancel, and d_opts keeps its previous value.
        if (dlg.doModal() != 1) {
            return;
        }
        d_opts = dlg.getParams();

        try (EvdatorData.WriteLock lock = vd.lockWrite()) {
            // The affected set is computed again under the write lock rather than reused from
            // updateEnabled, so it matches the data actually being changed.
            Collection<IMerlinObj> geomObjects = getAffectedObjs(vd);

            /* simplify the models */
            Collection<SharedGeomSimplifier.InputGeom> geomNodes = geomObjects.stream().map((obj) -> {
                if (obj instanceof ImportedGeom importedGeom) {
                    // Each geometry is passed with an identity transform, so it is simplified in
                    // its own coordinates, with the ImportedGeom as the key used to match the
                    // results.
                    return new SharedGeomSimplifier.InputGeom(importedGeom,
                            importedGeom.getGeom(),
                            importedGeom.getDisplayProps(),
                            IdentityXform.INSTANCE);
                } else {
                    return null;
                }
            }).filter(Objects::nonNull).toList();
            SharedGeomSimplifier.SimplifyGeometryResults results = SharedGeomSimplifier.simplifyAll(geomNodes, d_opts);
            // The results dialog is shown before the early return, so the user sees the outcome
            // even when no mesh changed.
            SimplifyGeometryResultsDialog.showSimplifyResults(app.getMainFrame(), results);
            if (!results.wasSimplified()) {
                return; // no changes were made
            }

            /* update data objects with the simplified geometry */
            try (UndoFramework.UndoSession undo = Undo.begin(vd, Intl.intl("Simplify Imported Geometry"))) {
                // Identity-based, so objects are compared by reference rather than equals.
                Set<IMerlinObj> toSelect = new IdentityHashSet<>();
                for (Map.Entry<SharedGeomSimplifier.InputGeom, SharedGeomSimplifier.OutputGeom> entry : results.simplifiedGeoms().entrySet()) {
                    Object obj = entry.getKey().obj();
                    if (obj instanceof ImportedGeom importedGeom) {
                        // The restore entry records the geometry and display props before
                        // setDisplayGeom replaces them, so undo brings both back together.
                        undo.insertUndoEntry_propRestore(importedGeom, List.of(ImportedGeom.PROP_GEOM, ImportedGeom.PROP_DISPLAY_PROPS));
                        importedGeom.setDisplayGeom(entry.getValue().node(), entry.getValue().props());
                        toSelect.add(importedGeom);
                    }
                }
                // The current selection is recorded for undo before it is replaced by the
                // simplified objects.
                Undo.insertUndoEntry_restoreSelection(vd);
                vd.selection.set(toSelect);
            }
        }
    }
}
