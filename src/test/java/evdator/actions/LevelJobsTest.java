/*
 * Tests levels the way a user makes and uses them: Model > New Level, the active-level chooser,
 * the View level options, the ribbon fields and the context commands that move rooms between
 * levels. newLevel arms a handler for the New Level dialog, runs the menu item and then waits
 * until the level count has grown and a level sits at the requested elevation. levelAt finds a
 * level by exact elevation. noTool runs after each test so the next one starts with no tool
 * active.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;


import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;

import evdator.JobKit;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.FloorComboBox;
import evdator.gui.MerlinUDF;

/** Levels as a user makes and uses them. */
class LevelJobsTest
	{
	@AfterEach
	void noTool()
		{
		// Clears the active tool so that drawing or context commands from one test do not carry
		// into the next.
		JobKit.noTool();
		}

	/** Model > New Level..., the dialog answered with the location z (m), active or not. */
	static Floor newLevel (EvdatorData md, double z, boolean active)
		{
		// The count is taken first so the await below succeeds only once a level has actually been
		// added.
		int before = md.floors.getMembers (Floor.class).size();
		answer ("New Level", d ->
			{
			// The first unit field of the dialog is the location; it is given in metres.
			all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (z, SI.METER));
			guiCheckBox setActive = all (d, guiCheckBox.class).get (0);
			// The check box is clicked only when its state differs, so it ends equal to active
			// whichever way it started.
			if (setActive.isSelected() != active)
				setActive.doClick (0);
			}, "OK");
		menu ("Model", "New Level...");
		// Returning Optional.empty keeps await polling. The elevation match is exact equality in
		// metres, so z must be the same double that was entered, such as 3.0 for 3.
		return await (() -> md.floors.getMembers (Floor.class).size() > before
			? md.floors.getMembers (Floor.class).stream().filter (f -> f.getWorkingZ().getValue (SI.METER) == z).findFirst() : Optional.empty());
		}

	static Floor levelAt (EvdatorData md, double z)
		{
		// orElseThrow makes the calling test fail when no level has exactly this elevation.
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
		// Elevations 0, 3 and 6 m give the order ground, second, third, even though third was
		// added last.
		assertEquals (List.of (ground, second, third), List.copyOf (md.floors.getMembers (Floor.class)), "levels sorted by elevation");
		// Undo removes the last level added, the one at 6 m, so two remain.
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (2, md.floors.getMembers (Floor.class).size());
		// a second level at an elevation in use is refused; the dialog stays open until cancelled
		String[] refusal = new String[1];
		answer ("New Level", d ->
			{
			all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (3, SI.METER));
			// The Invalid Location handler is armed before OK is clicked, and it records the text
			// of the first label of the refusal.
			answer ("Invalid Location", e -> refusal[0] = all (e, javax.swing.JLabel.class).get (0).getText(), "OK");
			button (d, "OK").doClick (0);
			}, "Cancel");
		menu ("Model", "New Level...");
		// The wait polls until the refusal handler has stored its text.
		await (() -> java.util.Optional.ofNullable (refusal[0]));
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
		// The chooser lists levels from the highest down: second at 3 m, then ground at 0 m.
		TestApp.onEdt (() -> assertEquals (List.of (second, ground), List.of (chooser.getItemAt (0), chooser.getItemAt (1)), "highest first"));
		TestApp.onEdt (() -> chooser.setSelectedItem (second));
		flush();
		assertSame (second, md.floors.getActive());
		assertTrue (second.isVisible() && ground.isVisible(), "the level below stays shown");
		// Selecting the ground level and using the context command makes it active again, which
		// hides the level above it.
		select (md, ground);
		context ("Set Active Level");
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
		// The first toggle turns the option off, so it must start on; with second active, ground
		// is then hidden.
		menu ("View", "Show Lower Level");
		assertFalse (md.floorOptions.get (FloorOptions.SHOW_LOWER_FLOOR));
		assertFalse (ground.isVisible());
		// Show All Levels shows both levels; the next Show Lower Level click turns the option back
		// on.
		menu ("View", "Show All Levels");
		assertTrue (ground.isVisible() && second.isVisible());
		menu ("View", "Show Lower Level");
		assertTrue (md.floorOptions.get (FloorOptions.SHOW_LOWER_FLOOR));
		}

	/** The level's ribbon edits its elevation and default room height. */
	@Test
	void levelPropertiesInTheRibbon()
		{
		EvdatorData md = TestApp.newModel();
		Floor second = newLevel (md, 3, false);
		select (md, second);
		// The elevation field is found by its text "3 m". await retries because the ribbon is
		// built after the selection changes.
		MerlinUDF elevation = await (() -> all (TestApp.get().getModelView().getMainPanel(), MerlinUDF.class).stream()
			.filter (f -> f.isShowing() || f.getParent() != null).filter (f -> "3 m".equals (f.getText())).findFirst());
		leave (elevation, "4.5");
		assertEquals (4.5, second.getWorkingZ().getValue (SI.METER), 1e-9);
		// The default-height field also reads "3 m", so the elevation field is excluded by
		// identity.
		MerlinUDF height = await (() -> all (TestApp.get().getModelView().getMainPanel(), MerlinUDF.class).stream()
			.filter (f -> f != elevation && "3 m".equals (f.getText())).findFirst());
		leave (height, "4.0");
		assertEquals (4, second.getDefaultHeight().getValue (SI.METER), 1e-9);
		}

	/** Moved components go to the level they lie on (a new one where there is none); with auto sorting off, Sort by Level does it. */
	@Test
	void levelSorting()
		{
		EvdatorData md = TestApp.newModel();
		// Draws a 4 m by 3 m room with the New Room tool.
		rect ("New Room", 0, 0, 4, 3);
		SchematicRoom room = rooms (md).get (0);
		// Setting the room's Z to 6 m, where no level exists, is expected to create a level at 6 m
		// and put the room on it.
		answer ("Set Z", d -> all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (6, SI.METER)), "OK");
		context ("Set Z...");
		Floor top = levelAt (md, 6);
		assertTrue (md.hierarchy.isDescendent (top, room), "a level was made at 6 m for the room");
		assertEquals (6, room.getBounds().getMinZ(), 1e-9);
		select (md);
		// The automatic-sorting box is found by the display name of the floor option it edits.
		guiMultiStateCheckBox autoSort = await (() -> all (TestApp.get().getModelView().getMainPanel(), guiMultiStateCheckBox.class).stream()
			.filter (b -> b.getText().equals (FloorOptions.AUTO_SELECT_FLOOR.getDisplayName())).findFirst());
		TestApp.onEdt (() -> autoSort.doClick (0));
		flush();
		assertFalse (md.floorOptions.get (FloorOptions.AUTO_SELECT_FLOOR));
		select (md, room);
		// With automatic sorting now off, moving the room down to 0 m leaves it on the 6 m level.
		answer ("Set Z", d -> all (d, MerlinUDF.class).get (0).setValue (new UnitDouble (0, SI.METER)), "OK");
		context ("Set Z...");
		assertTrue (md.hierarchy.isDescendent (top, room), "stays on its level");
		// Sort by Level then moves it to the level at 0 m.
		context ("Sort by Level");
		assertTrue (md.hierarchy.isDescendent (levelAt (md, 0), room));
		}
	}
