package evdator.actions;

import static evdator.JobDriver.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Optional;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;

import evdator.JobDriver;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.zone.RoomJobsTest;
import evdator.gui.FloorComboBox;
import evdator.gui.MerlinUDF;

/** Levels as a user makes and uses them. */
class LevelJobsTest
	{
	@AfterEach
	void noTool()
		{
		evdator.JobDriver.noTool();
		}

	static JMenu menu (String name)
		{
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu (i).getText().equals (name))
				return bar.getMenu (i);
		throw new AssertionError (name);
		}

	/** Model > New Level..., the dialog answered with the location z (m), active or not. */
	static Floor newLevel (EvdatorData md, double z, boolean active)
		{
		int before = md.floors.getMembers (Floor.class).size();
		JobDriver.answer ("New Level", d ->
			{
			all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (z, SI.METER));
			guiCheckBox setActive = all (d, guiCheckBox.class).get (0);
			if (setActive.isSelected() != active)
				setActive.doClick (0);
			}, "OK");
		JobDriver.press (menu ("Model"), "New Level...");
		return JobDriver.await (() -> md.floors.getMembers (Floor.class).size() > before
			? md.floors.getMembers (Floor.class).stream().filter (f -> f.getWorkingZ().getValue (SI.METER) == z).findFirst() : Optional.empty());
		}

	static Floor levelAt (EvdatorData md, double z)
		{
		return md.floors.getMembers (Floor.class).stream().filter (f -> f.getWorkingZ().getValue (SI.METER) == z).findFirst().orElseThrow();
		}

	@Test
	void newLevelFromTheModelMenu()
		{
		EvdatorData md = TestApp.newModel();
		Floor ground = md.floors.getActive();
		Floor second = newLevel (md, 3, true);
		assertSame (second, md.floors.getActive());
		assertEquals (3, second.getDefaultHeight().getValue (SI.METER), 1e-9, "height predicted from the level below");
		Floor third = newLevel (md, 6, false);
		assertSame (second, md.floors.getActive());
		assertEquals (List.of (ground, second, third), List.copyOf (md.floors.getMembers (Floor.class)), "levels sorted by elevation");
		TestApp.onEdt (() -> Undo.UI_HOOK_UNDO_MAJOR.actionPerformed (null));
		assertEquals (2, md.floors.getMembers (Floor.class).size());
		// a second level at an elevation in use is refused; the dialog stays open until cancelled
		String[] refusal = new String[1];
		JobDriver.answer ("New Level", d ->
			{
			all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (3, SI.METER));
			JobDriver.answer ("Invalid Location", e -> refusal[0] = all (e, javax.swing.JLabel.class).get (0).getText(), "OK");
			JobDriver.button (d, "OK").doClick (0);
			}, "Cancel");
		JobDriver.press (menu ("Model"), "New Level...");
		JobDriver.await (() -> java.util.Optional.ofNullable (refusal[0]));
		assertTrue (refusal[0].contains ("already exists"), refusal[0]);
		assertEquals (2, md.floors.getMembers (Floor.class).size());
		}

	@Test
	void activeLevelChooserAndSetActiveLevel()
		{
		EvdatorData md = TestApp.newModel();
		Floor ground = md.floors.getActive();
		Floor second = newLevel (md, 3, false);
		FloorComboBox chooser = TestApp.onEdt (() -> all (TestApp.get().getMainFrame().getContentPane(), FloorComboBox.class).get (0));
		TestApp.onEdt (() -> assertEquals (List.of (second, ground), List.of (chooser.getItemAt (0), chooser.getItemAt (1)), "highest first"));
		TestApp.onEdt (() -> chooser.setSelectedItem (second));
		TestApp.onEdt (() -> {});
		assertSame (second, md.floors.getActive());
		assertTrue (second.isVisible() && ground.isVisible(), "the level below stays shown");
		RoomJobsTest.select (md, ground);
		RoomJobsTest.context ("Set Active Level");
		assertSame (ground, md.floors.getActive());
		assertFalse (second.isVisible(), "levels above the active one are hidden");
		TestApp.onEdt (() -> assertSame (ground, chooser.getSelectedItem(), "the chooser follows"));
		}

	@Test
	void showAllLevelsAndShowLowerLevel()
		{
		EvdatorData md = TestApp.newModel();
		Floor ground = md.floors.getActive();
		Floor second = newLevel (md, 3, true);
		JobDriver.press (menu ("View"), "Show Lower Level");
		assertFalse (md.floorOptions.get (FloorOptions.SHOW_LOWER_FLOOR));
		assertFalse (ground.isVisible());
		JobDriver.press (menu ("View"), "Show All Levels");
		assertTrue (ground.isVisible() && second.isVisible());
		JobDriver.press (menu ("View"), "Show Lower Level");
		assertTrue (md.floorOptions.get (FloorOptions.SHOW_LOWER_FLOOR));
		}

	/** The level's ribbon edits its elevation and default room height. */
	@Test
	void levelPropertiesInTheRibbon()
		{
		EvdatorData md = TestApp.newModel();
		Floor second = newLevel (md, 3, false);
		RoomJobsTest.select (md, second);
		MerlinUDF elevation = JobDriver.await (() -> all (TestApp.get().getModelView().getMainPanel(), MerlinUDF.class).stream()
			.filter (f -> f.isShowing() || f.getParent() != null).filter (f -> "3 m".equals (f.getText())).findFirst());
		commit (elevation, 4.5);
		assertEquals (4.5, second.getWorkingZ().getValue (SI.METER), 1e-9);
		MerlinUDF height = JobDriver.await (() -> all (TestApp.get().getModelView().getMainPanel(), MerlinUDF.class).stream()
			.filter (f -> f != elevation && "3 m".equals (f.getText())).findFirst());
		commit (height, 4);
		assertEquals (4, second.getDefaultHeight().getValue (SI.METER), 1e-9);
		}

	/** Types meters into a ribbon field and leaves it, as a user does. */
	static void commit (MerlinUDF fld, double meters)
		{
		TestApp.onEdt (() ->
			{
			fld.setText (String.valueOf (meters));
			for (FocusListener l : fld.getFocusListeners())
				l.focusLost (new FocusEvent (fld, FocusEvent.FOCUS_LOST));
			});
		TestApp.onEdt (() -> {});
		}

	/** Moved components go to the level they lie on (a new one where there is none); with auto sorting off, Sort by Level does it. */
	@Test
	void levelSorting()
		{
		EvdatorData md = TestApp.newModel();
		RoomJobsTest.rect ("New Room", 0, 0, 4, 3);
		SchematicRoom room = RoomJobsTest.rooms (md).get (0);
		JobDriver.answer ("Set Z", d -> all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (6, SI.METER)), "OK");
		RoomJobsTest.context ("Set Z...");
		Floor top = levelAt (md, 6);
		assertTrue (md.hierarchy.isDescendent (top, room), "a level was made at 6 m for the room");
		RoomJobsTest.select (md);
		guiMultiStateCheckBox autoSort = JobDriver.await (() -> all (TestApp.get().getModelView().getMainPanel(), guiMultiStateCheckBox.class).stream()
			.filter (b -> b.getText().equals (FloorOptions.AUTO_SELECT_FLOOR.getDisplayName())).findFirst());
		TestApp.onEdt (() -> autoSort.doClick (0));
		TestApp.onEdt (() -> {});
		assertFalse (md.floorOptions.get (FloorOptions.AUTO_SELECT_FLOOR));
		RoomJobsTest.select (md, room);
		JobDriver.answer ("Set Z", d -> all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (0, SI.METER)), "OK");
		RoomJobsTest.context ("Set Z...");
		assertTrue (md.hierarchy.isDescendent (top, room), "stays on its level");
		RoomJobsTest.context ("Sort by Level");
		assertTrue (md.hierarchy.isDescendent (levelAt (md, 0), room));
		}
	}
