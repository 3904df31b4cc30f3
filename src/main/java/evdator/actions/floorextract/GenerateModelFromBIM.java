/*
 * Turns imported spaces into zones. Both enabling and running use spaces(), which reads either the
 * whole scene or the current selection, depending on the flag fixed at construction. Each space's
 * faces are triangulated and projected onto the X-Y plane, and the triangles are unioned into one
 * footprint area. FloorExtractor3D turns that area into horizontal polygons at the space's lowest
 * Z and then into rooms of the space's height. All rooms are added in one write-locked undo step,
 * or a message is shown when none result.
 */
package evdator.actions.floorextract;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolygonGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.FloorExtractor3D;
import evdator.builders.NewCompUtil;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

/**
 * Makes a zone for each imported space (objects of type {@link ImportType#ROOM}): its floor is the
 * space's footprint at the space's lowest point, its height the space's height, its name the
 * space's. The global form works on all imported geometry, the other on the selection.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(true), Intl.intl("Generate Model,-,Make zones from all imported spaces"));
	public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(false), Intl.intl("Generate Model from Selection,-,Make zones from the selected imported spaces"));

	/**
	 * Fixed per instance: true scans the whole scene, false only the selection; each of the two UI
	 * hooks holds its own instance.
	 */
	private final boolean d_global;

	private GenerateModelFromBIM(boolean global) {
		d_global = global;
		// Registering for selection changes on imported geometry makes update() run, so the
		// enabled state follows the selection.
		SelectionObserver.add(this, ImportedGeom.class);
	}

	private Collection<ImportedGeom> spaces(EvdatorData md) {
		// List.of wraps the scene root so it passes through the same flatten call as a selection;
		// the predicate then keeps only spaces of type ROOM.
		Collection<?> scope = d_global ? List.of(md.sceneGeom) : md.selection.getSelected(IMerlinObj.class);
		return MerlinUtil.flatten(scope, ImportedGeom.class, ig -> ig.isA(ImportType.ROOM));
	}

	@Override
	public boolean isEnabled() {
		EvdatorApp app = EvdatorApp.getApp();
		// With no app there is no data to scan, so the action is disabled; otherwise it needs at
		// least one space in scope.
		return app != null && !spaces(app.getData()).isEmpty();
	}

	@Override
	public void update(Events events) {
		setEnabled(isEnabled());
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		double err = MerlinPrefs.get(MerlinPrefs.DISPLAY_FACE_ERROR);
		List<ISchematicComp> rooms = new ArrayList<>();
		for (ImportedGeom space : spaces(md)) {
			AABox b = space.getBounds();
			// Skipped because the zone's height comes from the bounds; a zero-height box would
			// give a zone with no height.
			if (!b.isValid() || b.getHeight() <= 0)
				continue;
			Area footprint = new Area();
			// Each face is triangulated to the display face error preference, and its triangles
			// are projected by dropping Z. Faces that overlap in plan, such as a floor and a
			// ceiling, therefore add the same outline only once to the union.
			for (IFace face : GeomUtil.explode(space.getGeom().flatten().getLocalGeom(), IFace.class)) {
				Mesh m = face.triangulate(err, true).v1;
				// Indices come in triples; the i + 2 bound stops before an incomplete trailing
				// triple instead of reading past the array.
				for (int i = 0; i + 2 < m.indices.length; i += 3) {
					Point3d p0 = m.vertices[m.indices[i]], p1 = m.vertices[m.indices[i + 1]], p2 = m.vertices[m.indices[i + 2]];
					Path2D.Double tri = new Path2D.Double();
					tri.moveTo(p0.x, p0.y);
					tri.lineTo(p1.x, p1.y);
					tri.lineTo(p2.x, p2.y);
					tri.closePath();
					footprint.add(new Area(tri));
				}
			}
			// Uses the full Z extent of the bounds: a space from Z 0 to 3 gives a zone 3 units
			// high whose floor sits at Z 0.
			UnitDouble height = new UnitDouble(b.getHeight(), Geometry.LENGTH_UNIT);
			// A footprint made of separate pieces yields one polygon per piece, so one space can
			// produce several zones with the same name.
			for (PolygonGeom floor : FloorExtractor3D.toFaces(footprint, b.getMinZ()))
				rooms.add(FloorExtractor3D.newRoom(space.getName(), floor, height));
		}
		// When no room results, nothing is locked or recorded for undo.
		if (rooms.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no imported spaces with a footprint to make zones from."),
				Intl.intl("Generate Model"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Locking across begin and end makes the undo entry and the added rooms one change.
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Generate Model"));
			NewCompUtil.addSchematicComps(md, true, rooms);
			Undo.end(md);
		}
	}
}
