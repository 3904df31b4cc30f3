/*
 * Adds edges across narrow gaps in the boundaries of selected schematic rooms. Rooms whose
 * geometry changed are passed to SeparateGeom.separate, and pieces of split rooms can then be
 * deleted if they are too small. run asks for the settings in a modal dialog and keeps them in
 * instance fields for the next use. It computes the new models in a long read task, then applies
 * them under a write lock as one undo step. closeGaps clones the model only when it adds an edge,
 * so an unchanged room keeps its original Model instance; run relies on this to detect which rooms
 * changed.
 */
package evdator.actions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.geomops.SeparateGeom;
import evdator.data.GeomComposite;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicModelGeom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.ModelConstrictor;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.SIUS;

public class CloseGapsAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
		new CloseGapsAction(),
		Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));
	
	/**
	 * Default gap tolerance. UI_HOOK holds a single instance, so values entered in the dialog
	 * carry over to later runs.
	 */
	private UnitDouble d_gapTol = new UnitDouble(6.0, NonSI.INCH);
	/**
	 * Null means small split-off rooms are kept. Otherwise the default is the tolerance squared: 6
	 * in × 6 in gives 36 square inches.
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
	
	public CloseGapsAction() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	/**
	 * Only rooms returned by getDeepSelected that allow modifications are processed; other rooms
	 * are skipped without any message.
	 */
	protected Set<SchematicRoom> getValidRooms(EvdatorData md) {
		return theUtil.filter(
			md.selection.getDeepSelected(SchematicRoom.class),
			new Predicate<SchematicRoom>() {
				@Override public boolean test(SchematicRoom o) {
					return o.getModificationsAllowed();
				}
			});
	}
	
	@Override public void update(Events events) {
		setEnabled(
			EvdatorApp.getApp().getData().selection.isExclusive(SchematicRoom.class, FloorComposite.class, GeomComposite.class));
	}
	
	@Override public void run(EvdatorApp app, EvdatorData md) {
		MerlinUDF tolFld = new MerlinUDF(4);
		tolFld.setValueRange(UnitDoubleVR.above(0.0, SI.METER, false));
		tolFld.setValue(d_gapTol);
		
		// The checkbox starts checked exactly when a minimum area was in force on the previous
		// run.
		guiCheckBox keepLargeRoomsCB = new guiCheckBox(Intl.intl("Delete small, split-off rooms"), d_minRoomArea != null);
		
		MerlinUDF minRoomAreaFld = new MerlinUDF(2);
		minRoomAreaFld.setValueRange(UnitDoubleVR.above(0.0, SIUS.unit(2), false));
		// While deletion is off the stored area is null, so the field falls back to the tolerance
		// squared as its default.
		minRoomAreaFld.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		LinkStatus.link(keepLargeRoomsCB, minRoomAreaFld);
		
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Close gaps smaller than:"), tolFld);
		gb.addRow(keepLargeRoomsCB, 0);
		gb.addIdentRow(Intl.intl("Minimum room area:"), minRoomAreaFld);
		gb.finalizeRows();
		
		// Any result other than 1 aborts, and both stored settings stay as they were.
		if ( dlg.doModal() != 1 )
			return;
		
		d_gapTol = (UnitDouble) tolFld.getValue();
		// Unchecking the box stores null, which skips the whole small-room deletion pass below.
		d_minRoomArea = keepLargeRoomsCB.isSelected() ? (UnitDouble) minRoomAreaFld.getValue() : null;
		
		final TaskProgress progress = new TaskProgress();
		// Only the new models are computed here, under the read task; nothing in the data is
		// changed until the write lock is taken below.
		Optional<Nullable<Map<SchematicRoom,Model>>> optNewRoomGeom = execLongReadTaskNoThrow(
			app, md, Intl.intl("Closing Gaps"), progress,
			() -> {
				Map<SchematicRoom,Model> result = new LinkedIdentityHashMap<>();
				
				for ( SchematicRoom room : getValidRooms(md) ) {
					progress.check();
					Model model = room.getModel();
					Model newModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
					// Identity comparison: closeGaps returns the same instance when no edge was
					// added, so unchanged rooms never enter the result and are not touched.
					if ( newModel != model )
						result.put(room, newModel);
				}
				
				progress.check();
				return result;
			});
		
		// An empty Optional means the task produced no result, so nothing is applied and no undo
		// step is opened.
		if ( optNewRoomGeom.isEmpty() )
			return;
		
		Map<SchematicRoom,Model> newRoomGeom = optNewRoomGeom.get().val;
		
		try ( EvdatorData.WriteLock lock = md.lockWrite() ) {
			Undo.begin(Intl.intl("Close Gaps"));
			
			for ( Map.Entry<SchematicRoom,Model> entry : newRoomGeom.entrySet() ) {
				SchematicRoom room = entry.getKey();
				Model newModel = entry.getValue();
				
				// The restore entry is recorded before the geometry is replaced, so undo brings
				// back the old model.
				Undo.insertUndoEntry_restore(md, room);
				room.setGeom(new SchematicModelGeom(newModel));
			}
			
			Set<SchematicRoom> toClean = new LinkedIdentityHashSet<>();
			// Rooms reported by separate's callback are collected here and cleaned up at the end,
			// after any deletions.
			Map<SchematicRoom,List<SchematicRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
			
			if ( d_minRoomArea != null ) {
				Set<SchematicRoom> toDelete = new LinkedIdentityHashSet<>();
				
				for ( Map.Entry<SchematicRoom,List<SchematicRoom>> entry : splitRooms.entrySet() ) {
					// Only rooms that came back as more than one piece are considered, so a small
					// room that was not split is never deleted here.
					if ( entry.getValue().size() > 1 ) {
						for ( SchematicRoom room : entry.getValue() ) {
							UnitDouble area = room.getArea();
							// The comparison is inclusive: with a 36 square inch minimum, a piece
							// of exactly 36 square inches is deleted.
							if ( area.compareTo(d_minRoomArea) <= 0 ) {
								toDelete.add(room);
							}
						}
					}
				}
				
				if ( !toDelete.isEmpty() ) {
					// Deleted rooms are dropped from the cleanup set so cleanup never receives a
					// room that was just removed.
					toClean.removeAll(toDelete);
					Delete.headlessDelete(md, toDelete, true);
				}
			}
			
			SchematicRoom.cleanup(md, toClean);
			
			Undo.end(md);
		}
	}
	
	/**
	 * Converts a2 into a1's unit before multiplying, and gives the product a1's unit squared. For
	 * example, 6 in and 0.5 ft give 6 × 6 = 36 in².
	 */
	private static UnitDouble mulArea(UnitDouble a1, UnitDouble a2) {
		double d1 = a1.getValueNoUnit();
		double d2 = a2.getValue(a1.getUnit());
		double result = d1 * d2;
		return new UnitDouble(result, a1.getUnit().multiply(a1.getUnit()));
	}
	
	/**
	 * Edges in group 1 are treated as boundary and every other edge as internal. Any edge may be
	 * split, and only boundary edges are split targets.
	 */
	public static Model closeGaps(Model model, double gapSize) {
		return closeGaps(model, gapSize, new ModelConstrictor.IEdgeClassifier() {
			@Override public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }
			@Override public boolean isInternal(Edge edge) { return ! edge.partOfGroup(1); }
			@Override public boolean canSplit(Edge edge) { return true; }
			@Override public boolean isSplitTarget(Edge edge) { return isBoundary(edge); }
		});
	}
	
	/**
	 * A gapSize of zero or less returns the input unchanged. Each constriction is a polyline: each
	 * consecutive point pair becomes a segment added to group 1, so the default classifier then
	 * treats it as boundary. The model is cloned on the first addition only. Any Throwable is
	 * printed and rethrown wrapped in a RuntimeException.
	 */
	public static Model closeGaps(Model model, double gapSize, ModelConstrictor.IEdgeClassifier ecfr) {
		if ( gapSize <= 0 )
			return model;
		
		Model result = model;
		
		try {
			List<List<Point3d>> constEdges = ModelConstrictor.findConstrictionEdges(model, ecfr, gapSize);
			
			for ( List<Point3d> constEdge : constEdges ) {
				for ( int m=0; m<constEdge.size()-1; m++ ) {
					Point3d p1 = constEdge.get(m);
					Point3d p2 = constEdge.get(m + 1);
					if ( result == model )
						result = model.clone();
					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
			
			return result;
		} catch ( Throwable t ) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}
}
