/*
 * Exercises the flow path features through the running test application: the one- and two-point
 * tools, the flow path ribbon, the context menu actions and the View menu items. Each test builds
 * a fresh model of rectangular rooms, makes paths by clicking at points with a facing direction,
 * and checks the zones, locations, element, multiplier and visibility of the paths. Swing work
 * runs on the event dispatch thread through TestApp.onEdt or EventQueue.invokeLater, and flush is
 * called between a GUI edit and the checks that depend on it. Dialogs are answered by handlers
 * registered with when before the action that opens them.
 */
package evdator.feature.flowpaths;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

/** The flow path tools, the flow path ribbon and the flow path actions of the menus. */
class FlowPathJobsTest
	{
	/** Runs the context menu item (an info box it shows is closed); the text of that box, or null. */
	static String context (String item)
		{
		// The menu acts on the current selection, so callers select the objects first, as each
		// test here does.
		AbstractButton mi = contextItem (item);
		assertNotNull (mi, item);
		assertTrue (mi.isEnabled(), item + " is enabled");
		// A one-element array lets the handler lambda store the message, which a captured local
		// String could not receive.
		String[] shown = new String[1];
		// The handler is registered before the click because the info box can block the click
		// until it is closed; it reads the first option pane in the dialog and disposes the
		// dialog.
		var box = when (d -> !all (d, JOptionPane.class).isEmpty(), d ->
			{
			shown[0] = String.valueOf (all (d, JOptionPane.class).get (0).getMessage());
			d.dispose();
			});
		TestApp.onEdt (() -> mi.doClick (0));
		flush();
		// When no box appeared, the waiting handler is cancelled so it stops watching for dialogs,
		// and null is returned.
		if (!box.isDone())
			box.cancel (true);
		return shown[0];
		}

	@Test
	void onePointToolJoinsTwoRoomsTheAmbientOrTheRoomBelow()
		{
		EvdatorData md = TestApp.newModel();
		// Room a spans x 0..4 and room b spans x 4..8, so they share the wall at x = 4.
		SchematicRoom a = room (md, 0, 0, 4, 4);
		SchematicRoom b = room (md, 4, 0, 8, 4);
		// the element chosen in the tool's panel is the one of the new paths
		TestApp.onEdt (() ->
			{
			// The tool must be current before the combo change, since the element chosen applies
			// to paths the tool makes next.
			TestApp.get().getModelView().getTools().setCurrentTool (comp (NewFlowPath1Pt.class).getTool());
			all (comp (NewFlowPath1Pt.class).getPanel(), JComboBox.class).get (0).setSelectedItem (flowElement (md, "ORIFICE"));
			});
		// From (2, 2, 1) facing east the click reaches the wall at x = 4 shared with b, giving an
		// interior-to-interior path.
		FlowPath shared = flowPath (md, new Point3d (2, 2, 1), EAST);
		assertEquals (Set.of (a, b), Set.of (shared.getZones().v1, shared.getZones().v2));
		assertFalse (shared.isExterior());
		assertEquals ("ORIFICE", shared.getFlowElement().getName());
		assertEquals (FlowPathInitConnection.IntInt, shared.get (FlowPath.INIT_CXN_TYPE));

		// Facing west from the same point reaches a's outer wall at x = 0, so the start lands at
		// (0, 2, 1.5) and the elevation above the floor is 1.5 m.
		FlowPath outside = flowPath (md, new Point3d (2, 2, 1.5), WEST);
		assertTrue (outside.isExterior());
		assertEquals (a, outside.getStartZone());
		assertEquals (new Point3d (0, 2, 1.5), outside.get (FlowPath.START_LOCATION));
		assertEquals (270, outside.getWallAzimuth().getValue (NonSI.DEGREE_ANGLE), 1e-9, "the west wall faces 270°");
		assertEquals (1.5, outside.getRelativeElevation().getValue (SI.METER), 1e-9);

		// on the floor of a room of the level above, within the vertical search distance (1 m) of
		// the ceiling of the room below
		level (md, 3.5);
		SchematicRoom up = room (md, 0, 0, 4, 4);
		// The upper level is at 3.5 m, so z = 4.5 is 1 m above its floor, and DOWN looks for the
		// room beneath.
		FlowPath vertical = flowPath (md, new Point3d (2, 2, 4.5), DOWN);
		assertTrue (vertical.isVerticalPath());
		assertEquals (Set.of (a, up), Set.of (vertical.getZones().v1, vertical.getZones().v2));
		}

	@Test
	void twoPointToolJoinsRoomsAcrossAGap()
		{
		EvdatorData md = TestApp.newModel();
		// Room a spans x 0..4 and room c spans x 6..10, so they share no wall and are 2 m apart.
		SchematicRoom a = room (md, 0, 0, 4, 4);
		SchematicRoom c = room (md, 6, 0, 10, 4);
		var tool = comp (NewFlowPath2Pt.class).getTool();
		click (tool, md, new Point3d (2, 2, 1), EAST);
		assertTrue (paths (md).isEmpty(), "the first point only starts the path");
		click (tool, md, new Point3d (8, 2, 1), WEST);
		FlowPath fp = paths (md).getLast();
		assertEquals (Set.of (a, c), Set.of (fp.getZones().v1, fp.getZones().v2));
		// The path runs from a's east wall at x = 4 to c's west wall at x = 6.
		assertEquals (4, fp.get (FlowPath.START_LOCATION).x, 1e-9);
		assertEquals (6, fp.get (FlowPath.END_LOCATION).x, 1e-9);
		assertFalse (fp.isExterior());
		// a click on a wall two rooms share makes the path between them at once
		SchematicRoom d = room (md, 10, 0, 14, 4);
		// Room d spans x 10..14 and shares the wall at x = 10 with c, so one click from c facing
		// east makes the second path.
		click (tool, md, new Point3d (8, 2, 1), EAST);
		fp = paths (md).getLast();
		assertEquals (2, paths (md).size());
		assertEquals (Set.of (c, d), Set.of (fp.getZones().v1, fp.getZones().v2));
		assertEquals (FlowPathInitConnection.IntInt, fp.get (FlowPath.INIT_CXN_TYPE));
		}

	@Test
	void ribbonSetsElementMultiplierAndMarker()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 4);
		room (md, 4, 0, 8, 4);
		FlowPath fp = flowPath (md, new Point3d (2, 2, 1), EAST);
		assertEquals ("AREA/Area", fp.getFlowElement().getName());
		// The shared wall is 4 m long (y 0..4), and 12 m² means a 3 m high wall: 4 × 3 = 12.
		assertEquals (new UnitDouble (12, SI.METER.pow (2)), fp.getMultiplier().convert (SI.METER.pow (2)), "leakage per area: the shared wall's area");
		select (md, fp);
		FlowPathRibbon ribbon = comp (FlowPathRibbon.class);
		// The sections are taken by position: section 0 holds the element combo and the marker
		// button, and section 1 the multiplier controls.
		var sections = new ArrayList<> (ribbon.getSections());
		TestApp.onEdt (() -> all (sections.get (0), JComboBox.class).get (0).setSelectedItem (flowElement (md, "ORIFICE")));
		flush();
		assertEquals ("ORIFICE", fp.getFlowElement().getName());
		assertEquals (1, fp.getMultiplier().getValue (org.jscience.physics.units.Unit.ONE), 1e-12, "an orifice counts items");
		// the multiplier typed in the ribbon (Enter) overwrites the count
		TestApp.onEdt (() -> all (sections.get (1), thunderheadeng.gui.guiMultiStateCheckBox.class).get (0).doClick (0));
		flush();
		TestApp.onEdt (() ->
			{
			JTextField mult = all (sections.get (1), evdator.gui.MerlinUDF.class).get (1);
			mult.setText ("3");
			// Enter is fired through the field's action map rather than as a key event, which
			// commits the typed text the way the ribbon's Enter binding does.
			mult.getActionMap().get ("enter").actionPerformed (new java.awt.event.ActionEvent (mult, 0, "enter"));
			});
		flush();
		assertEquals (3, fp.getMultiplier().getValue (org.jscience.physics.units.Unit.ONE), 1e-12);
		// the marker dialog sets the diameter
		var marker = when (d -> "Flow Path Marker".equals (d.getTitle()), d ->
			{
			all (d, evdator.gui.MerlinUDF.class).get (0).setText ("0.5");
			button (d, "OK").doClick();
			});
		// invokeLater is used instead of onEdt because the marker dialog can block the click until
		// it closes; await waits for the handler to finish instead.
		EventQueue.invokeLater (() -> all (sections.get (0), HTMLBtn.class).get (1).doClick());
		await (marker);
		assertEquals (0.5, fp.get (FlowPath.SIZE).getValue (SI.METER), 1e-12);
		// There is one major undo for each of the four ribbon edits above: element, check box,
		// multiplier and marker size.
		for (int i = 0; i < 4; i++)
			run (Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals ("AREA/Area", fp.getFlowElement().getName(), "undo takes back the ribbon's edits");
		// 1.0 m is the size the path had before the marker dialog set 0.5 m.
		assertEquals (1.0, fp.get (FlowPath.SIZE).getValue (SI.METER), 1e-12);
		}

	@Test
	void verticalPathsAreConvertedAndRecalculated()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom a = room (md, 0, 0, 4, 4);
		level (md, 3.5);
		SchematicRoom up = room (md, 0, 0, 4, 4);
		FlowPath fp = flowPath (md, new Point3d (2, 2, 4.5), DOWN);
		// The two zones can be stored in either order, so whichever end is not the upper room must
		// be room a.
		assertEquals (a, fp.getEndZone() == up ? fp.getStartZone() : fp.getEndZone());
		select (md, fp);
		// The text of the info box reports how many of the selected paths changed; here that is 1
		// of 1.
		assertTrue (context ("Convert to Exterior").startsWith ("Converted 1/1"));
		assertTrue (fp.isExterior());
		assertEquals (FlowPathInitConnection.IntExt, fp.get (FlowPath.INIT_CXN_TYPE));
		assertTrue (context ("Convert to Interior").startsWith ("Converted 1/1"));
		assertFalse (fp.isExterior());
		// Converting back to interior puts the end on room a's ceiling at 3 m.
		assertEquals (3.0, fp.get (FlowPath.END_LOCATION).z, 1e-9, "the end is on the ceiling below");
		// the room below is lowered: recalculating finds its new ceiling
		TestApp.onEdt (() ->
			{
			// The height is changed under the model's write lock, which try-with-resources
			// releases after the edit.
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				a.set (ISchematicRoom.HEIGHT, new UnitDouble (2.5, SI.METER));
				}
			});
		flush();
		// Recalculating moves the end down to a's new ceiling at 2.5 m, and the path stays
		// interior.
		assertTrue (context ("Recalculate Vertical Connections").startsWith ("Modified 1/1"));
		assertEquals (2.5, fp.get (FlowPath.END_LOCATION).z, 1e-9);
		assertFalse (fp.isExterior());
		}

	@Test
	void validateConnectionsClearsTheChangedTypeWarning()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 4);
		// Only one room exists at this point, so the east wall at x = 4 leads outside.
		FlowPath fp = flowPath (md, new Point3d (2, 2, 1), EAST);
		assertTrue (fp.isExterior());
		// Room b on the far side of that wall turns the path interior and raises the warning flag
		// for the changed connection type.
		room (md, 4, 0, 8, 4);
		assertFalse (fp.isExterior(), "the new room is on the other side of the wall");
		assertTrue (fp.getShouldWarnForConnectionTypeChange());
		select (md, fp);
		AbstractButton mi = contextItem ("Validate Connections");
		assertTrue (mi.isEnabled());
		var ok = when (d -> "Validate Flow Path Connections".equals (d.getTitle()), d -> button (d, "OK").doClick());
		// The validation dialog can block the click, so the click is queued with invokeLater and
		// await waits for the OK handler.
		EventQueue.invokeLater (() -> mi.doClick (0));
		await (ok);
		assertFalse (fp.getShouldWarnForConnectionTypeChange());
		assertEquals (FlowPathInitConnection.IntInt, fp.get (FlowPath.INIT_CXN_TYPE));
		}

	@Test
	void findAndShowFlowPaths()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 4);
		SchematicRoom b = room (md, 4, 0, 8, 4);
		// Inner sits on the shared wall at x = 4; outer runs from b at x = 6 to b's outer wall at
		// x = 8.
		FlowPath inner = flowPath (md, new Point3d (2, 2, 1), EAST);
		FlowPath outer = flowPath (md, new Point3d (6, 2, 1), EAST);
		Floor l1 = level (md, 3.5);
		room (md, 0, 0, 4, 4);
		// Upper runs from the upper room east to its outer wall, so it is exterior.
		FlowPath upper = flowPath (md, new Point3d (2, 2, 4.5), EAST);

		// Zone b touches inner (on its shared wall) and outer (its own path), and both are
		// selected.
		select (md, b);
		context ("Select Flow Paths within Zone");
		assertEquals (Set.of (inner, outer), md.selection.getSelected (FlowPath.class));
		// Selecting the level picks only the path of its room, upper.
		select (md, l1);
		context ("Select Flow Paths within Level");
		assertEquals (Set.of (upper), md.selection.getSelected (FlowPath.class));

		menu ("View", "Show Exterior Flow Paths");
		// Showing exterior paths hides the interior one, inner, and shows outer and upper.
		assertEquals (List.of (false, true, true), List.of (inner.isVisible(), outer.isVisible(), upper.isVisible()));
		menu ("View", "Show Interior Flow Paths");
		assertEquals (List.of (true, false, false), List.of (inner.isVisible(), outer.isVisible(), upper.isVisible()));
		// One undo brings back the visibility set by the previous View item, so these View actions
		// are undoable.
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (List.of (false, true, true), List.of (inner.isVisible(), outer.isVisible(), upper.isVisible()));
		}
	}
