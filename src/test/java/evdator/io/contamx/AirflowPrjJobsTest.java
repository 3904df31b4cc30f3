package evdator.io.contamx;

import static evdator.feature.flowpaths.AirflowJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowElementData;
import evdator.feature.flowpaths.FlowElementRoot;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathRibbon;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.flowpaths.NewFlowPath1Pt;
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
	/** The records of each section of the project file, as key/value maps. */
	private static Map<String, List<Map<String, String>>> parse (String prj)
		{
		Map<String, List<Map<String, String>>> secs = new LinkedHashMap<>();
		List<Map<String, String>> cur = null;
		for (String line : prj.split ("\n"))
			{
			if (line.startsWith ("["))
				secs.put (line.substring (1, line.indexOf (']')), cur = new ArrayList<>());
			else if (cur != null && !line.isBlank())
				{
				Map<String, String> rec = new LinkedHashMap<>();
				for (String kv : line.split ("\t"))
					rec.put (kv.substring (0, kv.indexOf ('=')), kv.substring (kv.indexOf ('=') + 1));
				cur.add (rec);
				}
			}
		return secs;
		}

	private static double num (Map<String, String> rec, String key)
		{
		return Double.parseDouble (rec.get (key));
		}

	@Test
	void twoRoomsJoinedByAFlowPathWithWeatherAndRunControl()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom a = room (md, 0, 0, 4, 4);
		SchematicRoom b = room (md, 4, 0, 8, 4);
		var tool = comp (NewFlowPath1Pt.class).getTool();
		click (tool, md, new Point3d (2, 2, 1), new Vector3d (1, 0, 0));
		click (tool, md, new Point3d (2, 2, 1), new Vector3d (-1, 0, 0));
		List<FlowPath> fps = new ArrayList<> (md.<FlowPathRoot>getComponentData (FlowPathsFeature.GUID).flatten (FlowPath.class));
		FlowPath inner = fps.get (0), outer = fps.get (1);
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				Undo.begin ("setup");
				AddObject.add (md, md.getComponentData (WindProfileFeature.GUID), List.of (new WindProfile ("wall")));
				FlowElement shaft = md.<FlowElementRoot>getComponentData (FlowElementData.GUID).flatten (FlowElement.class).stream()
					.filter (e -> e.getName().equals ("SHAFT")).findFirst().orElseThrow();
				inner.setFlowElement (shaft);
				WeatherProps w = md.getComponentData (WeatherFeature.GUID);
				w.set (WeatherProps.windSpeed, new UnitDouble (4, SI.METER.divide (SI.SECOND)));
				w.set (WeatherProps.windDirection, List.of (new UnitDouble (90, NonSI.DEGREE_ANGLE)));
				SimParamsProps p = md.getComponentData (SimParamsFeature.GUID);
				p.set (SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
				p.set (SimParamsProps.simulationTime, new UnitDouble (2, NonSI.HOUR));
				Undo.end (md);
				}
			});
		flush();
		// the exterior path takes its wind pressure from the profile, as chosen in its ribbon
		select (md, outer);
		var wind = new ArrayList<> (comp (FlowPathRibbon.class).getSections()).get (2);
		WindProfile wp = md.<WindProfileRoot>getComponentData (WindProfileFeature.GUID).flatten (WindProfile.class).iterator().next();
		TestApp.onEdt (() -> button (wind, "Variable:").doClick (0));
		flush();
		TestApp.onEdt (() -> all (wind, JComboBox.class).get (0).setSelectedItem (wp));
		flush();
		assertFalse (outer.get (FlowPath.CONSTANT_WIND_PRESSURE));
		assertEquals (wp, outer.get (FlowPath.WIND_PROFILE));

		// gathered and written as Run Simulation does, for the run's only scenario
		var app = TestApp.get();
		ScenarioData scenarios = new ScenarioData (md, app.getComponents (IScenarioParameterSrc.class));
		assertEquals (1, scenarios.getScenarioCount());
		PrjData data = TestApp.onEdt (() -> ScenarioData.getScenarioPrjData (app.getComponents (IPrjDataWriter.class), app, md, scenarios.getScenario (0)));
		StringWriter out = new StringWriter();
		PrjWriter.writePrjFile (new PrintWriter (out), data);
		var prj = parse (out.toString());

		var run = prj.get ("RUN").get (0);
		assertEquals ("1", run.get ("sim_af"));
		assertEquals (7200, num (run, "simTime"), 1e-9);
		var weather = prj.get ("WEATHER").get (0);
		assertEquals (4, num (weather, "Ws"), 1e-12);
		assertEquals (90, num (weather, "Wd"), 1e-9);
		assertEquals (293.15, num (weather, "Tambt"), 1e-9);
		var profiles = prj.get ("WIND_PROFILES");
		assertEquals ("0.0:0.7;90.0:-0.7;180.0:-0.4;270.0:-0.7;360.0:0.7", profiles.get (0).get ("points"));

		var zones = prj.get ("ZONES");
		assertEquals (List.of ("Zone 01", "Zone 02"), zones.stream().map (z -> z.get ("name")).toList());
		assertEquals (48, num (zones.get (0), "Vol"), 1e-9, "4 m × 4 m × 3 m");
		int za = Integer.parseInt (zones.stream().filter (z -> z.get ("name").equals (a.getName())).findFirst().get().get ("nr"));
		int zb = Integer.parseInt (zones.stream().filter (z -> z.get ("name").equals (b.getName())).findFirst().get().get ("nr"));

		var elems = prj.get ("AIRFLOW_ELEMENTS");
		assertEquals (5, elems.size(), "the default elements");
		var shaftRec = elems.stream().filter (e -> e.get ("name").equals ("SHAFT")).findFirst().orElseThrow();
		assertEquals ("plr_shaft", shaftRec.get ("type"));
		// the written exponent is the one the coefficient belongs to
		FlowElement shaft = inner.getFlowElement();
		assertEquals (evdator.feature.dependencies.powerlaw.PowerlawUtil.getFlowExponent (shaft), num (shaftRec, "expt"), 1e-12);
		assertEquals (evdator.feature.dependencies.powerlaw.PowerlawUtil.getTurbulentFlow (shaft), num (shaftRec, "turb"), 1e-12);

		var paths = prj.get ("PATHS");
		assertEquals (2, paths.size());
		var in = paths.get (0);
		assertEquals (List.of (zb, za), List.of (Integer.parseInt (in.get ("pzn")), Integer.parseInt (in.get ("pzm"))), "zones by the path's direction");
		assertEquals (shaftRec.get ("nr"), in.get ("pe"));
		assertEquals ("0", in.get ("flags"));
		assertEquals (1, num (in, "relHt"), 1e-9);
		var ext = paths.get (1);
		assertEquals ("-1", ext.get ("pzm"), "to ambient");
		assertEquals ("1", ext.get ("flags"));
		assertEquals (profiles.get (0).get ("nr"), ext.get ("pw"));
		assertEquals (270, num (ext, "wazm"), 1e-9, "the west wall");
		assertEquals (0.36, num (ext, "wPmod"), 1e-9, "0.6² · (10 m / 10 m)^0.56");
		assertEquals (12, num (ext, "mult"), 1e-9, "leakage per area: the wall's 12 m²");
		}
	}
