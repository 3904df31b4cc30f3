/*
 * Exercises the duct network through tools, dialogs, ribbons and context menus on fresh models,
 * then checks the objects and the project records they produce. Helpers read the duct root and the
 * junction list from component data. Junctions are placed by clicking with the new-junction tool.
 * Segments are drawn by clicking one junction, each waypoint and then the other junction. Both
 * helpers take the newest objects from the end of the flattened lists. Most tests first make a
 * room so that clicks fall inside or outside a zone. The test that types into the junction tool's
 * panel clears it again at its end, so its values don't carry into later junctions.
 */
package evdator.feature.ducts;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.gui.MerlinUDF;

/** Ducts: junctions, segments, their ribbons, duct flow elements, finding and the project records. */
class DuctJobsTest
	{
	static DuctObjectRoot ducts (EvdatorData md)
		{
		// The generic result type is inferred from the declared return type.
		return md.getComponentData (DuctObjectsData.GUID);
		}

	static List<Junction> junctions (EvdatorData md)
		{
		// A fresh copy per call, in flattened order.
		return new ArrayList<> (ducts (md).flatten (Junction.class));
		}

	/** Clicks a junction at each point with the New Duct Junction tool. */
	static List<Junction> junctionsAt (EvdatorData md, Point3d... at)
		{
		for (Point3d p : at)
			click (comp (NewJunction.class).getTool(), p);
		List<Junction> all = junctions (md);
		// The last at.length junctions are taken as the new ones; if a click adds none, older
		// junctions are returned instead. The sublist views the fresh copy, not the model.
		return all.subList (all.size() - at.length, all.size());
		}

	/** Draws a segment with the New Duct Segment tool: a click on junction a, on each waypoint and on junction b. */
	static Segment segment (EvdatorData md, Junction a, Junction b, Point3d... waypoints)
		{
		// The path starts and ends on the junctions' own locations so the segment attaches to
		// them, with the waypoints in between in the order given.
		List<Point3d> at = new ArrayList<> (List.of (a.getLocation()));
		at.addAll (List.of (waypoints));
		at.add (b.getLocation());
		click (comp (NewSegment.class).getTool(), at.toArray (Point3d[]::new));
		// The newest segment is taken to be the last one flattened.
		return new ArrayList<> (ducts (md).flatten (Segment.class)).getLast();
		}

	@Test
	void newJunctionClickedInARoomOrOutside()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		// (6, 1) lies outside the 4 by 3 room, so the second junction has no room.
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (6, 1, 0));
		assertEquals (List.of ("Junction 1", "Junction 2"), js.stream().map (Junction::getName).toList());
		assertEquals (1, js.get (0).getLocation().x, 1e-6);
		assertSame (room, js.get (0).get (Junction.ROOM));
		assertNull (js.get (1).get (Junction.ROOM), "outside any zone: ambient");
		// Undo removes only the last junction, leaving Junction 1.
		run (Undo.UI_HOOK_UNDO);
		assertEquals (List.of ("Junction 1"), junctions (md).stream().map (Junction::getName).toList());
		// name and Z offset typed into the tool's panel
		NewJunction tool = comp (NewJunction.class);
		TestApp.onEdt (() ->
			{
			all (tool.getPanel(), guiTextField.class).getFirst().setText ("Supply");
			type (all (tool.getPanel(), MerlinUDF.class).getFirst(), "1 m");
			});
		Junction j = junctionsAt (md, new Point3d (2, 2, 0)).getFirst();
		assertEquals ("Supply", j.getName());
		// The 1 m offset raises the clicked point (2, 2, 0) to z = 1.
		assertEquals (new Point3d (2, 2, 1), j.getLocation());
		assertEquals (1, j.get (Junction.RELATIVE_ELEVATION).getValue (SI.METER), 1e-9);
		TestApp.onEdt (() ->
			{
			// Clears the name and sets the offset back to 0 so later junctions are made as usual.
			all (tool.getPanel(), guiTextField.class).getFirst().setText ("");
			type (all (tool.getPanel(), MerlinUDF.class).getFirst(), "0 m");
			});
		}

	@Test
	void newSegmentBetweenJunctionsThroughAWaypoint()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (3, 2, 0));
		Segment seg = segment (md, js.get (0), js.get (1), new Point3d (1, 2, 0));
		assertSame (js.get (0), seg.get (Segment.JUNCTION_A));
		assertSame (js.get (1), seg.get (Segment.JUNCTION_B));
		assertEquals (List.of (new Point3d (1, 2, 0)), seg.getMembers (SegmentWaypoint.class).stream().map (SegmentWaypoint::getLocation).toList());
		// Through the waypoint: (1,1) to (1,2) is 1 m and (1,2) to (3,2) is 2 m, 3 m in all.
		assertEquals (3.0, seg.get (Segment.AUTO_LENGTH).getValue (SI.METER), 1e-9);
		// The first junction has only this segment attached and counts as a terminal.
		assertEquals (Junction.JunctionType.TERMINAL, js.get (0).getJunctionType());
		}

	@Test
	void ductFlowElementDialogMakesAndEditsAnElement()
		{
		EvdatorData md = TestApp.newModel();
		manage ("Duct Flow Elements...", DuctFlowElementMgrDlg.class, "Main", dlg ->
			{
			JTabbedPane tabs = all (dlg, JTabbedPane.class).getFirst();
			// The Shape tab is chosen first, because diameterField only finds a field that is
			// showing.
			tabs.setSelectedIndex (tabs.indexOfTab ("Shape"));
			// The second text field of the dialog holds the description.
			all (dlg, guiTextField.class).get (1).setText ("main duct");
			diameterField (dlg).setText ("0.4 m");
			});
		DuctFlowElementRoot root = md.getComponentData (DuctFlowElementData.GUID);
		DuctFlowElement el = root.flatten (DuctFlowElement.class).stream().filter (e -> e.getName().equals ("Main")).findFirst().orElseThrow();
		assertEquals ("main duct", el.get (DuctFlowElement.DESC));
		// A 0.4 m round duct has an area of π × 0.2² = π × 0.04 m².
		assertEquals (Math.PI * 0.04, el.getDuctGeomArea().getValue (SI.METER.pow (2)), 1e-9);
		// the context menu of a selected element opens the dialog on it
		select (md, el);
		// The handler is registered before the context item is used, and it checks that the dialog
		// opens on the selected element.
		when (DuctFlowElementMgrDlg.class, dlg ->
			{
			assertSame (el, dlg.getList().getSelectedItem());
			dlg.getButton (thunderheadeng.gui.guiDialog.CLOSE).doClick();
			});
		context ("Edit Duct Flow Element...");
		}

	@Test
	void newDuctFlowElementTakesTheChosenModelAndOpensOnItsCard()
		{
		EvdatorData md = TestApp.newModel();
		manage ("Duct Flow Elements...", DuctFlowElementMgrDlg.class, null, dlg ->
			{
			// The name dialog is matched by title; its handler is set up before New... is pressed
			// so it catches the dialog.
			var made = when (d -> "New Duct Flow Element".equals (d.getTitle()), d ->
				{
				all (d, JTextField.class).getFirst().setText ("Grille");
				all (d, JComboBox.class).getFirst().setSelectedItem (PowerlawModel.ORIFICE_AREA);
				button (d, "OK").doClick();
				});
			button (dlg, "New...").doClick();
			answered (made);
			});
		DuctFlowElementRoot root = md.getComponentData (DuctFlowElementData.GUID);
		DuctFlowElement el = root.flatten (DuctFlowElement.class).stream().filter (e -> e.getName().equals ("Grille")).findFirst().orElseThrow();
		assertEquals (PowerlawModel.ORIFICE_AREA, el.get (DuctFlowElement.POWERLAW_MODEL));
		// opened on it, the dialog shows the orifice card, not the Darcy-Colebrook one
		select (md, el);
		when (DuctFlowElementMgrDlg.class, dlg ->
			{
			// Only labels that are showing count, so labels on hidden cards are left out; the
			// assertion messages list what was shown.
			List<String> shown = all (dlg, JLabel.class).stream().filter (JLabel::isShowing).map (JLabel::getText).toList();
			assertTrue (shown.stream().anyMatch (t -> t.contains (IPowerlawObj.CROSS_SECTIONAL_AREA.name)), shown.toString());
			assertFalse (shown.stream().anyMatch (t -> t.contains (IPowerlawObj.DUCT_ROUGHNESS.name)), shown.toString());
			dlg.getButton (thunderheadeng.gui.guiDialog.CLOSE).doClick();
			});
		context ("Edit Duct Flow Element...");
		}

	@Test
	void ribbonsEditJunctionSegmentAndWaypoint()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (3, 2, 0));
		Segment seg = segment (md, js.get (0), js.get (1), new Point3d (1, 2, 0));
		// Each ribbon call edits the first field of its kind: first the junction's loss
		// coefficient, then the segment's sum of loss coefficients.
		ribbon (md, JunctionRibbon.class, List.of (js.get (0)), guiDoubleField.class, fs -> type (fs.getFirst(), "0.5"));
		assertEquals (0.5, js.get (0).get (Junction.LOSS_COEFFICIENT));
		ribbon (md, SegmentRibbon.class, List.of (seg), guiDoubleField.class, fs -> type (fs.getFirst(), "1.5"));
		assertEquals (1.5, seg.get (Segment.SUM_OF_LOSS_COEFFICIENTS));
		SegmentWaypoint wp = seg.getMembers (SegmentWaypoint.class).iterator().next();
		// Typing 2 m into the waypoint's first unit field moves it to z = 2.
		ribbon (md, SegmentWaypointRibbon.class, List.of (wp), MerlinUDF.class, fs -> type (fs.getFirst(), "2 m"));
		assertEquals (new Point3d (1, 2, 2), wp.getLocation());
		// Now (1,1,0) to (1,2,2) is √(1 + 4) = √5 and (1,2,2) to (3,2,0) is √(4 + 4) = √8.
		assertEquals (Math.sqrt (5) + Math.sqrt (8), seg.get (Segment.AUTO_LENGTH).getValue (SI.METER), 1e-9);
		}

	@Test
	void findJunctionsAndSegmentsForZoneAndLevel()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (6, 1, 0));
		// The waypoint at (5, 2) and the second junction lie outside the room, so only the first
		// junction is within the zone.
		Segment seg = segment (md, js.get (0), js.get (1), new Point3d (5, 2, 0));
		select (md, room);
		context ("Select HVAC Junctions within Zone");
		assertEquals (Set.of (js.get (0)), md.selection.getSelected (Object.class));
		// Each level item is paired with the set it must select; comparing sets ignores order.
		Map<String, Object> forLevel = Map.of ("Select HVAC Junctions within Level", Set.copyOf (js), "Select HVAC Segments within Level", Set.of (seg),
			"Select HVAC Waypoints within Level", Set.copyOf (seg.getMembers (SegmentWaypoint.class)));
		forLevel.forEach ((item, expected) ->
			{
			// The active floor is selected again before each item, since the previous item
			// replaced the selection.
			select (md, md.floors.getActive());
			context (item);
			assertEquals (expected, md.selection.getSelected (Object.class), item);
			});
		}

	@Test
	void projectRecordsAndModelFile (@TempDir Path dir)
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		// Junctions 1 and 2 get a segment through a waypoint and 2 and 3 a direct one; junction 3
		// lies outside the room and junction 4 stays unconnected.
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (3, 2, 0), new Point3d (6, 1, 0), new Point3d (2, 2, 0));
		Segment s1 = segment (md, js.get (0), js.get (1), new Point3d (1, 2, 0));
		Segment s2 = segment (md, js.get (1), js.get (2));
		TestApp.onEdt (() ->
			{
			// s2 runs from B to A, and its manual 7 m replaces the computed length; s1 gets a
			// constant multiplier of 0.5.
			s2.set (Segment.DIRECTION_A_TO_B, false);
			s2.set (Segment.USE_MANUAL_LENGTH, true);
			s2.set (Segment.MANUAL_LENGTH, new UnitDouble (7, SI.METER));
			s1.set (Segment.MULTIPLIER, Schedule.newConstant (new UnitDouble (0.5, org.jscience.physics.units.Unit.ONE)));
			});
		saveAndReopen (md, dir);
		List<Junction> read = junctions (md);
		assertEquals (List.of ("Junction 1", "Junction 2", "Junction 3", "Junction 4"), read.stream().map (Junction::getName).toList());
		List<Segment> segs = new ArrayList<> (ducts (md).flatten (Segment.class));
		// After reading, segment 2's A end is the very junction object read second.
		assertSame (read.get (1), segs.get (1).get (Segment.JUNCTION_A));
		assertNotNull (read.get (0).get (Junction.ROOM));
		assertEquals (3.0, segs.get (0).get (Segment.AUTO_LENGTH).getValue (SI.METER), 1e-9);

		String prj = prj (md);
		var jrecs = records (prj, "JUNCTIONS");
		// the unconnected junction is left out; types: terminal in a zone, junction, ambient terminal
		assertEquals (3, jrecs.size());
		// In the records, junction 1 has jtype 1 and pzn 1, junction 2 jtype 0, and junction 3
		// jtype 3, pzn -1 and flags 1.
		assertEquals (List.of ("1", "0", "3"), jrecs.stream().map (r -> r.get ("jtype")).toList());
		assertEquals (List.of ("1", "1", "-1"), jrecs.stream().map (r -> r.get ("pzn")).toList());
		assertEquals (List.of ("0", "0", "1"), jrecs.stream().map (r -> r.get ("flags")).toList());
		var srecs = records (prj, "SEGMENTS");
		// Junctions are numbered from 1 in the records, so s1 runs from 1 to 2.
		assertEquals (List.of ("1", "2"), List.of (srecs.get (0).get ("pjn"), srecs.get (0).get ("pjm")));
		// Because s2 flows from B to A its ends swap: pjn is junction 3 and pjm is junction 2.
		assertEquals (List.of ("3", "2"), List.of (srecs.get (1).get ("pjn"), srecs.get (1).get ("pjm")), "B to A");
		assertEquals (3.0, num (srecs.get (0), "length"), 1e-9);
		assertEquals (7.0, num (srecs.get (1), "length"), 1e-9);
		assertNotEquals ("0", srecs.get (0).get ("ps"), "a multiplier other than 1 is a schedule");
		assertEquals ("0", srecs.get (1).get ("ps"));
		var elems = records (prj, "DUCT_ELEMENTS");
		// The first segment names its element by number nr; an area of π × 0.01 is a circle of 0.2
		// m diameter.
		assertEquals (srecs.get (0).get ("pe"), elems.getFirst().get ("nr"));
		assertEquals (Math.PI * 0.01, num (elems.getFirst(), "area"), 1e-9);
		}

	@Test
	void errorChecksFindUnconnectedJunctionsAndIdenticalSegments()
		{
		EvdatorData md = TestApp.newModel();
		// Junction 3 at (2, 2.5) is never connected.
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (3, 2, 0), new Point3d (2, 2.5, 0));
		// This segment through (2, 1) differs from the rest; s1 and s2 both pass through (1, 2),
		// s2 drawn from the other end.
		segment (md, js.get (0), js.get (1), new Point3d (2, 1, 0));
		Segment s1 = segment (md, js.get (0), js.get (1), new Point3d (1, 2, 0));
		Segment s2 = segment (md, js.get (1), js.get (0), new Point3d (1, 2, 0));
		// the same way through two waypoints, the one in the other order: shaped differently
		segment (md, js.get (0), js.get (1), new Point3d (2, 4, 0), new Point3d (3, 4, 0));
		segment (md, js.get (0), js.get (1), new Point3d (3, 4, 0), new Point3d (2, 4, 0));
		select (md, ducts (md));
		context ("Select Objects with Errors");
		assertEquals (Set.of (js.get (2), s1, s2), md.selection.getSelected (Object.class));
		}

	@Test
	void relativeHeightRulesOfJunctions()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (6, 1, 0));
		Junction in = js.get (0), out = js.get (1);
		double h = room.getFinalHeight().getValue (SI.METER);
		TestApp.onEdt (() ->
			{
			// inside a zone the height stays below its ceiling; outside any zone it is taken as given
			in.set (Junction.CALCULATED_RELATIVE_ELEVATION, new UnitDouble (h + 2, SI.METER));
			out.set (Junction.CALCULATED_RELATIVE_ELEVATION, new UnitDouble (h + 2, SI.METER));
			// In the zone the height is held at 0.99 of the room height.
			assertEquals (0.99 * h, in.getLocation().z, 1e-9);
			assertEquals (h + 2, out.getLocation().z, 1e-9);
			// a custom height keeps the current one, and one above the zone is reported
			in.set (Junction.RELATIVE_ELEVATION_TYPE, DuctObjectsRelHtType.CUSTOM);
			// Switching to custom copies the current, capped height into the forced value.
			assertEquals (0.99 * h, in.get (Junction.FORCED_RELATIVE_ELEVATION).getValue (SI.METER), 1e-9);
			assertFalse (in.getHeightExceedsMinMax());
			in.set (Junction.FORCED_RELATIVE_ELEVATION, new UnitDouble (h + 1, SI.METER));
			assertTrue (in.getHeightExceedsMinMax());
			// The forced height is used even above the ceiling; only the flag reports it.
			assertEquals (h + 1, in.get (Junction.RELATIVE_ELEVATION).getValue (SI.METER), 1e-9);
			in.set (Junction.RELATIVE_ELEVATION_TYPE, DuctObjectsRelHtType.FROM_GEOM);
			// Going back to the geometry clears the forced value.
			assertNull (in.get (Junction.FORCED_RELATIVE_ELEVATION));
			});
		}

	@Test
	void junctionTemperatureFollowsTheDefaultZoneTemperature()
		{
		EvdatorData md = TestApp.newModel();
		List<Junction> js = junctionsAt (md, new Point3d (1, 1, 0), new Point3d (2, 1, 0));
		TestApp.onEdt (() ->
			{
			// Junction 2 defines its own 30 °C schedule; junction 1 does not, so it should follow
			// the default.
			js.get (1).set (Junction.TEMP_DEFINEDLOCALLY, true);
			js.get (1).set (Junction.TEMPERATURE_SCHEDULE, Schedule.newConstant (new UnitDouble (30, SI.CELSIUS)));
			SimParamsProps sim = md.getComponentData (SimParamsFeature.GUID);
			// The simulation parameter is set under the model's write lock, which
			// try-with-resources releases.
			try (var lock = md.lockWrite())
				{
				sim.set (SimParamsProps.defaultZoneTemp, new UnitDouble (25, SI.CELSIUS));
				}
			});
		flush();
		assertEquals (25, js.get (0).get (Junction.TEMPERATURE_SCHEDULE).getInitialValue().getValue (SI.CELSIUS), 1e-9);
		assertEquals (30, js.get (1).get (Junction.TEMPERATURE_SCHEDULE).getInitialValue().getValue (SI.CELSIUS), 1e-9);
		}

	private static javax.swing.JTextField diameterField (DuctFlowElementMgrDlg dlg)
		{
		// Finds the first showing, editable value field whose text ends in meters; orElseThrow
		// fails when the Shape tab is not shown.
		return all (dlg, javax.swing.JTextField.class).stream()
			.filter (f -> f instanceof ValueField<?> && f.isShowing() && f.getText().endsWith (" m") && f.isEditable()).findFirst().orElseThrow();
		}
	}
