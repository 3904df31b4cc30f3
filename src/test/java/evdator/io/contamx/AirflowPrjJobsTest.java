/*
 * Builds a model of two rooms joined by an interior flow path, plus an exterior path from the
 * first room to outside. It gives the interior path a shaft element and sets wind, a wind profile
 * and a transient two-hour run. The exterior path is switched to the profile through its ribbon.
 * The project text from prj is then split by records into one map of field names to strings per
 * record, and num reads a field as a number. The setup edits run on the EDT under the write lock
 * between Undo.begin and Undo.end, so they form one undoable step.
 */
package evdator.io.contamx;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathRibbon;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.weather.WeatherProps;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.windprofiles.WindProfileRoot;

/** The project file of a model of two rooms joined by a flow path, as Run Simulation writes it. */
class AirflowPrjJobsTest
	{
	@Test
	void twoRoomsJoinedByAFlowPathWithWeatherAndRunControl()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom a = room (md, 0, 0, 4, 4);
		SchematicRoom b = room (md, 4, 0, 8, 4);
		// Both paths start at (2, 2, 1) in room a; the EAST one leads into room b, while the WEST
		// one leads outside through the west wall.
		FlowPath inner = flowPath (md, new Point3d (2, 2, 1), EAST), outer = flowPath (md, new Point3d (2, 2, 1), WEST);
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				Undo.begin ("setup");
				AddObject.add (md, md.getComponentData (WindProfileFeature.GUID), List.of (new WindProfile ("wall")));
				inner.setFlowElement (flowElement (md, "SHAFT"));
				WeatherProps w = md.getComponentData (WeatherFeature.GUID);
				w.set (WeatherProps.windSpeed, new UnitDouble (4, SI.METER.divide (SI.SECOND)));
				w.set (WeatherProps.windDirection, List.of (new UnitDouble (90, NonSI.DEGREE_ANGLE)));
				SimParamsProps p = md.getComponentData (SimParamsFeature.GUID);
				p.set (SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
				// Two hours are written as 7200 s.
				p.set (SimParamsProps.simulationTime, new UnitDouble (2, NonSI.HOUR));
				Undo.end (md);
				}
			});
		flush();
		// the exterior path takes its wind pressure from the profile, as chosen in its ribbon
		select (md, outer);
		// The third section of the path ribbon holds the wind settings.
		var wind = new ArrayList<> (comp (FlowPathRibbon.class).getSections()).get (2);
		WindProfile wp = md.<WindProfileRoot>getComponentData (WindProfileFeature.GUID).flatten (WindProfile.class).iterator().next();
		// Each step is followed by flush so the ribbon has caught up before the next one.
		TestApp.onEdt (() -> button (wind, "Variable:").doClick (0));
		flush();
		TestApp.onEdt (() -> all (wind, JComboBox.class).get (0).setSelectedItem (wp));
		flush();
		assertFalse (outer.get (FlowPath.CONSTANT_WIND_PRESSURE));
		assertEquals (wp, outer.get (FlowPath.WIND_PROFILE));

		String prj = prj (md);
		var run = records (prj, "RUN").get (0);
		assertEquals ("1", run.get ("sim_af"));
		assertEquals (7200, num (run, "simTime"), 1e-9);
		var weather = records (prj, "WEATHER").get (0);
		assertEquals (4, num (weather, "Ws"), 1e-12);
		assertEquals (90, num (weather, "Wd"), 1e-9);
		// The default 20 °C is written as 293.15 K.
		assertEquals (293.15, num (weather, "Tambt"), 1e-9);
		var profiles = records (prj, "WIND_PROFILES");
		// These are the five default profile points, written as angle:coefficient pairs.
		assertEquals ("0.0:0.7;90.0:-0.7;180.0:-0.4;270.0:-0.7;360.0:0.7", profiles.get (0).get ("points"));

		var zones = records (prj, "ZONES");
		assertEquals (List.of ("Zone 01", "Zone 02"), zones.stream().map (z -> z.get ("name")).toList());
		assertEquals (48, num (zones.get (0), "Vol"), 1e-9, "4 m × 4 m × 3 m");
		// Zone numbers are looked up by name, so the test does not assume how zones are numbered.
		int za = Integer.parseInt (zones.stream().filter (z -> z.get ("name").equals (a.getName())).findFirst().get().get ("nr"));
		int zb = Integer.parseInt (zones.stream().filter (z -> z.get ("name").equals (b.getName())).findFirst().get().get ("nr"));

		var elems = records (prj, "AIRFLOW_ELEMENTS");
		assertEquals (5, elems.size(), "the default elements");
		var shaftRec = elems.stream().filter (e -> e.get ("name").equals ("SHAFT")).findFirst().orElseThrow();
		assertEquals ("plr_shaft", shaftRec.get ("type"));
		// the written exponent is the one the coefficient belongs to
		FlowElement shaft = inner.getFlowElement();
		assertEquals (evdator.feature.dependencies.powerlaw.PowerlawUtil.getFlowExponent (shaft), num (shaftRec, "expt"), 1e-12);
		assertEquals (evdator.feature.dependencies.powerlaw.PowerlawUtil.getTurbulentFlow (shaft), num (shaftRec, "turb"), 1e-12);

		var paths = records (prj, "PATHS");
		assertEquals (2, paths.size());
		var in = paths.get (0);
		// The interior path runs from room b to room a, so pzn is b's number and pzm is a's.
		assertEquals (List.of (zb, za), List.of (Integer.parseInt (in.get ("pzn")), Integer.parseInt (in.get ("pzm"))), "zones by the path's direction");
		assertEquals (shaftRec.get ("nr"), in.get ("pe"));
		assertEquals ("0", in.get ("flags"));
		assertEquals (1, num (in, "relHt"), 1e-9);
		var ext = paths.get (1);
		// The value -1 in pzm stands for the ambient.
		assertEquals ("-1", ext.get ("pzm"), "to ambient");
		assertEquals ("1", ext.get ("flags"));
		// The exterior path refers to the wind profile record by its number.
		assertEquals (profiles.get (0).get ("nr"), ext.get ("pw"));
		assertEquals (270, num (ext, "wazm"), 1e-9, "the west wall");
		assertEquals (0.36, num (ext, "wPmod"), 1e-9, "0.6² · (10 m / 10 m)^0.56");
		assertEquals (12, num (ext, "mult"), 1e-9, "leakage per area: the wall's 12 m²");
		}
	}
