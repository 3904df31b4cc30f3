/*
 * Runs Analysis > Run Simulation end to end on small models in a JUnit temporary folder. It checks
 * the run dialog's log, the files written beside the model, the results tree and the zone and path
 * result tables. Cases covered include a solver error, a project file that cannot be written, a
 * rerun over earlier output, a contaminant source, the renaming of the solver's SQLite output and
 * the summary file before any run. runSimulation returns the run dialog, which is read and closed
 * before the results root is taken from the model's component data.
 */
package evdator.feature.runsim;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.feature.results.PathSelectionResultsTable;
import evdator.feature.results.ResultsDataComp;
import evdator.feature.results.ZoneSelectionResultsTable;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.species.Species;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.RunUtil;

/** Analysis > Run Simulation: project file, solver stand-in, results read back. */
class RunSimJobsTest
	{
	@TempDir Path d_dir;

	/**
	 * Each child of the node is cast to NamedMerlinObj, so a child of another type throws
	 * ClassCastException.
	 */
	private static List<String> names (IMerlinObj node)
		{
		return TestApp.onEdt (() -> node.getChildren().stream().map (c -> ((evdator.data.NamedMerlinObj) c).getName()).toList());
		}

	@Test
	void runSimulationShowsResultsOfTwoRooms() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		List<FlowPath> paths = twoRooms (md);
		// the model was saved in the folder before; the run saves it again and writes beside it
		md.filename = d_dir.resolve ("two.vnts").toString();
		RunSimDlg dlg = runSimulation();
		String log = log (dlg);
		close (dlg);
		assertTrue (log.contains ("DONE!") && !dlg.getWarningState(), log);
		// Output goes into a folder named after the model file without its extension: two.vnts
		// gives two/two.prj, two/two.xlog and so on.
		File run = d_dir.resolve ("two").toFile();
		for (String ext : List.of (".prj", ".xlog", ".lfr", ".nfr", ".sqlite3"))
			assertTrue (new File (run, "two" + ext).isFile(), ext);
		// The summary file log.txt sits in the model's own folder, not in the run folder.
		assertTrue (Files.readString (d_dir.resolve ("log.txt")).contains ("simulation complete"), "summary file");

		DataNode.ResultsRoot root = md.getComponentData (ResultsDataComp.GUID);
		DataNode.SimulationRoot sim = TestApp.onEdt (() -> root.flatten (DataNode.SimulationRoot.class).iterator().next());
		// The children come in this order: the solver files, then the path, zone and duct data.
		assertEquals (List.of ("Input File (PRJ)", "Log File (XLOG)", "Link Flows (LFR)", "Node Flows (NFR)", "Cross Reference (XRF)",
			"Data Tables (SQLITE3)", "Path Data", "Zone Data", "Duct Data"), names (sim));

		TestApp.onEdt (() ->
			{
			JTable zones = resultTable (ZoneSelectionResultsTable.class);
			assertEquals (2, zones.getModel().getRowCount());
			// Zone 01 is held at 30 °C and Zone 02 at 20 °C.
			assertEquals (30.0, (Double) cell (zones, row (zones, "Zone 01"), "T ("), 1e-6);
			assertEquals (20.0, (Double) cell (zones, row (zones, "Zone 02"), "T ("), 1e-6);
			JTable flows = resultTable (PathSelectionResultsTable.class);
			assertEquals (3, flows.getModel().getRowCount());
			// the stack effect drives one flow through the three paths in series: the same mass flow in each
			double f = (Double) cell (flows, row (flows, paths.get (1).getName()), "Flow0");
			assertTrue (Math.abs (f) > 1e-4, "flow " + f);
			for (FlowPath p : paths)
				assertEquals (Math.abs (f), Math.abs ((Double) cell (flows, row (flows, p.getName()), "Flow0")), 1e-6 * Math.abs (f), p.getName());
			});
		}

	@Test
	void solverErrorShowsInRunDialogAndLogNode()
		{
		EvdatorData md = TestApp.newModel();
		// a model with no rooms: the solver has no zone to simulate; never saved, so the run asks where to save it first
		chooseFile (d_dir.resolve ("empty").toFile());
		RunSimDlg dlg = runSimulation();
		assertEquals (d_dir.resolve ("empty.vnts").toString(), md.filename);
		String shown = TestApp.onEdt (() -> find (dlg, JTextPane.class).getText());
		close (dlg);
		assertTrue (dlg.getWarningState());
		assertTrue (shown.contains ("ERROR the project has no zones") && shown.contains ("EXIT CODE: 1"), shown);
		// Without the SQLite file no result tables were read.
		assertFalse (new File (d_dir.toFile(), "empty/empty.sqlite3").exists(), "no results read after the error");

		DataNode.ResultsRoot root = md.getComponentData (ResultsDataComp.GUID);
		DataNode.SimulationRoot sim = TestApp.onEdt (() -> root.flatten (DataNode.SimulationRoot.class).iterator().next());
		// Only the project file and the log node exist, as the run stopped at the solver's error.
		assertEquals (List.of ("Input File (PRJ)", "Log File (XLOG)"), names (sim));
		DataNode.XLogData xlog = TestApp.onEdt (() -> root.flatten (DataNode.XLogData.class).iterator().next());
		assertTrue (xlog.hasErrors());
		assertTrue (xlog.get (DataNode.TextData.STR_CONTENT).contains ("ERROR the project has no zones"));
		}

	@Test
	void projectFileThatCannotBeWrittenEndsTheRun() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		md.filename = d_dir.resolve ("locked.vnts").toString();
		// a folder stands where the project file is to be written
		Files.createDirectories (d_dir.resolve ("locked/locked.prj"));
		RunSimDlg dlg = runSimulation();
		String shown = TestApp.onEdt (() -> text (dlg));
		close (dlg);
		assertTrue (shown.contains ("locked.prj") && shown.contains ("Stopped") && !shown.contains ("DONE!"), shown);
		}

	@Test
	void rerunAsksBeforeDeletingOldOutput()
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		md.filename = d_dir.resolve ("re.vnts").toString();
		// The first run leaves output that a rerun would delete.
		close (runSimulation());
		// cancel: nothing runs, the old output stays
		var asked = answerOption (JOptionPane.CANCEL_OPTION);
		TestApp.onEdt (() -> menuItem ("Analysis", "Run Simulation").doClick());
		await (asked);
		assertTrue (new File (d_dir.toFile(), "re/re.sqlite3").exists());
		// This OK answer lets the next run confirm deleting the old output.
		answerOption (JOptionPane.OK_OPTION);
		RunSimDlg dlg = runSimulation();
		close (dlg);
		DataNode.ResultsRoot root = md.getComponentData (ResultsDataComp.GUID);
		// Exactly one simulation root remains.
		assertEquals (1, TestApp.onEdt (() -> root.flatten (DataNode.SimulationRoot.class).size()), "the new run replaces the old results");
		assertTrue (log (dlg).contains ("DONE!"));
		}

	@Test
	void contaminantRunShowsConcentrations()
		{
		EvdatorData md = TestApp.newModel();
		List<FlowPath> paths = twoRooms (md);
		SchematicRoom zone1 = room (md, "Zone 01");
		// cdef is the background concentration in kg/kg and g the source's generation rate in
		// kg/s.
		double cdef = 6e-4, g = 1e-6;
		SourceSinkElement e = source (md, zone1, "CO2").getElement();
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				e.get (SourceSinkElement.SPECIES).set (Species.DEFAULT_CONCENTRATION, new UnitDouble (cdef, SI.KILOGRAM.divide (SI.KILOGRAM)));
				e.set (SourceSinkElement.GENERATION_RATE_MASS, new UnitDouble (g, SI.KILOGRAM.divide (SI.SECOND)));
				}
			});
		md.filename = d_dir.resolve ("co2.vnts").toString();
		close (runSimulation());
		DataNode.ResultsRoot root = md.getComponentData (ResultsDataComp.GUID);
		DataNode.SimulationRoot sim = TestApp.onEdt (() -> root.flatten (DataNode.SimulationRoot.class).iterator().next());
		assertTrue (names (sim).containsAll (List.of ("Node Flows (NFR)", "Node Concentrations (NCR)", "Data Tables (SQLITE3)")), names (sim).toString());
		TestApp.onEdt (() ->
			{
			JTable zones = resultTable (ZoneSelectionResultsTable.class);
			JTable flows = resultTable (PathSelectionResultsTable.class);
			double f = Math.abs ((Double) cell (flows, row (flows, paths.get (1).getName()), "Flow0"));
			// steady state: the source's mass leaves with the flow through the zone
			assertEquals (cdef + g / f, (Double) cell (zones, row (zones, "Zone 01"), "CO2 ("), 1e-6 * (cdef + g / f));
			DataNode.MergedData merged = root.flatten (DataNode.MergedData.class).stream().filter (m -> m.getName().equals ("Node-Zone Data")).findFirst().orElseThrow();
			assertTrue (List.of (merged.getData().headers).contains ("CO2 Concentration (kg/kg)"), List.of (merged.getData().headers).toString());
			});
		}

	@Test
	void solverOutputIsNamedAfterTheProjectFile() throws Exception
		{
		File prj = d_dir.resolve ("run-3.prj").toFile(), renamed = d_dir.resolve ("run-3.sqlite3").toFile();
		// The project file's modification time is the reference that decides which output gets
		// renamed.
		Files.writeString (prj.toPath(), "PRJ");
		File old = d_dir.resolve ("run_old.sqlite3").toFile();
		Files.writeString (old.toPath(), "");
		// Output 10 s older than the project file comes from an earlier run and must not be
		// renamed.
		old.setLastModified (prj.lastModified() - 10_000);
		// With prefix "run", a newer run_*.sqlite3 file is renamed after the project file:
		// run-3.prj gives run-3.sqlite3.
		RunUtil.fixSqlite3OutputFilename (prj, "run");
		assertTrue (old.exists() && !renamed.exists(), "output older than the project file is left");
		File out = d_dir.resolve ("run_a.sqlite3").toFile();
		Files.writeString (out.toPath(), "");
		out.setLastModified (prj.lastModified() + 10_000);
		RunUtil.fixSqlite3OutputFilename (prj, "run");
		assertTrue (renamed.exists() && !out.exists());
		}
	
	@Test
	void showSummaryFileBeforeAnyRunSaysSo() throws Exception
		{
		// The new model has never run, so there is no summary file to find.
		TestApp.newModel();
		var told = answerOption (JOptionPane.OK_OPTION);
		menu ("Results", "Show Summary File");
		assertTrue (await (told).text().contains ("Unable to locate file. Have you run the simulation?"));
		}
	}
