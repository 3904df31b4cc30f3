/*
 * Works the species manager dialog from the Model menu. Species are made by typing molar mass and
 * default concentration, edited in place with undo, and duplicated through a naming dialog.
 * Deleting a species asks for a replacement, which takes over its uses by elements. The last test
 * adds a duct between two junctions, saves and reopens, and checks the species, contaminant, zone
 * and junction records written for the simulation.
 */
package evdator.feature.species;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;

import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.feature.ducts.DuctObjectsData;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.NewJunction;
import evdator.feature.ducts.NewSegment;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;

/** Model > Species...: making, editing, duplicating and deleting species, and their project records. */
class SpeciesJobsTest
	{
	/**
	 * Copied into a new list so equality checks against List.of work on the contents in order.
	 */
	static List<Species> species (EvdatorData md)
		{
		return new ArrayList<> (md.getComponentData (SpeciesData.GUID).flatten (Species.class));
		}

	/**
	 * Throws if no species has the name.
	 */
	static Species named (EvdatorData md, String name)
		{
		return species (md).stream().filter (s -> s.getName().equals (name)).findFirst().orElseThrow();
		}

	/** Makes a species in the dialog, typing molar mass and default concentration into the editor. */
	static Species newSpecies (EvdatorData md, String name, String molarMass, String conc)
		{
		// Field 0 is molar mass and field 1 default concentration; text goes in with its unit, as
		// in "44 g/mol".
		manage ("Species...", SpeciesMgrDlg.class, name, dlg ->
			{
			List<ValueField> fields = all (dlg, ValueField.class);
			((JTextField) fields.get (0)).setText (molarMass);
			((JTextField) fields.get (1)).setText (conc);
			});
		return named (md, name);
		}

	@Test
	void speciesDialogMakesAndEditsASpecies()
		{
		EvdatorData md = TestApp.newModel();
		Species co2 = newSpecies (md, "CO2", "44 g/mol", "0.001");
		assertEquals (44, co2.get (Species.MOLAR_MASS).getValue (SI.GRAM.divide (SI.MOLE)), 1e-9);
		assertEquals (0.001, co2.get (Species.DEFAULT_CONCENTRATION).getValue (Unit.ONE), 1e-12);
		// an edit of the species, undone as one step
		manage ("Species...", SpeciesMgrDlg.class, null, dlg -> ((JTextField) all (dlg, ValueField.class).get (0)).setText ("45 g/mol"));
		assertEquals (45, co2.get (Species.MOLAR_MASS).getValue (SI.GRAM.divide (SI.MOLE)), 1e-9);
		// A single plain undo reverts the whole dialog edit, 45 back to 44.
		run (evdator.actions.Undo.UI_HOOK_UNDO);
		assertEquals (44, co2.get (Species.MOLAR_MASS).getValue (SI.GRAM.divide (SI.MOLE)), 1e-9);
		}

	@Test
	void duplicateAndDeleteWithAReplacement()
		{
		EvdatorData md = TestApp.newModel();
		Species co2 = newSpecies (md, "CO2", "44 g/mol", "0");
		manage ("Species...", SpeciesMgrDlg.class, null, dlg ->
			{
			// The name prompt handler is set before Duplicate is clicked, so the prompt is
			// answered as it opens.
			when (guiDialog.class, nd ->
				{
				all (nd, JTextField.class).getFirst().setText ("CO");
				nd.getButton (guiDialog.OK).doClick();
				});
			button (dlg, "Duplicate...").doClick();
			});
		Species co = named (md, "CO");
		assertNotSame (co2, co);
		// The copy carries the original's molar mass.
		assertEquals (44, co.get (Species.MOLAR_MASS).getValue (SI.GRAM.divide (SI.MOLE)), 1e-9);
		// The element refers to CO2, which makes the later delete ask for a replacement.
		SourceSinkElement el = new SourceSinkElement ("Gen", co2, java.awt.Color.RED);
		TestApp.onEdt (() -> evdator.actions.AddObject.add (md, md.getComponentData (SourceSinkElementData.GUID), List.of (el)));
		// deleting CO2, which the element uses: the element is given CO instead
		manage ("Species...", SpeciesMgrDlg.class, null, dlg ->
			{
			// Delete acts on the species selected in the list.
			dlg.getList().select (co2);
			when (guiDialog.class, del ->
				{
				JComboBox<?> repl = all (del, JComboBox.class).getFirst();
				repl.setSelectedItem (co);
				del.getButton (guiDialog.OK).doClick();
				});
			button (dlg, "Delete").doClick();
			});
		// Only CO is left, and the element now points at it.
		assertEquals (List.of (co), species (md));
		assertSame (co, el.get (SourceSinkElement.SPECIES));
		}

	@Test
	void projectRecordsAndModelFile (@TempDir Path dir)
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		newSpecies (md, "CO2", "44 g/mol", "0.001");
		newSpecies (md, "SF6", "146 g/mol", "0");
		// Two junctions one unit apart, for the segment built below.
		for (Point3d p : new Point3d[] { new Point3d (1, 1, 0), new Point3d (2, 1, 0) })
			click (comp (NewJunction.class).getTool(), p);
		List<Junction> js = new ArrayList<> (md.getComponentData (DuctObjectsData.GUID).flatten (Junction.class));
		// Builds a segment on the event thread: start the tool, commit each end over a junction,
		// create, finish. The tool reset is posted for later so it runs after this block.
		TestApp.onEdt (() ->
			{
			var sb = comp (NewSegment.class);
			sb.getTool().actionPerformed (null);
			sb.getBuilder().setHoveringJunction (js.get (0));
			sb.getBuilder().commitLoc();
			sb.getBuilder().setHoveringJunction (js.get (1));
			sb.getBuilder().commitLoc();
			sb.getBuilder().create (null);
			sb.getTool().finish();
			java.awt.EventQueue.invokeLater (() -> TestApp.get().getModelView().getTools().setCurrentTool (null));
			});
		saveAndReopen (md, dir);
		assertEquals (List.of ("CO2", "SF6"), species (md).stream().map (Species::getName).toList());
		String prj = prj (md);
		var recs = records (prj, "SPECIES");
		assertEquals (List.of ("CO2", "SF6"), recs.stream().map (r -> r.get ("name")).toList());
		// The record holds 146, the typed g/mol value, read as kg/kmol.
		assertEquals (146.0, num (recs.get (1), "molarMass"), 1e-9, "kg/kmol");
		// Contaminants list species by their 1-based number in order.
		assertEquals (List.of ("1", "2"), records (prj, "CONTAMINANTS").stream().map (r -> r.get ("species")).toList());
		// the initial concentrations of zones and junctions: the species' defaults
		assertEquals ("0.001,0.0", records (prj, "ZONES").getFirst().get ("cc0").replace (" ", ""));
		// One record per junction, each given the same defaults.
		assertEquals (2, records (prj, "JUNCTIONS").size());
		for (var j : records (prj, "JUNCTIONS"))
			assertEquals ("0.001,0.0", j.get ("cc0").replace (" ", ""));
		}
	}
