/*
 * Checks the model tree beside the model view: how its rows read, the collapse-all and expand-all
 * buttons, and auto-expand following the model selection. It also checks that tree selection
 * becomes the model selection, that a double click runs the default action, and what the context
 * menu offers. rows renders each visible row on the EDT through the tree's own cell renderer and
 * indents it by depth, so assertions compare what a user reads. The tests share the application's
 * single tree, reached through tree(), and each one starts from a new model.
 */
package evdator.treeview;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.views.View;
import evdator.feature.views.ViewFeature;
import evdator.feature.views.ViewRoot;

/** The model tree beside the model view. */
class TreeViewJobsTest
	{
	/** The rows of the tree as the user sees them (the renderer's text), "+" for expanded. */
	static List<String> rows (TreeView tv)
		{
		return TestApp.onEdt (() ->
			{
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < tv.getRowCount(); i++)
				{
				Object v = tv.getPathForRow (i).getLastPathComponent();
				// The renderer is called with fixed flags, so a row's text does not depend on its
				// state; the " +" comes from isExpanded.
				JLabel l = (JLabel) tv.getCellRenderer().getTreeCellRendererComponent (tv, v, false, false, false, i, false);
				// A top-level entry has a path count of 2 and gets no indent; each deeper level
				// adds two spaces.
				rows.add ("  ".repeat (tv.getPathForRow (i).getPathCount() - 2) + l.getText() + (tv.isExpanded (i) ? " +" : ""));
				}
			return rows;
			});
		}

	static TreeView tree()
		{
		return TestApp.get().getTreeView();
		}

	@Test
	void treeShowsTheModelByEntryPoints()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		List<String> rows = rows (tree());
		assertTrue (rows.containsAll (List.of ("Views +", "  Default", "Levels +", "  Level 0 m +", "    Zone 01", "Flow Paths")), rows.toString());
		// the active view is bold
		int row = rows.indexOf ("  Default");
		Object def = tree().getPathForRow (row).getLastPathComponent();
		// Boldness is read from the component the renderer returns for the Default view's row.
		assertTrue (TestApp.onEdt (() -> tree().getCellRenderer().getTreeCellRendererComponent (tree(), def, false, false, true, row, false).getFont().isBold()));
		}

	@Test
	void collapseAllAndExpandAll()
		{
		TestApp.newModel();
		TestApp.onEdt (() -> tree().getCollapseAllButton().doClick());
		// After collapsing, no row is indented and none is expanded.
		assertTrue (rows (tree()).stream().noneMatch (r -> r.startsWith (" ") || r.endsWith ("+")), rows (tree()).toString());
		TestApp.onEdt (() -> tree().getExpandAllButton().doClick());
		List<String> rows = rows (tree());
		assertTrue (rows.containsAll (List.of ("Views +", "  Default +", "Levels +", "  Level 0 m +")), rows.toString());
		}

	@Test
	void autoExpandShowsTheModelSelection()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		TreeView tv = tree();
		// As the checks that follow show, this click leaves auto-expand off, so selecting the room
		// does not open the tree; the next click turns it on.
		TestApp.onEdt (() -> { tv.getCollapseAllButton().doClick(); tv.getAutoExpandButton().doClick(); md.selection.clear(); md.selection.set (room); });
		flush();
		assertFalse (rows (tv).contains ("    Zone 01"));
		TestApp.onEdt (() -> tv.getAutoExpandButton().doClick());
		flush();
		assertTrue (rows (tv).contains ("    Zone 01"), rows (tv).toString());
		assertSame (room, tv.getSelectionPath().getLastPathComponent());
		}

	@Test
	void treeSelectionIsTheModelSelection()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		TreeView tv = tree();
		int row = rows (tv).indexOf ("Views +");
		// Selecting the Views row makes the view root the model selection.
		TestApp.onEdt (() -> tv.setSelectionRow (row));
		flush();
		assertEquals (List.of (md.getComponentData (ViewFeature.GUID)), List.copyOf (md.selection.getSelected (Object.class)));
		}

	@Test
	void doubleClickRunsTheDefaultAction()
		{
		EvdatorData md = TestApp.newModel();
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		// Clearing the selection lets New View run, and the new view becomes the active one.
		select (md);
		menu ("View", "New View");
		assertNotSame (def, root.getActiveView());
		TreeView tv = tree();
		select (md, def);
		assertEquals ("Set Active", tv.getCurrentDoubleClickAction().getName());
		Rectangle r = tv.getPathBounds (tv.getSelectionPath());
		// A single press with a click count of 2 is taken as the double click.
		TestApp.onEdt (() -> tv.dispatchEvent (new MouseEvent (tv, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1)));
		flush();
		assertSame (def, root.getActiveView());
		}

	@Test
	void contextMenuOffersWhatTheSelectionAllows()
		{
		EvdatorData md = TestApp.newModel();
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		select (md);
		menu ("View", "New View");
		// The first member of the root is the default view.
		View def = (View) root.getMembers().iterator().next();
		select (md, def);
		JPopupMenu menu = TestApp.onEdt (() -> TestApp.get().getContextMenu());
		List<String> items = new ArrayList<>();
		for (Component c : menu.getComponents())
			if (c instanceof JMenuItem mi)
				items.add (mi.getText() + (mi.getFont().isBold() ? " (bold)" : ""));
		// the default action is bold; New View (only for groups or nothing selected) is left out
		assertTrue (items.containsAll (List.of ("Set Active (bold)", "Duplicate View", "Rename...", "Delete...", "Properties...")), items.toString());
		assertFalse (items.contains ("New View"), items.toString());
		// nothing selected: New View is offered; left-out submenus leave no separator at the top
		select (md);
		JPopupMenu empty = TestApp.onEdt (() -> TestApp.get().getContextMenu());
		assertFalse (empty.getComponent (0) instanceof JPopupMenu.Separator);
		// The menu for an empty selection is expected to hold a New View item.
		button (empty, "New View");
		}
	}
