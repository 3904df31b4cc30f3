/*
 * Drives the flow element manager opened from the Model menu: it creates an element of each
 * flow-path model and edits its card, renames, deletes and duplicates elements, and copies them to
 * and from a library file. Each test registers a handler for the manager with when(), opens the
 * manager from the menu and then awaits the handler. All dialog work therefore runs inside that
 * handler while the dialog is up. newElement answers the New Flow Element dialog the same way,
 * registering before it presses New.... cardFields and scaled let a test raise every shown value
 * by a factor of 1.2 and compare the texts after the element is chosen again.
 */
package evdator.feature.flowpaths;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.ValueField;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.gui.LibraryDlg;

/** Model > Flow Elements...: the manager dialog, its editor of each model, rename and delete. */
class FlowElementJobsTest
	{
	/** Presses New... and answers the dialog with name and model. */
	private static void newElement (FlowElementMgrDlg dlg, String name, PowerlawModel model)
		{
		// The handler is registered before New... is pressed so it catches the dialog.
		var answered = when (d -> "New Flow Element".equals (d.getTitle()), d ->
			{
			all (d, JTextField.class).get (0).setText (name);
			all (d, JComboBox.class).get (0).setSelectedItem (model);
			button (d, "OK").doClick();
			});
		button (dlg, "New...").doClick();
		answered (answered);
		}

	/** The editable fields shown on the card of the chosen element (after the description). */
	private static List<ValueField<?>> cardFields (FlowElementMgrDlg dlg)
		{
		// Only the first editor is read, and hidden or read-only fields are left out, so the list
		// depends on the chosen element's model.
		FlowElementEditor ed = all (dlg, FlowElementEditor.class).get (0);
		List<ValueField<?>> out = new ArrayList<>();
		for (ValueField<?> f : all (ed, ValueField.class))
			if (f.isShowing() && f.isEditable())
				out.add (f);
		return out;
		}

	private static String scaled (String text)
		{
		// Splits at the first space into the number and an optional unit, so "0.5 m" gives 0.5 and
		// m.
		String[] parts = text.split (" ", 2);
		// BigDecimal avoids binary rounding: 0.5 × 1.2 is exactly 0.60, and stripping zeros then
		// plain printing gives 0.6 rather than 0.60 or exponent form.
		String num = new BigDecimal (parts[0]).multiply (new BigDecimal ("1.2")).stripTrailingZeros().toPlainString();
		// A text with no unit is returned as the bare number.
		return parts.length > 1 ? num + " " + parts[1] : num;
		}

	@Test
	void newElementOfEachModelIsEditedOnItsCard()
		{
		EvdatorData md = TestApp.newModel();
		Map<PowerlawModel, List<String>> typed = new LinkedHashMap<>();
		var done = when (FlowElementMgrDlg.class, dlg ->
			{
			assertEquals (5, dlg.getList().getModel().getSize(), "the default elements are listed");
			for (PowerlawModel m : PowerlawModel.values())
				{
				// Models not used for flow paths are skipped; 14 remain, as checked after the
				// dialog closes.
				if (!m.isUsedFor (PowerlawModel.Usage.FLOWPATH))
					continue;
				newElement (dlg, "E-" + m.name(), m);
				FlowElement fe = flowElement (md, "E-" + m.name());
				assertEquals (m, fe.get (FlowElement.POWERLAW_MODEL));
				dlg.getList().setSelectedValue (fe, true);
				// every value shown on the model's card is changed, then another element is chosen
				List<String> texts = new ArrayList<>();
				for (ValueField<?> f : cardFields (dlg))
					{
					f.setText (scaled (f.getText()));
					texts.add (f.getText());
					}
				typed.put (m, texts);
				// Choosing index 0 and then the element again makes the card reload from the
				// stored element instead of showing the typed text.
				dlg.getList().setSelectedIndex (0);
				dlg.getList().setSelectedValue (fe, true);
				assertEquals (texts, cardFields (dlg).stream().map (JTextField::getText).toList(), m + ": the edits were stored in the element");
				}
			button (dlg, "Close").doClick();
			});
		menu ("Model", "Flow Elements...");
		await (done);
		assertEquals (14, typed.size());
		// the values a power law is made of, as typed on the cards
		assertEquals (0.6, flowElement (md, "E-ORIFICE_AREA").get (FlowElement.PRESSURE_EXPONENT), 1e-12);
		assertEquals (0.72, flowElement (md, "E-LEAKAGE_AREA").get (FlowElement.DISCHARGE_COEFFICIENT), 1e-12);
		assertEquals (0.96, flowElement (md, "E-TWOWAY_TWO").get (FlowElement.DOOR_WIDTH).getValue (SI.METER), 1e-12);
		assertEquals (1.2, flowElement (md, "E-STAIRWELL").get (FlowElement.CROSS_SECTIONAL_AREA).getValue (SI.METER.pow (2)), 1e-12);
		assertEquals (0.5, flowElement (md, "E-STAIRWELL").get (FlowElement.PRESSURE_EXPONENT), 1e-12, "a stairwell's exponent is 0.5");
		}

	@Test
	void renameAndDeleteInTheManagerAreUndone()
		{
		EvdatorData md = TestApp.newModel();
		var done = when (FlowElementMgrDlg.class, dlg ->
			{
			dlg.getList().setSelectedValue (flowElement (md, "ORIFICE"), true);
			assertFalse (button (dlg, "Rename...").isEnabled(), "a default element keeps its name");
			newElement (dlg, "Door", PowerlawModel.TWOWAY_ONE);
			dlg.getList().setSelectedValue (flowElement (md, "Door"), true);
			assertTrue (button (dlg, "Rename...").isEnabled());
			// a name in use is refused, another one taken
			var refused = answerInput ("orifice");
			// x != dlg keeps the handler from closing the manager itself, which may have the same
			// title.
			var warned = when (x -> x != dlg && x.getTitle().equals ("Edit Flow Elements"), Dialog::dispose);
			button (dlg, "Rename...").doClick();
			answered (refused);
			answered (warned);
			assertNotNull (flowElement (md, "Door"));
			var renamed = answerInput ("Front Door");
			button (dlg, "Rename...").doClick();
			answered (renamed);
			assertNotNull (flowElement (md, "Front Door"));
			var confirmed = when (x -> "Delete".equals (x.getTitle()), x -> button (x, "OK").doClick());
			button (dlg, "Delete").doClick();
			answered (confirmed);
			assertNull (flowElement (md, "Front Door"));
			button (dlg, "Close").doClick();
			});
		menu ("Model", "Flow Elements...");
		await (done);
		// Each major undo reverses one manager action, newest first: the delete, then the rename.
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertNotNull (flowElement (md, "Front Door"), "undo brings the element back");
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertNotNull (flowElement (md, "Door"), "undo takes the name back");
		}

	@Test
	void duplicateAfterADeleteMakesAFreshElement()
		{
		EvdatorData md = TestApp.newModel();
		var done = when (FlowElementMgrDlg.class, dlg ->
			{
			newElement (dlg, "Door", PowerlawModel.TWOWAY_ONE);
			dlg.getList().setSelectedValue (flowElement (md, "Door"), true);
			var confirmed = when (x -> "Delete".equals (x.getTitle()), x -> button (x, "OK").doClick());
			button (dlg, "Delete").doClick();
			answered (confirmed);
			// nothing is chosen in the list now
			var duplicated = answer ("Duplicate Flow Element", d -> all (d, JTextField.class).get (0).setText ("Vent"), "OK");
			button (dlg, "Duplicate...").doClick();
			answered (duplicated);
			button (dlg, "Close").doClick();
			});
		menu ("Model", "Flow Elements...");
		await (done);
		assertNotNull (flowElement (md, "Vent"));
		}

	@Test
	void elementGoesToALibraryFileAndBackIntoAnotherModel (@TempDir File dir)
		{
		File lib = new File (dir, "doors.vlib");
		EvdatorData md = TestApp.newModel();
		var saved = when (FlowElementMgrDlg.class, d ->
			{
			newElement (d, "Vent", PowerlawModel.TWOWAY_TWO);
			var libDlg = when (x -> x instanceof LibraryDlg, x ->
				{
				// In the library dialog the first list holds the model's elements and the second
				// the library's.
				JList<?> model = all (x, JList.class).get (0);
				model.setSelectedValue (flowElement (md, "Vent"), false);
				button (x, "Copy to Library >>").doClick();
				// The chooser answer is set before Save As... so it catches the file dialog.
				var chosen = chooseFile (lib);
				button (x, "Save As...").doClick();
				answered (chosen);
				button (x, "Close").doClick();
				});
			button (d, "Library...").doClick();
			answered (libDlg);
			button (d, "Close").doClick();
			});
		menu ("Model", "Flow Elements...");
		await (saved);
		assertTrue (lib.isFile());

		// The second model starts without Vent, so finding it later proves it came from the
		// library file.
		EvdatorData other = TestApp.newModel();
		assertNull (flowElement (other, "Vent"));
		var loaded = when (FlowElementMgrDlg.class, d ->
			{
			var libDlg = when (x -> x instanceof LibraryDlg, x ->
				{
				JList<?> library = all (x, JList.class).get (1);
				assertEquals (1, library.getModel().getSize(), "the last library is opened again");
				library.setSelectedIndex (0);
				button (x, "<< Copy to Model").doClick();
				button (x, "Close").doClick();
				});
			button (d, "Library...").doClick();
			answered (libDlg);
			button (d, "Close").doClick();
			});
		menu ("Model", "Flow Elements...");
		await (loaded);
		FlowElement vent = flowElement (other, "Vent");
		assertNotNull (vent);
		assertEquals (PowerlawModel.TWOWAY_TWO, vent.get (FlowElement.POWERLAW_MODEL));
		}
	}
