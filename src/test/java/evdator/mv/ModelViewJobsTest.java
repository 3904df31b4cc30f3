/*
 * Drives the model view with synthetic mouse events. The tests cover click selection with and
 * without Ctrl, dragging a corner handle, typing a handle's location, and moving or copying with
 * the Move tool. planView sets a fixed size, a top view and no current tool, so model points map
 * to stable pixels. drag converts model points to screen coordinates and dispatches a press, an
 * optional drag and a release on the EDT. noTool runs after each test so a tool left active does
 * not carry over.
 */
package evdator.mv;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import evdator.JobKit;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.MerlinUDF;
import evdator.mv.gui.HandleManipPanel;
import evdator.mv.tools.MoveTool;

/** Selecting, reshaping and moving objects in the model view. */
class ModelViewJobsTest
	{
	@AfterEach
	void noTool()
		{
		JobKit.noTool();
		}

	/** A fresh model seen from the top in a sized view, with no tool in use. */
	static ModelView planView()
		{
		ModelView mv = TestApp.get().getModelView();
		TestApp.onEdt (() ->
			{
			// With no current tool, clicks go to selection and handles.
			mv.getTools().setCurrentTool (null);
			mv.getRenderComp().setSize (800, 600);
			mv.setView (ModelView.TOP);
			});
		return mv;
		}

	/** Presses the left button at the model point p (modifiers: e.g. Ctrl), drags to q (when not null) and releases there. */
	static void drag (ModelView mv, Point3d p, Point3d q, int modifiers)
		{
		TestApp.onEdt (() ->
			{
			Component c = mv.getRenderComp();
			// When q is null, the release happens where the press did, which makes a plain click.
			Point3d a = mv.getMainView().worldToScreen (p), b = mv.getMainView().worldToScreen (q != null ? q : p);
			int mods = modifiers | InputEvent.BUTTON1_DOWN_MASK;
			c.dispatchEvent (new MouseEvent (c, MouseEvent.MOUSE_PRESSED, 0, mods, (int) a.x, (int) a.y, 1, false, MouseEvent.BUTTON1));
			if (q != null)
				c.dispatchEvent (new MouseEvent (c, MouseEvent.MOUSE_DRAGGED, 0, mods, (int) b.x, (int) b.y, 0, false, MouseEvent.NOBUTTON));
			// The release carries only the given modifiers; the button mask is on the press and
			// drag alone.
			c.dispatchEvent (new MouseEvent (c, MouseEvent.MOUSE_RELEASED, 0, modifiers, (int) b.x, (int) b.y, 1, false, MouseEvent.BUTTON1));
			});
		}

	@Test
	void clickSelects()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		rect ("New Room", 5, 0, 7, 3);
		List<SchematicRoom> rooms = rooms (md);
		ModelView mv = planView();
		drag (mv, new Point3d (2, 1.5, 0), null, 0);
		assertEquals (Set.of (rooms.get (0)), md.selection.getSelected (Object.class));
		drag (mv, new Point3d (6, 1.5, 0), null, InputEvent.CTRL_DOWN_MASK);
		assertEquals (Set.copyOf (rooms), md.selection.getSelected (Object.class), "Ctrl adds");
		// A second Ctrl click on the same room removes it from the selection.
		drag (mv, new Point3d (6, 1.5, 0), null, InputEvent.CTRL_DOWN_MASK);
		assertEquals (Set.of (rooms.get (0)), md.selection.getSelected (Object.class), "Ctrl again takes away");
		drag (mv, new Point3d (20, 20, 0), null, 0);
		assertTrue (md.selection.isEmpty(), "a click on nothing clears");
		}

	/** A selected room shows its corner handles: dragging one reshapes it; clicking one lets its location be typed. */
	@Test
	void handlesReshapeARoom()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		SchematicRoom room = rooms (md).get (0);
		ModelView mv = planView();
		select (md, room);
		assertFalse (mv.getHandleMgr().getCurrentHandles().isEmpty());
		// Moving corner (4, 3) to (6, 3) makes a trapezoid with sides 4 and 6 and height 3: (4 +
		// 6) / 2 × 3 = 15.
		drag (mv, new Point3d (4, 3, 0), new Point3d (6, 3, 0), 0);
		assertEquals (15, area (room), 0.1, "corner (4, 3) dragged to (6, 3)");
		// Clicking the handle without dragging starts modifying it and shows the panel for its
		// location.
		drag (mv, new Point3d (6, 3, 0), null, 0);
		assertTrue (mv.getHandleMgr().isModifying());
		HandleManipPanel panel = TestApp.onEdt (() -> all (mv.getMainPanel(), HandleManipPanel.class).get (0));
		List<MerlinUDF> xyz = all (panel, MerlinUDF.class);
		TestApp.onEdt (() ->
			{
			xyz.get (0).setText ("8");
			xyz.get (1).setText ("3");
			// The enter action confirms the typed values into the fields before Commit is pressed.
			xyz.get (1).getActionMap().get ("enter").actionPerformed (null);
			});
		press (panel, "Commit");
		assertFalse (mv.getHandleMgr().isModifying());
		// With the corner at (8, 3), the area is (4 + 8) / 2 × 3 = 18.
		assertEquals (18, area (room), 1e-3, "corner typed to (8, 3)");
		// One undo returns to the dragged shape of 15, not to the first 12.
		run (evdator.actions.Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (15, area (rooms (md).get (0)), 0.1, "undo goes back to the dragged shape");
		}

	/** The Move tool moves the selection by the typed offset, or makes copies. */
	@Test
	void moveAndCopy()
		{
		EvdatorData md = TestApp.newModel();
		rect ("New Room", 0, 0, 4, 3);
		SchematicRoom room = rooms (md).get (0);
		ModelView mv = planView();
		select (md, room);
		press (mv.getMainPanel(), "Move");
		MoveTool.Panel panel = TestApp.onEdt (() -> all (mv.getMainPanel(), MoveTool.Panel.class).get (0));
		List<MerlinUDF> offset = all (panel, MerlinUDF.class);
		TestApp.onEdt (() ->
			{
			offset.get (0).setText ("10");
			// The enter action confirms the x offset of 10, so the room's minimum x becomes 10.
			offset.get (0).getActionMap().get ("enter").actionPerformed (null);
			});
		press (panel, "Move");
		flush();
		assertEquals (10, room.getBounds().getMinX(), 1e-9);
		press (panel, "Copy Mode");
		TestApp.onEdt (() ->
			{
			offset.get (1).setText ("5");
			offset.get (1).getActionMap().get ("enter").actionPerformed (null);
			});
		press (panel, "Copy/Move");
		flush();
		List<Double> ys = rooms (md).stream().map (r -> r.getBounds().getMinY()).sorted().toList();
		// Copy mode leaves the moved room at y 0 and adds one copy at y 5, giving 12 + 12 = 24 m²
		// in total.
		assertEquals (List.of (0.0, 5.0), ys, "one copy 5 m further");
		assertEquals (24, rooms (md).stream().mapToDouble (JobKit::area).sum(), 1e-6);
		}
		}
