/*
 * Drives the Edit menu, the tool bar's Redo button and the context menu against the one shared
 * program from TestApp, then checks the model's rooms, flow paths, names, groups, visibility and
 * selection, and that Undo brings them back. Most tests start from TestApp.newModel and build a 4
 * x 3 room and a flow path with the JobKit helpers. Answers for the dialogs an action opens are
 * registered before the action runs and awaited after it, so the title of each dialog can be
 * checked. Only copyPasteAddsAFreshCopy carries @Order, so it runs ahead of the unannotated tests,
 * which rely on nothing from each other.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.copypaste.Paste;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.NewGroupDlg;

/** The Edit menu's jobs and the context menu's edit actions, run as the user runs them. */
@TestMethodOrder (MethodOrderer.OrderAnnotation.class)
class EditJobsTest
	{
	// Gives the text of each JMenuItem that JobKit's all finds under menu, in the order all
	// returns them; the tests use it to read the undo and redo drop-down lists.
	private static List<String> texts (JMenu menu)
		{
		return all (menu, JMenuItem.class).stream().map (JMenuItem::getText).toList();
		}

	// The flow-path tree is the model's component data stored under the flow-paths feature's GUID;
	// the generic return of getComponentData lets the result bind to FlowPathRoot.
	private static FlowPathRoot flowPaths (EvdatorData md)
		{
		return md.getComponentData (FlowPathsFeature.GUID);
		}

	@Test
	void undoAndRedoWithTheirRecentLists()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		flowPath (md, new Point3d (2, 1, 1), EAST);
		JMenu edit = menu ("Edit");
		// Edit's components 0 and 2 are taken to be the Undo and Redo drop-down submenus; the
		// casts fail if the menu layout moves them.
		JMenu undos = (JMenu) edit.getMenuComponent (0);
		JMenu redos = (JMenu) edit.getMenuComponent (2);
		// The newest step comes first, and only the first entry carries the Undo prefix, so the
		// undo list reads Create Flow Path and then New Room.
		assertEquals (List.of ("Undo Create Flow Path", "New Room"), texts (undos).subList (0, 2));
		// the older entry undoes both steps
		TestApp.onEdt (() -> undos.getItem (1).doClick());
		flush();
		assertTrue (md.floors.flatten (SchematicRoom.class).isEmpty());
		assertTrue (flowPaths (md).flatten (FlowPath.class).isEmpty());
		// After both steps are undone, the redo list offers them oldest first, with the prefix on
		// the first entry.
		assertEquals (List.of ("Redo New Room", "Create Flow Path"), texts (redos));
		// A major redo replays only New Room: the room is back while the flow path stays undone.
		run (Undo.UI_HOOK_REDO_MAJOR);
		assertEquals (1, md.floors.flatten (SchematicRoom.class).size());
		assertTrue (flowPaths (md).flatten (FlowPath.class).isEmpty());
		// the tool bar's Redo button
		TestApp.onEdt (() -> find (find (TestApp.get().getMainFrame().getContentPane(), Undo.RedoDropdownButton.class), JButton.class).doClick());
		flush();
		assertEquals (1, flowPaths (md).flatten (FlowPath.class).size());
		// The redone flow path starts in the very room object that the redo restored, not in a
		// copy of it.
		assertSame (md.floors.flatten (SchematicRoom.class).iterator().next(), flowPaths (md).flatten (FlowPath.class).iterator().next().get (FlowPath.START_COMP));
		}

	@Test
	void undoEditPassesOverSelectionSteps()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		// 'zone 01' differs in case from the room's name 'Zone 01', and the Find still selects the
		// room.
		var asked = answerInput ("zone 01");
		run (FindAction.UI_HOOK);
		assertEquals ("Find", await (asked).title());
		assertEquals (List.of (r), new ArrayList<> (md.selection.getSelected (Object.class)));
		// The selection change that Find made does not stop the major undo, which reaches back to
		// the flow path.
		run (Undo.UI_HOOK_UNDO_MAJOR); // undoes the find and the flow path
		assertTrue (flowPaths (md).flatten (FlowPath.class).isEmpty());
		assertEquals (1, md.floors.flatten (SchematicRoom.class).size());
		// a text no name holds selects nothing and says so
		asked = answerInput ("nothing-like-this");
		// Two answers are queued here: the text for the Find input, then OK for the message that
		// nothing matched.
		var told = answerOption (JOptionPane.OK_OPTION);
		run (FindAction.UI_HOOK);
		await (asked);
		await (told);
		// Only checks that the flow path did not become the selection; what stays selected after a
		// failed search is not fixed by this test.
		assertNotEquals (fp, md.selection.getSelected (Object.class).stream().findFirst().orElse (null));
		}

	/** The first act after start selects the level: Edit > Copy follows that first selection. */
	@Test
	@Order (1)
	void copyPasteAddsAFreshCopy()
		{
		// Uses get, not newModel, so the model is still the one that start-up left, with its
		// active level.
		EvdatorData md = TestApp.get().getData();
		select (md, md.floors.getActive());
		menu ("Edit", "Copy");
		// Paste becomes enabled once something has been copied, which shows that Edit > Copy took
		// the level.
		assertTrue (Paste.UI_HOOK.isEnabled(), "the level was copied");
		md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		select (md, r);
		context ("Copy");
		context ("Paste");
		List<SchematicRoom> rooms = new ArrayList<> (md.floors.flatten (SchematicRoom.class));
		assertEquals (2, rooms.size());
		// The test does not rely on the order flatten returns: the copy is whichever of the two
		// rooms is not r.
		SchematicRoom copy = rooms.get (0) == r ? rooms.get (1) : rooms.get (0);
		assertNotEquals (r.getName(), copy.getName());
		assertEquals (List.of (copy), new ArrayList<> (md.selection.getSelected (Object.class)));
		// One plain undo removes the pasted room and leaves r as the only room.
		run (Undo.UI_HOOK_UNDO);
		assertEquals (List.of (r), new ArrayList<> (md.floors.flatten (SchematicRoom.class)));
		// pasted with another level active, the copy goes up onto that level
		SchematicRoom upper = upperRoom (md);
		Floor upperLevel = (Floor) md.hierarchy.getParent (upper);
		select (md, upperLevel);
		// Set Active Level makes upperLevel the level that the next paste goes onto.
		context ("Set Active Level");
		context ("Paste");
		SchematicRoom pasted = md.selection.getSelected (SchematicRoom.class).iterator().next();
		assertTrue (md.hierarchy.isDescendent (upperLevel, pasted));
		// The pasted room's base sits at the upper level's 3 m, to within 1e-9.
		assertEquals (3.0, pasted.getBounds().getMinZ(), 1e-9);
		}

	/** A 4 x 3 room drawn at 3 m: the model gets a level there for it. */
	private static SchematicRoom upperRoom (EvdatorData md)
		{
		TestApp.onEdt (() ->
			{
			// Runs the rectangle room tool directly with an ADD geometry builder: z at 3 m,
			// corners (0, 0) and (4, 3), then complete, as a drawn 4 x 3 room would.
			RectBuilder rb = new RectBuilder (new RoomGeomBuilder (RoomGeomBuilder.BooleanOp.ADD, null));
			rb.setZLoc (new UnitDouble (3, SI.METER));
			rb.setP1 (new Point2d (0, 0), true);
			rb.setP2 (new Point2d (4, 3), true);
			rb.complete (null);
			});
		flush();
		// The new room is read back from the selection, so this helper depends on complete leaving
		// that room selected.
		return md.selection.getSelected (SchematicRoom.class).iterator().next();
		}

	@Test
	void deleteTakesTheObjectsUsingIt()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		SourceSink src = source (md, r, "CO2");
		// The species is reached through the source's element, so it is exactly the object the
		// source uses.
		Species sp = src.get (SourceSink.ELEMENT).get (SourceSinkElement.SPECIES);
		select (md, sp);
		// The Delete confirmation is found by its title and answered with its OK button.
		var asked = when (d -> "Delete".equals (d.getTitle()), d -> ((guiDialog) d).getButton (guiDialog.OK).doClick());
		run (Delete.UI_HOOK);
		await (asked);
		assertTrue (md.<SpeciesRoot>getComponentData (SpeciesData.GUID).flatten (Species.class).isEmpty());
		assertFalse (md.hierarchy.isDescendent (md, src), "the source using the species went with it");
		run (Undo.UI_HOOK_UNDO);
		assertTrue (md.hierarchy.isDescendent (md, src));
		// Undo puts back the same species object in the source's element, not a copy.
		assertSame (sp, src.get (SourceSink.ELEMENT).get (SourceSinkElement.SPECIES));
		}
	
	@Test
	void hideShowAndShowOnlySelected()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		select (md, r);
		context ("Hide");
		assertFalse (r.get (EvdatorData.VISIBILITY));
		context ("Show");
		assertTrue (r.get (EvdatorData.VISIBILITY));
		select (md, fp);
		// Show Only Selected with the flow path selected hides every other object, the room among
		// them.
		context ("Show Only Selected");
		assertFalse (r.get (EvdatorData.VISIBILITY));
		assertTrue (fp.get (EvdatorData.VISIBILITY));
		run (ShowAll.UI_HOOK);
		assertTrue (r.get (EvdatorData.VISIBILITY));
		run (Undo.UI_HOOK_UNDO);
		// One undo turns back all of Show All, leaving the room hidden again as Show Only Selected
		// had left it.
		assertFalse (r.get (EvdatorData.VISIBILITY), "Show All is one undo step");
		}

	@Test
	void renameChecksTheName()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		// A second flow path at the same place and direction supplies a taken name for the
		// duplicate check and a partner for the rename of several at once.
		FlowPath fp2 = flowPath (md, new Point3d (2, 1, 1), EAST);
		select (md, r);
		var asked = answerInput ("Kitchen");
		context ("Rename...");
		assertEquals ("Rename", await (asked).title());
		assertEquals ("Kitchen", r.getName());
		run (Undo.UI_HOOK_UNDO);
		// 'Zone 01' is the room's first name, the one that undo returns to.
		assertEquals ("Zone 01", r.getName());
		// names that are empty, or taken where names are unique (flow paths), are refused
		for (String bad : new String[] {" ", fp2.getName().toUpperCase()})
			{
			var told = answerOption (JOptionPane.OK_OPTION);
			// RenameAction.rename is called directly; it returns false when it refuses a name,
			// after a message titled Rename that is answered with OK.
			assertFalse (TestApp.onEdt (() -> RenameAction.rename (md, null, List.of (fp), bad)));
			assertEquals ("Rename", await (told).title());
			// The refused name left fp's name different from fp2's.
			assertNotEquals (fp2.getName(), fp.getName());
			}
		// several at once get numbered names
		assertTrue (TestApp.onEdt (() -> RenameAction.rename (md, null, List.of (fp, fp2), "Door")));
		// With two objects the first takes the name as given and the second gets the suffix _2.
		assertEquals (List.of ("Door", "Door_2"), List.of (fp.getName(), fp2.getName()));
		}

	@Test
	void sortAlphabeticallyOrdersTheGroup()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		List<FlowPath> fps = List.of (flowPath (md, new Point3d (2, 1, 1), EAST), flowPath (md, new Point3d (2, 1, 1), EAST), flowPath (md, new Point3d (2, 1, 1), EAST));
		// The expected order, path 2, Path 9, path 10, shows the sort ignores case and compares
		// the numbers by value, where a plain text sort would put path 10 before path 2.
		String[] names = {"path 10", "Path 9", "path 2"};
		TestApp.onEdt (() -> { for (int i = 0; i < 3; i++) fps.get (i).setName (names[i]); });
		select (md, flowPaths (md));
		context ("Sort Alphabetically");
		assertEquals (List.of ("path 2", "Path 9", "path 10"), flowPaths (md).getMembers().stream().map (o -> ((FlowPath) o).getName()).toList());
		run (Undo.UI_HOOK_UNDO);
		// Undo puts the members back in the order they held before the sort.
		assertEquals (List.of (names), flowPaths (md).getMembers().stream().map (o -> ((FlowPath) o).getName()).toList());
		}

	@Test
	void changeGroupMovesIntoANewSubgroup()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		select (md, fp);
		// Clicks each checkbox in the group chooser, types East into its text field and presses
		// OK; the test checks only where fp ends up.
		var asked = when (d -> d instanceof ChangeGroupAction.GroupChooserDlg, d ->
			{
			for (JCheckBox cb : all (d, JCheckBox.class))
				cb.doClick();
			find (d, guiTextField.class).setText ("East");
			((guiDialog) d).getButton (guiDialog.OK).doClick();
			});
		context ("Change Group Node...");
		await (asked);
		Composite<?> parent = (Composite<?>) md.hierarchy.getParent (fp);
		assertEquals ("East", parent.getName());
		// The new group East sits directly under the flow-path root, with fp inside it.
		assertSame (flowPaths (md), md.hierarchy.getParent (parent));
		run (Undo.UI_HOOK_UNDO);
		// One undo moves fp back to the root itself.
		assertSame (flowPaths (md), md.hierarchy.getParent (fp));
		}

	@Test
	void newGroupNodeUnderTheSelectedGroup()
		{
		EvdatorData md = TestApp.newModel();
		// With the flow-path root selected, the new group is made under that root.
		select (md, flowPaths (md));
		var asked = when (d -> d instanceof NewGroupDlg, d ->
			{
			find (d, guiTextField.class).setText ("West Wing");
			((guiDialog) d).getButton (guiDialog.OK).doClick();
			});
		context ("New Group Node...");
		await (asked);
		// The fresh model's flow-path root had no members, so its first member is the new group.
		Composite<?> group = (Composite<?>) flowPaths (md).getMembers().iterator().next();
		assertEquals ("West Wing", group.getName());
		assertEquals (List.of (group), new ArrayList<> (md.selection.getSelected (Object.class)));
		}

	@Test
	void disableAndEnable()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		select (md, r);
		assertFalse (EnableAction.UI_ENABLE_HOOK.isEnabled(), "an enabled room offers only Disable");
		context ("Disable");
		assertFalse (r.get (EvdatorData.ENABLED));
		// Once the room is disabled, Disable turns off and Enable is the action offered.
		assertFalse (EnableAction.UI_DISABLE_HOOK.isEnabled());
		context ("Enable");
		assertTrue (r.get (EvdatorData.ENABLED));
		}

	@Test
	void selectSubitemsAndReferencingObjects()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		SourceSink src = source (md, r, "CO2");
		// Select Subitems on the active level gives the room alone as the selection.
		select (md, md.activeFloor());
		context ("Select Subitems");
		assertEquals (List.of (r), new ArrayList<> (md.selection.getSelected (Object.class)));
		// From the room, the source is the only object selected as referencing it.
		context ("Select Referencing Objects");
		assertEquals (List.of (src), new ArrayList<> (md.selection.getSelected (Object.class)));
		// The flow path's element is selected; its Referencing Objects dialog is read item by item
		// as text and then disposed.
		select (md, fp.get (FlowPath.FLOW_ELEMENT));
		List<String> listed = new ArrayList<>();
		var shown = when (d -> "Referencing Objects".equals (d.getTitle()), d ->
			{
			JList<?> list = find (d, JList.class);
			for (int i = 0; i < list.getModel().getSize(); i++)
				listed.add (String.valueOf (list.getModel().getElementAt (i)));
			d.dispose();
			});
		context ("Show Referencing Objects...");
		await (shown);
		assertEquals (List.of (fp.getName()), listed);
		}
	
	@Test
	void advancedSearchSelectsByProperty()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom low = room (md, 0, 0, 4, 3);
		SchematicRoom high = room (md, 5, 0, 8, 3);
		// Only the second room is raised to 3.5 m, so a search for Height > 3.0 matches one of the
		// two rooms.
		TestApp.onEdt (() -> high.set (ISchematicRoom.HEIGHT, new UnitDouble (3.5, SI.METER)));
		press (menu ("Edit"), "Advanced Search...");
		assertEquals ("1 object(s) found", search ("Advanced Search", "Zone", "Height", ">", 3.0));
		assertEquals (List.of (high), new ArrayList<> (md.selection.getSelected (Object.class)));
		// in the selection: only the low room is searched
		select (md, low);
		context ("Advanced Search in Selection...");
		// Searching only the selected low room finds nothing, and search skips Select All because
		// that button is disabled.
		assertEquals ("0 object(s) found", search ("Advanced Search in Selection", "Zone", "Height", ">", 3.0));
		}

	/** In the open search dialog: finds objects of type whose prop compares (op) to value, selects them all; the result line. */
	@SuppressWarnings ("unchecked")
	private static String search (String title, String type, String prop, String op, double value)
		{
		flush();
		return TestApp.onEdt (() ->
			{
			Dialog dlg = null;
			// Takes the last showing dialog with the given title among all windows; the assertion
			// fails the test when none is open.
			for (Window w : Window.getWindows())
				if (w instanceof Dialog d && d.isShowing() && title.equals (d.getTitle()))
					dlg = d;
			assertNotNull (dlg, title);
			List<JComboBox> boxes = all (dlg, JComboBox.class);
			choose (boxes.get (0), type);
			choose (boxes.get (1), prop);
			// The combo boxes are listed again after the property is chosen, so the operator box
			// is taken from the dialog as it stands at that moment.
			boxes = all (dlg, JComboBox.class);
			choose (boxes.get (2), op);
			// The value is set in metres, the unit of the Height property that the tests search.
			all (dlg, ValueField.class).get (0).setValue (new UnitDouble (value, SI.METER));
			for (JButton b : all (dlg, JButton.class))
				if ("Find".equals (b.getText()))
					b.doClick();
			// The result line is the first label whose text ends in 'found', or the empty string
			// when there is none.
			String found = all (dlg, JLabel.class).stream().map (JLabel::getText).filter (t -> t != null && t.endsWith ("found")).findFirst().orElse ("");
			for (JButton b : all (dlg, JButton.class))
				if ("Select All".equals (b.getText()) && b.isEnabled())
					b.doClick();
			// Disposing the dialog here keeps later searches from finding it among the windows.
			dlg.dispose();
			return found;
			});
		}

	private static void choose (JComboBox<?> box, String label)
		{
		// Matches each item's String.valueOf text exactly and selects that index; when no item
		// matches, the test fails with the label and 'not offered'.
		for (int i = 0; i < box.getItemCount(); i++)
			if (label.equals (String.valueOf (box.getItemAt (i))))
				{
				box.setSelectedIndex (i);
				return;
				}
		fail (label + " not offered");
		}
	}
