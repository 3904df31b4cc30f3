/*
 * Drives the air-handling system features through their user interface on a fresh model and checks
 * the data they leave behind. The static helpers read the system and point lists from the model's
 * component data. One helper creates a system through the manager dialog. Another places a point
 * by making the new-point tool current, choosing the point type and clicking. The point tests
 * first make a room for the clicks to land in. The last test saves, reopens and reads the project
 * records written for the systems and points.
 */
package evdator.feature.ahssimple;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.ahs.AHSPointRibbon;
import evdator.feature.ahs.NewAHSPoint;
import evdator.gui.MerlinUDF;

/** Air-handling systems (Model menu), their zone points placed in rooms, the points' ribbon and the project records. */
class AHSJobsTest
	{
	/**
	 * Returns a fresh copy on each call, so it shows the model as it is at that moment; a list
	 * kept from an earlier call does not see systems made later.
	 */
	static List<SimpleAHS> systems (EvdatorData md)
		{
		return new ArrayList<> (md.<SimpleAHSRoot>getComponentData (SimpleAHSFeature.GUID).flatten (SimpleAHS.class));
		}

	/**
	 * Like systems, a new list per call; its order is the flattened order, which the point helpers
	 * rely on to find the newest point at the end.
	 */
	static List<AHSPoint> points (EvdatorData md)
		{
		return new ArrayList<> (md.getComponentData (AHSFeature.GUID).flatten (AHSPoint.class));
		}

	/** Chooses the type in the tool's panel, then clicks the point into the room. */
	static AHSPoint pointAt (EvdatorData md, AHSPoint.Types type, Point3d at)
		{
		// The tool component is looked up once and used both on the event thread and for the click
		// that follows.
		NewAHSPoint tool = comp (NewAHSPoint.class);
		TestApp.onEdt (() ->
			{
			// Activates the tool only when another tool is current, so repeated calls for several
			// points leave the same tool active.
			if (TestApp.get().getModelView().getTools().getCurrentTool() != tool.getTool())
				tool.getTool().actionPerformed (null);
			// The first combo box in the tool's panel holds the point type; it is set before the
			// click so the new point takes that type.
			all (tool.getPanel(), JComboBox.class).getFirst().setSelectedItem (type);
			});
		click (tool.getTool(), at);
		// Takes the last point as the new one; when the click makes no point, as outside every
		// room, this is the previous last point instead.
		return points (md).getLast();
		}

	static SimpleAHS newSystem (EvdatorData md, String name, String desc)
		{
		// Passes the name to manage and fills the dialog's second text field with the description;
		// the system is then found by name, and orElseThrow fails the test when none was made.
		manage ("Air Handling Systems...", SimpleAHSManagerDlg.class, name, dlg -> all (dlg, guiTextField.class).get (1).setText (desc));
		return systems (md).stream().filter (a -> a.getName().equals (name)).findFirst().orElseThrow();
		}

	@Test
	void systemsDialogMakesASystemAndKeepsTheDefault()
		{
		EvdatorData md = TestApp.newModel();
		SimpleAHS ahs = newSystem (md, "AHS-1", "the first");
		assertEquals ("the first", ahs.get (SimpleAHS.DESC));
		assertFalse (ahs.isDefault());
		// Opens the manager again with no name, only to watch the Delete button as the selection
		// moves between the default system and AHS-1.
		manage ("Air Handling Systems...", SimpleAHSManagerDlg.class, null, dlg ->
			{
			SimpleAHS def = systems (md).stream().filter (SimpleAHS::isDefault).findFirst().orElseThrow();
			dlg.getList().select (def);
			assertFalse (button (dlg, "Delete").isEnabled(), "the default system cannot be deleted");
			dlg.getList().select (ahs);
			assertTrue (button (dlg, "Delete").isEnabled());
			});
		}

	@Test
	void newSupplyAndReturnPointsClickedInARoom()
		{
		EvdatorData md = TestApp.newModel();
		// Both clicked points below lie inside this room; the third click at (9, 9) is meant to
		// fall outside every zone.
		SchematicRoom room = room (md, 0, 0, 4, 3);
		AHSPoint supply = pointAt (md, AHSPoint.Types.SUPPLY, new Point3d (3, 1, 0));
		AHSPoint ret = pointAt (md, AHSPoint.Types.RETURN, new Point3d (1, 2, 0));
		// Supply and return points are numbered apart, each series starting at 1.
		assertEquals (List.of ("Supply 1", "Return 1"), List.of (supply.getName(), ret.getName()));
		assertEquals (AHSPoint.Types.RETURN, ret.get (AHSPoint.TYPES));
		assertSame (room, supply.get (AHSPoint.ROOM));
		assertEquals (new Point3d (1, 2, 0), ret.get (AHSPoint.LOCATION));
		assertTrue (systems (md).getFirst().isDefault());
		assertSame (systems (md).getFirst(), supply.get (AHSPoint.AHS), "the default system");
		pointAt (md, AHSPoint.Types.SUPPLY, new Point3d (9, 9, 0));
		// The count is checked rather than the returned point, because pointAt hands back the
		// previous point when no new one is made.
		assertEquals (2, points (md).size(), "none outside the zones");
		}

	@Test
	void ribbonEditsSystemAndFlowOfAPoint()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		SimpleAHS ahs = newSystem (md, "AHS-1", "");
		AHSPoint p = pointAt (md, AHSPoint.Types.SUPPLY, new Point3d (3, 1, 0));
		// The ribbon's second combo box picks the system, and the item set is the SimpleAHS object
		// itself.
		ribbon (md, AHSPointRibbon.class, List.of (p), JComboBox.class, cbs -> cbs.get (1).setSelectedItem (ahs));
		assertSame (ahs, p.get (AHSPoint.AHS));
		// The first unit field takes the design flow as text with its unit; the check converts the
		// stored value back to kg/s.
		ribbon (md, AHSPointRibbon.class, List.of (p), MerlinUDF.class, fs -> type (fs.getFirst(), "0.1 kg/s"));
		assertEquals (0.1, p.get (AHSPoint.DESIGN_FLOW_RATE).getValue (SI.KILOGRAM.divide (SI.SECOND)), 1e-12);
		}

	@Test
	void projectRecordsAndModelFile (@TempDir Path dir)
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		SimpleAHS ahs = newSystem (md, "AHS-1", "");
		AHSPoint s = pointAt (md, AHSPoint.Types.SUPPLY, new Point3d (3, 1, 0));
		AHSPoint r = pointAt (md, AHSPoint.Types.RETURN, new Point3d (1, 2, 0));
		// A third point, disabled below, to show that the records skip it.
		AHSPoint off = pointAt (md, AHSPoint.Types.SUPPLY, new Point3d (2, 2, 0));
		TestApp.onEdt (() ->
			{
			s.set (AHSPoint.AHS, ahs);
			r.set (AHSPoint.AHS, ahs);
			s.set (AHSPoint.DESIGN_FLOW_RATE, new UnitDouble (0.1, SI.KILOGRAM.divide (SI.SECOND)));
			r.set (AHSPoint.DESIGN_FLOW_RATE, new UnitDouble (0.1, SI.KILOGRAM.divide (SI.SECOND)));
			s.set (AHSPoint.MULTIPLIER, Schedule.newConstant (new UnitDouble (2, Unit.ONE)));
			r.set (AHSPoint.MULTIPLIER, Schedule.newRectangular (new UnitDouble (0.5, Unit.ONE)));
			off.setEnabled (false);
			});
		saveAndReopen (md, dir);
		assertEquals (List.of ("Supply 1", "Return 1", "Supply 2"), points (md).stream().map (AHSPoint::getName).toList());
		assertEquals ("AHS-1", points (md).getFirst().get (AHSPoint.AHS).getName());

		String prj = prj (md);
		// The default system is written first as <global>, so AHS-1 is record 2, which is why both
		// points give ahs 2.
		assertEquals (List.of ("<global>", "AHS-1"), records (prj, "AHS").stream().map (a -> a.get ("name")).toList());
		var recs = records (prj, "AHS_POINTS");
		assertEquals (2, recs.size(), "the disabled point is left out");
		// Records follow point order, so the supply point comes first with supply 1 and the return
		// point second with 0.
		assertEquals (List.of ("1", "0"), recs.stream().map (a -> a.get ("supply")).toList());
		assertEquals (List.of ("2", "2"), recs.stream().map (a -> a.get ("ahs")).toList());
		// a constant multiplier scales the design flow, a schedule is referred to
		assertEquals (0.2, num (recs.get (0), "Fdes"), 1e-12);
		assertEquals ("0", recs.get (0).get ("ps"));
		// With a rectangular schedule the flow stays 0.1 and ps refers to a schedule record, so it
		// is not 0.
		assertEquals (0.1, num (recs.get (1), "Fdes"), 1e-12);
		assertNotEquals ("0", recs.get (1).get ("ps"));
		}
	}
