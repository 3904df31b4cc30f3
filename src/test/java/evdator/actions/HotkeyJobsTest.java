/*
 * Tests keyboard shortcuts end to end: editing one in the Preferences shortcut editor, its storage
 * in the hotkeys file, loading it back, and pressing it. After each test, restoreDefaults resets
 * every action id to its default keystroke and deletes the saved file, so no binding carries over.
 * press imitates Swing's window-level key dispatch. It finds the action bound to a keystroke in a
 * component's WHEN_IN_FOCUSED_WINDOW input map, invokes it on the event thread, then flushes.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import thunderheadeng.io.KeyboardAcceleratorIO;

import evdator.EvdatorApp;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.NewFlowPath1Pt;
import evdator.feature.views.SectionBox;
import evdator.feature.views.ViewFeature;
import evdator.feature.views.ViewRoot;

/** Keyboard shortcuts: edited in Preferences, saved and loaded, pressed. */
class HotkeyJobsTest
	{
	/**
	 * Ctrl+Alt+N is the replacement shortcut used by most tests here; restoreDefaults takes it off
	 * again.
	 */
	private static final KeyStroke NEW_KEY = KeyStroke.getKeyStroke ("ctrl alt N");

	@AfterEach
	void restoreDefaults()
		{
		EvdatorApp app = TestApp.get();
		var ui = app.getHotkeys().getUiHelper();
		// The reset runs on the event thread because setting a keystroke updates Swing menus and
		// input maps.
		TestApp.onEdt (() -> ui.getActionIds().forEach (id -> ui.setKeyStroke (id, ui.getDefaultKeyStroke (id))));
		// Deleting the file keeps a later test's load or file check from seeing this test's keys.
		app.getHotkeys().getIoHelper (app).getFile().delete();
		}

	/** Presses ks where c binds it in its window, as Swing's key handling does. */
	static void press (JComponent c, KeyStroke ks)
		{
		TestApp.onEdt (() ->
			{
			// If the keystroke has no binding, key and a are null and the assertion fails, naming
			// the keystroke.
			Object key = c.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).get (ks);
			Action a = key == null ? null : c.getActionMap().get (key);
			assertNotNull (a, ks + " is not bound");
			// The event carries the keystroke's modifiers, as a real key press would.
			a.actionPerformed (new ActionEvent (c, ActionEvent.ACTION_PERFORMED, null, ks.getModifiers()));
			});
		flush();
		}

	static JMenuItem viewItem (String text)
		{
		return (JMenuItem) menuItem ("View", text);
		}

	@Test
	void shortcutEditedInPreferencesIsSavedAndRunsItsAction() throws Exception
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		// The inner handler is armed inside the Preferences handler, before Edit... is clicked, so
		// it catches the shortcut editor that Edit... opens.
		var done = when (evdator.gui.PreferencesDlg.class, prefs ->
			{
			when (d -> true, dlg ->
				{
				JTable table = find (dlg, JTable.class);
				// Every row labelled "View: New View" is selected in turn, so the last match stays
				// selected.
				for (int row = 0; row < table.getRowCount(); row++)
					if ("View: New View".equals (table.getValueAt (row, 0)))
						table.setRowSelectionInterval (row, row);
				JTextField keyFld = find (dlg, JTextField.class);
				// A KEY_PRESSED event for N with Ctrl and Alt down is sent to the key field, which
				// records Ctrl+Alt+N, the same stroke as NEW_KEY.
				keyFld.dispatchEvent (new KeyEvent (keyFld, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_N, 'n'));
				button (dlg, "OK").doClick();
				});
			button (prefs, "Edit...").doClick();
			// Preferences is cancelled only after the editor's OK, and the assertions below expect
			// the shortcut kept anyway.
			button (prefs, "Cancel").doClick();
			});
		run (EditPreferences.UI_HOOK);
		await (done);
		JMenuItem newView = viewItem ("New View");
		assertEquals (NEW_KEY, newView.getAccelerator());
		Properties saved = new Properties();
		try (var in = Files.newInputStream (app.getHotkeys().getIoHelper (app).getFile().toPath()))
			{
			saved.load (in);
			}
		// The file stores the keystroke under the action id "newViewFromCamera", as text that
		// KeyStroke.getKeyStroke parses back.
		assertEquals (NEW_KEY, KeyStroke.getKeyStroke (saved.getProperty ("newViewFromCamera")));
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		press (newView, NEW_KEY);
		// Pressing the new key on the menu item runs New View, so the view root must hold two
		// members afterwards.
		assertEquals (2, root.getMembers().size());
		}

	@Test
	void savedShortcutsAreLoadedBack()
		{
		EvdatorApp app = TestApp.get();
		var ui = app.getHotkeys().getUiHelper();
		KeyboardAcceleratorIO.IIoHelper io = app.getHotkeys().getIoHelper (app);
		TestApp.onEdt (() -> ui.setKeyStroke ("duplicateView", NEW_KEY));	// stored at once
		File f = io.getFile();
		assertTrue (f.isFile());
		TestApp.onEdt (() ->
			{
			// Both accelerators are cleared in memory before loading, so any key they show
			// afterwards came from loadHotKeys.
			io.setAccelerator ("duplicateView", null);
			io.setAccelerator ("newViewFromCamera", null);
			KeyboardAcceleratorIO.loadHotKeys (io);
			});
		assertEquals (NEW_KEY, ui.getKeyStroke ("duplicateView"));
		// newViewFromCamera was never changed, so after loading it must show Shift+Ctrl+V.
		assertEquals (KeyStroke.getKeyStroke ("shift ctrl V"), ui.getKeyStroke ("newViewFromCamera"));
		}

	@Test
	void toolShortcutSwitchesToTheTool()
		{
		EvdatorApp app = TestApp.get();
		room (TestApp.newModel(), 0, 0, 4, 3);
		var ui = app.getHotkeys().getUiHelper();
		JComponent rootPane = app.getMainFrame().getRootPane();
		KeyStroke first = KeyStroke.getKeyStroke ("ctrl alt F");
		// The tool is bound twice, so the test also covers that rebinding drops the earlier key.
		TestApp.onEdt (() -> { ui.setKeyStroke ("newFlowPath", first); ui.setKeyStroke ("newFlowPath", NEW_KEY); });
		// the tool is bound to the new key only
		assertNull (rootPane.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).get (first));
		var tool = app.getComponents (NewFlowPath1Pt.class).getFirst().getTool();
		press (rootPane, NEW_KEY);
		assertSame (tool, app.getModelView().getTools().getCurrentTool());
		// The current tool is cleared so later tests do not start with the flow-path tool active.
		TestApp.onEdt (() -> app.getModelView().getTools().setCurrentTool (null));
		}

	@Test
	void headlessShortcutsToggleSectionBoxes()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		JPanel panel = new JPanel();
		// The hooks are registered on a bare panel, so these shortcuts are tested without the main
		// frame's root pane.
		TestApp.onEdt (() -> app.registerHeadlessUIHooks (panel));
		// Shift+Ctrl+D flips the section-box display filter, and the View menu's check item
		// follows; the second press flips the filter back.
		press (panel, KeyStroke.getKeyStroke ("shift ctrl D"));
		assertTrue (md.displayFilter.isFilteringAllOf (SectionBox.class));
		assertFalse (viewItem ("Show Section Boxes").isSelected());
		press (panel, KeyStroke.getKeyStroke ("shift ctrl D"));
		assertFalse (md.displayFilter.isFilteringAllOf (SectionBox.class));
		// Shift+Ctrl+E flips the view root's section-boxes-enabled flag in the same way.
		press (panel, KeyStroke.getKeyStroke ("shift ctrl E"));
		assertFalse (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertFalse (viewItem ("Enable Section Boxes").isSelected());
		press (panel, KeyStroke.getKeyStroke ("shift ctrl E"));
		assertTrue (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		}
	}
