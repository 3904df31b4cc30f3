/*
 * Checks the SI and English toggles on the tool bar. Both toggles switch the model's unit system
 * and relabel a length in the section-box ribbon, and the English choice is written to the saved
 * preferences. The finally block always clicks SI and saves again, so later tests start in SI.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiUnitDoubleField;

import evdator.EvdatorApp;
import evdator.MerlinPrefs;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.feature.views.SectionBoxRibbon;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;

/** The SI / English tool bar toggles. */
class UnitsJobsTest
	{
	@Test
	void englishToggleShowsValuesInFeetAndIsStored() throws Exception
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		// The unit toggles are expected on the tool bar that is the first component of the frame's
		// content pane.
		JToolBar bar = (JToolBar) app.getMainFrame().getContentPane().getComponent (0);
		AbstractButton si = button (bar, "SI"), english = button (bar, "English");
		// a length in the ribbon: the section box of a 10 m x 6 m room starts at x = -0.75 m
		room (md, 0, 0, 10, 6);
		TestApp.onEdt (() -> md.selection.clear());
		menu ("View", "Add Section Box");
		// The first unit field of the section box's bounds panel is taken as its minimum x.
		guiUnitDoubleField minX = find (find (app.getMainFrame().getContentPane(), SectionBoxRibbon.AABoxBoundsPnl.class), guiUnitDoubleField.class);
		try
			{
			assertEquals ("-0.75 m", minX.getText());
			TestApp.onEdt (() -> english.doClick());
			flush();
			assertSame (EnglishUS.getInstance(), md.getUnitSystem());
			assertTrue (english.isSelected() && !si.isSelected());
			// -0.75 m / 0.3048 m per foot = -2.4606299212…, which is shown to nine decimals.
			assertEquals ("-2.460629921 ft", minX.getText());
			TestApp.onEdt (() -> app.savePreferences());
			// The preferences are loaded again from storage, so the check is on what was saved
			// rather than on the values in memory.
			assertEquals (EnglishUS.getInstance().getSystemName(), EvdatorApp.loadAppPreferences().get (MerlinPrefs.KEY_UNITSYSTEM_PROP));
			TestApp.onEdt (() -> si.doClick());
			flush();
			assertSame (SIUS.getInstance(), md.getUnitSystem());
			assertEquals ("-0.75 m", minX.getText());
			}
		finally
			{
			TestApp.onEdt (() -> { si.doClick(); app.savePreferences(); });
			}
		}
	}
