/*
 * Works through the room and zone tools as a user would. Rooms are drawn from the tool panels and
 * with mouse events in the plan view, areas are subtracted, and name, temperature and volume are
 * edited in the ribbon or dialogs. The context-menu commands that merge, separate, clean up, split
 * and select zones are covered as well. Each test starts from TestApp.newModel and checks the
 * results through rooms and area. The mouse helper turns model coordinates into screen pixels
 * through the main view, so clicks land on model points at any zoom.
 */
package evdator.feature.zone;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

import evdator.JobKit;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.ITool;
import evdator.gui.MerlinUDF;
import evdator.gui.value.ScheduleField;
import evdator.mv.ModelView;

/** Rooms and zones as a user makes and edits them. */
class RoomJobsTest
	{
	/**
	 * This runs after every test so that a tool left active cannot receive the next test's input.
	 */
	@AfterEach
	void noTool()
		{
		JobKit.noTool();
		}

	@Test
	void rectangularRoomFromThePanel()
		{
		EvdatorData md = TestApp.newModel();
		// A 4 × 3 rectangle gives 12 m².
		rect ("New Room", 0, 0, 4, 3);
		List<SchematicRoom> rooms = rooms (md);
		assertEquals (1, rooms.size());
		SchematicRoom room = rooms.get (0);
		assertEquals (12, area (room), 1e-9);
		// 12 m² × 36 m³ means a level height of 3 m.
		assertEquals (36, room.getVolume().getValue (SI.METER.pow (3)), 1e-9, "height of the active level");
		assertTrue (md.hierarchy.isDescendent (md.floors.getActive(), room) && md.selection.isSelected (room));
		// The x range runs from 10 to 10, giving zero width.
		rect ("New Room", 10, 0, 10, 3);
		assertEquals (1, rooms (md).size(), "a rectangle without width makes no room");
		}
	
	@Test
	void polygonalRoomPointByPoint()
		{
		EvdatorData md = TestApp.newModel();
		ITool<?> tool = useTool ("New Polygon Room");
		List<guiUnitDoubleField> flds = all (tool.getPanel(), guiUnitDoubleField.class);
		// The last two number fields of the panel are the x and y of the next point.
		guiUnitDoubleField x = flds.get (flds.size() - 2), y = flds.get (flds.size() - 1);
		double[][] pts = { { 0, 0 }, { 6, 0 }, { 6, 2 }, { 2, 2 }, { 2, 5 }, { 0, 5 } };
		// With no points added, the polygon cannot be closed yet.
		assertTrue (!button (tool.getPanel(), "Close Polygon").isEnabled());
		for (double[] p : pts)
			{
			type (x, p[0]);
			type (y, p[1]);
			press (tool.getPanel(), "Add Point");
			}
		press (tool.getPanel(), "Close Polygon");
		assertEquals (1, rooms (md).size());
		// The L shape splits into 6 × 2 = 12 and 2 × 3 = 6.
		assertEquals (12 + 6, area (rooms (md).get (0)), 1e-9, "L-shaped room");
		assertTrue (!button (tool.getPanel(), "Close Polygon").isEnabled(), "drawing starts over");
		}

	@Test
	void subtractingCutsTheAreaOutOfRooms()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		// This room spans x 2 to 6 and overlaps the first room's x 2 to 4, so the older room keeps
		// 2 × 3 = 6 and the new one has 4 × 3 = 12.
		rect ("New Room", 2, 0, 6, 3);
		assertEquals (List.of (6.0, 12.0), rooms (md).stream().map (JobKit::area).sorted().toList(), "the new room cuts its area from the older one");
		// Cutting x 0 to 1 from the 6 m² room (x 0 to 2) leaves 1 × 3 = 3.
		rect ("Subtract Rectangle", 0, 0, 1, 3);
		assertEquals (List.of (3.0, 12.0), rooms (md).stream().map (JobKit::area).sorted().toList());
		// The rectangle -1..3 × -1..4 swallows what is left of the older room and trims the newer
		// one to x 3 to 6, which is 3 × 3 = 9.
		rect ("Subtract Rectangle", -1, -1, 3, 4);
		assertEquals (List.of (9.0), rooms (md).stream().map (JobKit::area).toList(), "a room with nothing left is deleted");
		// One major undo takes back only the last subtraction, which leaves two rooms.
		run (evdator.actions.Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (2, rooms (md).size(), "undo brings it back");
		}

	/** The tools draw with the mouse too: in the plan view, a click and a second click make a rectangle; clicks and a double click a polygon. */
	@Test
	void drawingWithTheMouse()
		{
		EvdatorData md = TestApp.newModel();
		ModelView mv = TestApp.get().getModelView();
		TestApp.onEdt (() ->
			{
			// A fixed size and the TOP view keep worldToScreen stable, so model x and y map to
			// fixed pixels.
			mv.getRenderComp().setSize (800, 600);
			mv.setView (ModelView.TOP);
			});
		useTool ("New Room");
		// Clicks at (0, 0) and (5, 2) give a 5 × 2 = 10 m² rectangle.
		mouse (mv, 0, 0, 1);
		mouse (mv, 5, 2, 1);
		assertEquals (1, rooms (md).size());
		assertEquals (10, area (rooms (md).get (0)), 0.1, "to the pixel");
		useTool ("New Polygon Room");
		mouse (mv, 0, 3, 1);
		mouse (mv, 4, 3, 1);
		mouse (mv, 4, 6, 1);
		// A click count of 2 at the third corner ends the polygon; the triangle is half of 4 × 3,
		// which is 6.
		mouse (mv, 4, 6, 2);
		List<Double> areas = rooms (md).stream().map (JobKit::area).sorted().toList();
		assertEquals (2, areas.size());
		assertEquals (6, areas.get (0), 0.1, "triangle (0, 3) (4, 3) (4, 6)");
		// the hand moves a pixel between the two clicks of the double click
		double px = TestApp.onEdt (() -> 1 / (mv.getMainView().worldToScreen (new javax.vecmath.Point3d (1, 0, 0)).x - mv.getMainView().worldToScreen (new javax.vecmath.Point3d (0, 0, 0)).x));
		mouse (mv, 6, 3, 1);
		mouse (mv, 9, 3, 1);
		mouse (mv, 9, 6, 1);
		mouse (mv, 9 + px, 6, 2);
		// The triangle (6, 3) (9, 3) (9, 6) has area 3 × 3 / 2 = 4.5.
		SchematicRoom triangle = rooms (md).stream().filter (r -> Math.abs (area (r) - 4.5) < 0.1).findFirst().orElseThrow();
		assertEquals (3, triangle.getModel().getVerts().size(), "the double click adds no corner");
		}

	/** A left click (clicks: its count) at the model point (x, y) on the active level. */
	private static void mouse (ModelView mv, double x, double y, int clicks)
		{
		// A press with BUTTON1_DOWN_MASK and then a release without it are sent at the rounded
		// pixel; the click count lets a tool tell a double click apart.
		TestApp.onEdt (() ->
			{
			javax.vecmath.Point3d s = mv.getMainView().worldToScreen (new javax.vecmath.Point3d (x, y, 0));
			java.awt.Component c = mv.getRenderComp();
			for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
				c.dispatchEvent (new java.awt.event.MouseEvent (c, id, 0, id == java.awt.event.MouseEvent.MOUSE_PRESSED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
					(int) Math.round (s.x), (int) Math.round (s.y), clicks, false, java.awt.event.MouseEvent.BUTTON1));
			});
		}
	
	@Test
	void zoneRibbonNameTemperatureAndTotals() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		rect ("New Room", 4, 0, 6, 3);
		SchematicRoom room = rooms (md).get (0);
		TestApp.onEdt (() -> TestApp.get().getModelView().getTools().setCurrentTool (null));
		select (md, rooms (md).toArray());
		java.awt.Container ribbon = TestApp.get().getModelView().getMainPanel();
		// The expected total is 4 × 3 × 3 = 36 plus 2 × 3 × 3 = 18, so 54 m³; await polls until
		// the ribbon shows that field.
		MerlinUDF volume = await (() -> all (ribbon, MerlinUDF.class).stream().filter (f -> f.getText().endsWith ("m³") && f.getText().startsWith ("54")).findFirst());
		assertEquals (54, volume.getValue().getValue (SI.METER.pow (3)), 1e-9, "total volume of the selection");
		select (md, room);
		// The name field is found by its text matching the room's current name.
		guiTextField name = await (() -> all (ribbon, guiTextField.class).stream().filter (f -> f.getText().equals (room.getName())).findFirst());
		leave (name, "Office");
		assertEquals ("Office", room.getName());
		// After Temperature: is pressed, the room's temperature is defined locally.
		press (ribbon, "Temperature:");
		flush();
		assertTrue (room.getTempDefinedLocally());
		// This is the number field inside the room's schedule field.
		guiUnitDoubleField temp = find (find (ribbon, ScheduleField.class), guiUnitDoubleField.class);
		TestApp.onEdt (() ->
			{
			temp.setText ("30");
			temp.postActionEvent(); // Enter
			});
		flush();
		assertEquals (30, room.get (SchematicRoom.TEMPERATURE_SCHEDULE).getInitialValue().getValue (SI.CELSIUS), 1e-9, "the typed temperature sticks");
		assertTrue (temp.getText().startsWith ("30"), temp.getText());
		}

	@Test
	void setVolume()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		SchematicRoom room = rooms (md).get (0);
		answer ("Set Volume", d ->
			{
			// doClick (0) presses the button with no hold time before the volume is set to 50 m³.
			button (d, "Use custom volume").doClick (0);
			all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (50, SI.METER.pow (3)));
			}, "OK");
		context ("Set Volume...");
		assertTrue (room.getUseManualVolume());
		assertEquals (50, room.getManualVolume().getValue (SI.METER.pow (3)), 1e-9);
		}

	@Test
	void mergeSeparateAndCleanUpZones()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		rect ("New Room", 4, 0, 8, 3);
		// The far room is 2 × 2 = 4 and touches neither of the others.
		rect ("New Room", 20, 0, 22, 2);
		select (md, rooms (md).toArray());
		answer ("Merge Zones", d -> {}, "OK");
		context ("Merge Zones");
		// The two touching rooms of 12 each merge into 24.
		assertEquals (List.of (4.0, 24.0), rooms (md).stream().map (JobKit::area).sorted().toList(), "touching zones join, the far one stays");
		// Cutting x 3 to 5 removes 2 × 3 = 6 from the merged 24, which leaves 18 in two 3 × 3
		// pieces.
		rect ("Subtract Rectangle", 3, -1, 5, 4);
		SchematicRoom split = rooms (md).stream().filter (r -> area (r) == 18).findFirst().orElseThrow();
		select (md, split);
		context ("Separate Zones");
		assertEquals (List.of (4.0, 9.0, 9.0), rooms (md).stream().map (JobKit::area).sorted().toList());
		// a zone as an older model may hold it: a corner in the middle of a side
		thunderheadeng.geometry.nmt.Model model = new thunderheadeng.geometry.nmt.Model();
		// The point (32, 0) lies in the middle of the bottom side, making 5 corners; clean up
		// drops it, leaving a 4 × 2 rectangle of 8 m².
		double[][] pts = { { 30, 0 }, { 32, 0 }, { 34, 0 }, { 34, 2 }, { 30, 2 } };
		List<thunderheadeng.geometry.LineSeg3D> sides = new java.util.ArrayList<>();
		for (int i = 0; i < pts.length; i++)
			sides.add (new thunderheadeng.geometry.LineSeg3D (new javax.vecmath.Point3d (pts[i][0], pts[i][1], 0),
				new javax.vecmath.Point3d (pts[(i + 1) % pts.length][0], pts[(i + 1) % pts.length][1], 0)));
		evdator.geom.GeomUtil.addFaceToModel (model, 0, new thunderheadeng.geometry.Plane3d (0, 0, 1, 0), sides);
		model.getEdges().forEach (e -> e.groups = new int[] { 1 });
		SchematicRoom old = new SchematicRoom ("Old", model, 0);
		TestApp.onEdt (() ->
			{
			// The room is added on the EDT while holding the model's write lock.
			try (EvdatorData.WriteLock lock = md.lockWrite())
				{
				evdator.builders.NewCompUtil.addSchematicComp (md, true, old);
				}
			});
		assertEquals (5, old.getModel().getVerts().size());
		context ("Clean Up Zones");
		assertEquals (4, old.getModel().getVerts().size());
		assertEquals (8, area (old), 1e-9);
		}

	@Test
	void closeGapsSplitsAtNarrowPassages()
		{
		EvdatorData md = TestApp.newModel();
		ITool<?> tool = useTool ("New Polygon Room");
		List<guiUnitDoubleField> flds = all (tool.getPanel(), guiUnitDoubleField.class);
		// Two 4 × 4 halves are joined by a passage 2 m long and 0.1 m wide (y 1.95 to 2.05), which
		// has an area of 0.2 m².
		double[][] pts = { { 0, 0 }, { 4, 0 }, { 4, 1.95 }, { 6, 1.95 }, { 6, 0 }, { 10, 0 }, { 10, 4 }, { 6, 4 }, { 6, 2.05 }, { 4, 2.05 }, { 4, 4 }, { 0, 4 } };
		for (double[] p : pts)
			{
			type (flds.get (flds.size() - 2), p[0]);
			type (flds.get (flds.size() - 1), p[1]);
			press (tool.getPanel(), "Add Point");
			}
		press (tool.getPanel(), "Close Polygon");
		answer ("Close Gaps", d ->
			{
			List<MerlinUDF> f = all (d, MerlinUDF.class);
			f.get (0).setValue (new UnitDouble (0.2, SI.METER));
			f.get (1).setValue (new UnitDouble (0.5, SI.METER.pow (2)));
			}, "OK");
		context ("Close Gaps...");
		// Rounding to six decimals absorbs floating-point error; each half is 4 × 4 = 16.
		assertEquals (List.of (16.0, 16.0), rooms (md).stream().map (r -> Math.round (area (r) * 1e6) / 1e6).sorted().toList(), "split at the passage, the passage dropped");
		}

	@Test
	void selectConflictingAndConnected()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		SchematicRoom low = rooms (md).get (0);
		// The second room is drawn on a level at 1.5 m, inside the outline of the first room.
		level (md, 1.5);
		rect ("New Room", 1, 1, 3, 2);
		SchematicRoom high = rooms (md).stream().filter (r -> r != low).findFirst().orElseThrow();
		select (md, high);
		context ("Select Conflicting");
		// Select Conflicting replaces the selection with the lower room alone.
		assertEquals (java.util.Set.of (low), md.selection.getSelected (Object.class));
		select (md, high);
		context ("Connected Components");
		assertTrue (md.selection.isSelected (low));
		}

	@Test
	void selectByColorAndSelectZonesOfALevel()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 1, 1);
		rect ("New Room", 2, 0, 3, 1);
		rect ("New Room", 4, 0, 5, 1);
		List<SchematicRoom> rooms = rooms (md);
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock lock = md.lockWrite())
				{
				// Only the third room turns red; the other two keep the same color, so Select by
				// Color picks both of them.
				rooms.get (2).set (EvdatorData.COLOR, java.awt.Color.RED);
				}
			});
		select (md, rooms.get (0));
		context ("Select by Color");
		assertEquals (java.util.Set.of (rooms.get (0), rooms.get (1)), md.selection.getSelected (Object.class));
		// With the level selected, Zones selects every room on it.
		select (md, md.floors.getActive());
		context ("Zones");
		assertEquals (java.util.Set.copyOf (rooms), md.selection.getSelected (Object.class));
		}
	}
