/*
 * Checks that the app from TestApp.get() starts with 24 features and a main window built from
 * them. The window should have seven menus in a fixed order, feature menu items including an
 * Analysis entry, two feature toolbar buttons, and the tree and model views. Every Swing read runs
 * inside TestApp.onEdt.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;

/** The program starts behind the licence check with its main window built from the features. */
class AppStartTest
	{
	@Test
	void mainWindowIsBuiltFromTheFeatures()
		{
		EvdatorApp app = TestApp.get();
		TestApp.onEdt (() ->
			{
			assertEquals (24, app.getFeatures().size());
			JMenuBar bar = app.getMainFrame().getJMenuBar();
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < bar.getMenuCount(); i++)
				menus.add (bar.getMenu (i).getText());
			assertEquals (List.of ("File", "Edit", "Model", "Analysis", "Results", "View", "Help"), menus);
			// the features' menu items and toolbar buttons are in place
			assertTrue (app.getComponents (IAppMenuItem.class).size() > 5);
			// Index 3 is Analysis, by the order asserted just above. startsWith admits trailing
			// text after "Run Simulation", such as an ellipsis.
			assertTrue (texts (bar.getMenu (3)).stream().anyMatch (t -> t.startsWith ("Run Simulation")), "Analysis menu: " + texts (bar.getMenu (3)));
			assertEquals (2, app.getComponents (IAppToolbarButton.class).size());
			List<String> toolbar = new ArrayList<>();
			// Takes the toolbar to be the content pane's first child. A button with no action adds
			// an empty name instead of throwing.
			for (Component c : ((javax.swing.JToolBar) app.getMainFrame().getContentPane().getComponent (0)).getComponents())
				if (c instanceof AbstractButton b)
					toolbar.add (b.getAction() == null ? "" : (String) b.getAction().getValue (javax.swing.Action.NAME));
			assertTrue (toolbar.contains ("New") && toolbar.stream().anyMatch (t -> t.startsWith ("Run Simulation")), "toolbar: " + toolbar);
			assertTrue (app.getTreeView() != null && app.getModelView().getMainPanel() != null);
			});
		}

	/**
	 * Collects the texts of the buttons and items directly in the menu. Separators are skipped
	 * because they are not AbstractButtons, and submenus are not entered.
	 */
	private static List<String> texts (JMenu menu)
		{
		List<String> texts = new ArrayList<>();
		for (Component c : menu.getMenuComponents())
			if (c instanceof AbstractButton b)
				texts.add (b.getText());
		return texts;
		}
	}
