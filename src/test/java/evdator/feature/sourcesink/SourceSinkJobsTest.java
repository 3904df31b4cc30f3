/*
 * Exercises sources/sinks end to end through the UI. Species go in through AddObject, and elements
 * are made in the element manager dialog. Sources are placed by clicking the new-source tool
 * inside rooms made by the room helper. The tests then change an element from the ribbon, select
 * by zone and level from the context menu, and save and reopen the model. Finally they parse the
 * project text into records to check the element and source fields written for the simulation.
 */
package evdator.feature.sourcesink;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.AddObject;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;

/** Sources/sinks: their elements (Model menu), placing them in rooms, their ribbon, finding them and their project records. */
class SourceSinkJobsTest
	{
	/**
	 * Adds a species on the event thread as one model change and returns the same object the model
	 * now holds.
	 */
	static Species addSpecies (EvdatorData md, String name)
		{
		Species s = new Species (name);
		TestApp.onEdt (() -> AddObject.add (md, md.getComponentData (SpeciesData.GUID), List.of (s)));
		return s;
		}

	/** Makes an element in the dialog: its species chosen and generation rate typed in. */
	static SourceSinkElement newElement (EvdatorData md, String name, Species species, String rate)
		{
		// The dialog makes an element with this name; the callback fills in its fields before the
		// dialog is confirmed.
		manage ("Source/Sink Elements...", SourceSinkElementMgrDlg.class, name, dlg ->
			{
			// Combo box 1 holds the species; index 0 is a different combo in the dialog.
			all (dlg, JComboBox.class).get (1).setSelectedItem (species);
			((JTextField) all (dlg, ValueField.class).getFirst()).setText (rate);
			});
		SourceSinkElementRoot root = md.getComponentData (SourceSinkElementData.GUID);
		// Looks the element up by name among all elements and throws if the dialog made none.
		return root.flatten (SourceSinkElement.class).stream().filter (e -> e.getName().equals (name)).findFirst().orElseThrow();
		}

	static List<SourceSink> sources (EvdatorData md)
		{
		// Copied into a new list so callers can index it and take its last member.
		return new ArrayList<> (md.<SourceSinkRoot>getComponentData (SourceSinkFeature.GUID).flatten (SourceSink.class));
		}

	static SourceSink sourceAt (EvdatorData md, Point3d p)
		{
		// The new source is expected to be last in flatten order, which is what getLast returns.
		click (comp (NewSourceSink.class).getTool(), p);
		return sources (md).getLast();
		}

	@Test
	void elementDialogMakesAnElement()
		{
		EvdatorData md = TestApp.newModel();
		Species co2 = addSpecies (md, "CO2");
		SourceSinkElement el = newElement (md, "Gen", co2, "2 mg/s");
		assertSame (co2, el.get (SourceSinkElement.SPECIES));
		assertEquals (SourceSinkElement.GenRateUnit.MASS_RATE, el.get (SourceSinkElement.GEN_RATE_UNIT));
		assertEquals (2e-6, el.get (SourceSinkElement.GENERATION_RATE_MASS).getValue (SI.KILOGRAM.divide (SI.SECOND)), 1e-15);
		// the context menu of a selected element opens the dialog on it
		select (md, el);
		when (SourceSinkElementMgrDlg.class, dlg ->
			{
			assertSame (el, dlg.getList().getSelectedItem());
			dlg.getButton (thunderheadeng.gui.guiDialog.CLOSE).doClick();
			});
		context ("Edit Source/Sink Element...");
		}

	@Test
	void newSourceSinkClickedInARoom()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		SourceSinkElement el = newElement (md, "Gen", addSpecies (md, "CO2"), "1 mg/s");
		SourceSink ss = sourceAt (md, new Point3d (2, 1, 0));
		// The first source of a model gets the number 1.
		assertEquals ("SourceSink 1", ss.getName());
		assertSame (room, ss.get (SourceSink.ROOM));
		assertSame (el, ss.get (SourceSink.ELEMENT), "the tool takes the default element");
		// The click point (2, 1) becomes the location, and it lies inside the room spanning x 0 to
		// 4.
		assertEquals (2, ss.get (SourceSink.LOCATION).x, 1e-9);
		}

	@Test
	void ribbonChangesTheElementAndFindSelectsByZoneAndLevel()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom room = room (md, 0, 0, 4, 3);
		room (md, 5, 0, 8, 3);
		Species co2 = addSpecies (md, "CO2");
		newElement (md, "A", co2, "1 mg/s");
		SourceSinkElement b = newElement (md, "B", co2, "1 mg/s");
		// s1 falls in the first room (x 0 to 4) and s2 in the second (x 5 to 8); both sit on the
		// active level.
		SourceSink s1 = sourceAt (md, new Point3d (2, 1, 0)), s2 = sourceAt (md, new Point3d (6, 1, 0));
		ribbon (md, SourceSinkRibbon.class, List.of (s1), JComboBox.class, cbs -> cbs.getFirst().setSelectedItem (b));
		assertSame (b, s1.get (SourceSink.ELEMENT));
		select (md, room);
		context ("Select Sources/Sinks within Zone");
		// Only s1 lies in the selected room, so the zone search leaves s2 out.
		assertEquals (Set.of (s1), md.selection.getSelected (Object.class));
		select (md, md.floors.getActive());
		context ("Select Sources/Sinks within Level");
		assertEquals (Set.of (s1, s2), md.selection.getSelected (Object.class));
		}

	@Test
	void projectRecordsAndModelFile (@TempDir Path dir)
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		addSpecies (md, "O2");
		Species co2 = addSpecies (md, "CO2");
		// The molar mass is needed for the volume-to-mass conversion checked below.
		TestApp.onEdt (() -> co2.set (Species.MOLAR_MASS, new UnitDouble (44, SI.GRAM.divide (SI.MOLE))));
		newElement (md, "Mass", co2, "3 mg/s");
		// Made with a zero mass rate, then switched to volume rates.
		SourceSinkElement vol = newElement (md, "Volume", co2, "0");
		TestApp.onEdt (() ->
			{
			vol.set (SourceSinkElement.GEN_RATE_UNIT, SourceSinkElement.GenRateUnit.VOLUME_RATE);
			vol.set (SourceSinkElement.GENERATION_RATE_VOLUME, new UnitDouble (0.002, SI.METER.pow (3).divide (SI.SECOND)));
			vol.set (SourceSinkElement.REMOVAL_RATE_VOLUME, new UnitDouble (0.5, SI.METER.pow (3).divide (SI.SECOND)));
			});
		SourceSink s1 = sourceAt (md, new Point3d (1, 2, 0));
		SourceSink s2 = sourceAt (md, new Point3d (3, 1, 0));
		// Lies in the same room as the others but is disabled below.
		SourceSink off = sourceAt (md, new Point3d (2, 2, 0));
		TestApp.onEdt (() ->
			{
			s2.set (SourceSink.ELEMENT, vol);
			off.set (SourceSink.ENABLED, false);
			});
		saveAndReopen (md, dir);
		assertEquals (List.of ("SourceSink 1", "SourceSink 2", "SourceSink 3"), sources (md).stream().map (SourceSink::getName).toList());
		assertEquals ("Volume", sources (md).get (1).getElement().getName());

		String prj = prj (md);
		var elems = records (prj, "SOURCE_ELEMENTS");
		// Both elements use CO2, the second species after O2, so each record names species 2.
		assertEquals (List.of ("2", "2"), elems.stream().map (r -> r.get ("spcs")).toList());
		// 3 mg/s written in kg/s.
		assertEquals (3e-6, num (elems.get (0), "G"), 1e-15);
		assertEquals ("0", elems.get (0).get ("removalVolume"));
		// a volume rate of CO2 is written as mass: 0.002 m³/s at its density at 20 °C, 101325 Pa
		assertEquals (0.002 * 101325 * 44 / (8314.462618 * 293.15), num (elems.get (1), "G"), 1e-9);
		// The removal rate goes to D in m³/s, and the removalVolume flag below is 1 only for this
		// element.
		assertEquals (0.5, num (elems.get (1), "D"), 1e-12);
		assertEquals ("1", elems.get (1).get ("removalVolume"));
		var srcs = records (prj, "SOURCES");
		assertEquals (2, srcs.size(), "the disabled one is left out");
		// pe is the element number: s1 keeps Mass (1), s2 was moved to Volume (2).
		assertEquals (List.of ("1", "2"), srcs.stream().map (r -> r.get ("pe")).toList());
		// s1 was placed at (1, 2), so X is 1 and Y is 2.
		assertEquals (List.of (1.0, 2.0), List.of (num (srcs.get (0), "X"), num (srcs.get (0), "Y")));
		// The only room is zone 1.
		assertEquals ("1", srcs.get (0).get ("pzn"));
		}
	}
