/*
 * Checks the results of a simulation run: each test builds a small model with twoRooms or
 * twoRoomsTransient, runs it through the private run helper, and inspects the results tree
 * (DataNode nodes), its dialogs, the plot, the animation bar and the result tables. The results
 * root comes from the model's component data after the run. Tree queries and Swing reads go
 * through TestApp.onEdt. The animation time and the table filters share state: at the start the
 * zone table shows only the rows of the current time, one per zone, until the time filter is
 * switched off.
 */
package evdator.feature.results;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.TypedCkBoxListPanel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.mv.gui.AnimationBar;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.plot.Plot2dDlg;

/** The results of a run: result nodes, tables, plots, vectors, animation, saving with the model. */
class ResultsJobsTest
	{
	/**
	 * JUnit makes a new temporary folder for each test, so output of one test does not meet
	 * another's.
	 */
	@TempDir Path d_dir;

	/**
	 * A file name in the temporary folder gives the run a saved location, so it writes its output
	 * beside the model; the dialog is closed before the results root is read.
	 */
	private DataNode.ResultsRoot run (EvdatorData md, String name)
		{
		md.filename = d_dir.resolve (name + ".vnts").toString();
		close (runSimulation());
		return md.getComponentData (ResultsDataComp.GUID);
		}

	private static <T> T first (DataNode.ResultsRoot root, Class<T> type)
		{
		// flatten yields every node of the type; next() throws NoSuchElementException when there
		// is none.
		return TestApp.onEdt (() -> root.flatten (type).iterator().next());
		}

	@Test
	void showResultsDataShowsFileTextAndMergedTable()
		{
		EvdatorData md = TestApp.newModel();
		List<FlowPath> paths = twoRooms (md);
		DataNode.ResultsRoot root = run (md, "show");
		DataNode.XLogData xlog = first (root, DataNode.XLogData.class);
		select (md, xlog);
		// Showing the log node's data opens a dialog whose text area holds the log file text.
		TestApp.onEdt (() -> contextItem ("Show Results Data").doClick());
		guiDialog dlg = window (guiDialog.class);
		String text = TestApp.onEdt (() -> find (dlg, JTextArea.class).getText());
		// The dialog is disposed before the asserts, and reading its title afterwards still works.
		TestApp.onEdt (dlg::dispose);
		assertTrue (dlg.getTitle().startsWith ("Log File (XLOG)"));
		assertTrue (text.contains ("simulation complete: 1 time steps"), text);

		// the merged path flows of all runs, by path name
		DataNode.MergedData merged = TestApp.onEdt (() -> root.flatten (DataNode.MergedData.class).stream().filter (m -> m.getName().equals ("Link-Path Flows")).findFirst().orElseThrow());
		select (md, merged);
		// Running the tree's double-click action on the merged node opens its table in a dialog.
		TestApp.onEdt (() -> TestApp.get().getTreeView().getCurrentDoubleClickAction().actionPerformed (null));
		guiDialog tdlg = window (guiDialog.class);
		JTable t = TestApp.onEdt (() -> find (tdlg, JTable.class));
		TestApp.onEdt (tdlg::dispose);
		// Three rows, one for each of the three flow paths that twoRooms returns.
		assertEquals (3, t.getRowCount());
		Set<Object> names = new HashSet<>();
		for (int r = 0; r < 3; r++)
			names.add (t.getModel().getValueAt (r, t.getColumn ("PathName").getModelIndex()));
		assertEquals (Set.of (paths.get (0).getName(), paths.get (1).getName(), paths.get (2).getName()), names);
		}

	@Test
	void plotPrimaryFlowsShowsTheFlowOfEachPath()
		{
		EvdatorData md = TestApp.newModel();
		List<FlowPath> paths = twoRoomsTransient (md);
		DataNode.ResultsRoot root = run (md, "plot");
		TestApp.onEdt (() ->
			{
			menuItem ("Results", "Plot Primary Flows").doClick();
			});
		Plot2dDlg dlg = window (Plot2dDlg.class);
		try
			{
			List<Double> plotted = TestApp.onEdt (() ->
				{
				@SuppressWarnings ("unchecked")
				TypedCkBoxListPanel<Plot2dDlg.SeriesItem> list = find (dlg, TypedCkBoxListPanel.class);
				assertEquals (3, list.getItems().size());
				// the first path's curve is drawn on opening
				assertEquals (List.of (paths.get (0)), list.getSelection().stream().map (Plot2dDlg.SeriesItem::sourceObj).toList());
				// the one curve drawn: its points, found by picking on the graph
				Graph g = find (dlg, Graph.class);
				// The graph is sized and painted once into an off-screen image before picking,
				// since the dialog is never shown on screen.
				g.setSize (600, 400);
				g.paint (new BufferedImage (600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
				Graph.PickPointVal pick = new Graph.PickPointVal();
				List<Double> ys = new ArrayList<>();
				// The loop scans a 2-pixel grid with a 3-pixel pick tolerance and stops at the
				// first hit, then collects every y of the hit series in index order.
				for (int x = 0; x < 600 && ys.isEmpty(); x += 2)
					for (int y = 0; y < 400 && ys.isEmpty(); y += 2)
						if (g.pickPoint (x, y, 3, pick))
							pick.series.getIndices().forEach (i -> ys.add (pick.series.getY().applyAsDouble (i)));
				return ys;
				});
			DataNode.VisLeaf leaf = TestApp.onEdt (() -> (DataNode.VisLeaf) root.getLeavesForObject (paths.get (0)).iterator().next());
			// Four points, one per time step at 0, 60, 120 and 180 s, each equal to the leaf's
			// stored flow.
			assertEquals (4, plotted.size());
			for (int i = 0; i < 4; i++)
				assertEquals (leaf.getPrimaryFlows()[i], plotted.get (i), 1e-12);
			// warmer from 120 s on: more flow
			assertTrue (Math.abs (plotted.get (3)) > Math.abs (plotted.get (0)) * 1.1, "flows " + plotted);
			}
		finally
			{
			TestApp.onEdt (dlg::dispose);
			}
		}

	@Test
	void showHideResultVectorsOfSelectedPath()
		{
		EvdatorData md = TestApp.newModel();
		List<FlowPath> paths = twoRooms (md);
		DataNode.ResultsRoot root = run (md, "vec");
		DataNode.ObjectLeaf leaf = TestApp.onEdt (() -> (DataNode.ObjectLeaf) root.getLeavesForObject (paths.get (1)).iterator().next());
		// The initial visibility is read rather than assumed, and two toggles must return to it.
		boolean shown = leaf.isVisible();
		select (md, paths.get (1));
		TestApp.onEdt (() -> contextItem ("Show/Hide Result Vectors").doClick());
		flush();
		assertEquals (!shown, leaf.isVisible());
		TestApp.onEdt (() -> contextItem ("Show/Hide Result Vectors").doClick());
		flush();
		assertEquals (shown, leaf.isVisible());
		}

	@Test
	void animationShowsTheValuesOfTheTime()
		{
		EvdatorData md = TestApp.newModel();
		twoRoomsTransient (md);
		DataNode.ResultsRoot root = run (md, "anim");
		DataNode.ZoneVisLeaf zone = TestApp.onEdt (() -> root.flatten (DataNode.ZoneVisLeaf.class).stream().filter (z -> z.getName().equals ("Zone 01")).findFirst().orElseThrow());
		DataNode.VisLeaf path = first (root, DataNode.VisLeaf.class);
		// the playback below the model view
		AnimationBar bar = TestApp.onEdt (() -> find (TestApp.get().getModelView().getMainPanel(), AnimationBar.class));
		JSlider slider = find (bar, JSlider.class);
		assertTrue (bar.isVisible());
		assertEquals (0, bar.getTime());
		TestApp.onEdt (() -> slider.setValue (slider.getMaximum()));
		// The slider's maximum maps to 180 s, the last time step.
		assertEquals (180, bar.getTime(), 1e-9);
		// 150 s lies between the steps at 120 and 180 s, and the values of 120 s are shown, which
		// is index 2 of the flow array.
		TestApp.onEdt (() -> bar.setTime (150));
		flush();
		// 313.15 K is 40 °C.
		assertEquals (313.15, zone.getTemperature().getValue (SI.KELVIN), 1e-9, "held from 120 s");
		double f120 = path.getPrimaryFlows()[2];
		assertEquals (f120, path.getPrimaryFlow().getValue (SI.KILOGRAM.divide (SI.SECOND)), 1e-12);
		assertTrue (Math.abs (f120) > Math.abs (path.getPrimaryFlows()[0]) * 1.1, "the warmer zone drives more flow");
		TestApp.onEdt (() -> bar.setTime (30));
		flush();
		// 30 s lies between 0 and 60 s, so the values of 0 s are shown: 303.15 K, or 30 °C.
		assertEquals (303.15, zone.getTemperature().getValue (SI.KELVIN), 1e-9);
		// the zone table follows the time: one row per zone at 60 s
		TestApp.onEdt (() -> bar.setTime (60));
		JTable zones = TestApp.onEdt (() -> resultTable (ZoneSelectionResultsTable.class));
		// The model holds 8 rows (2 zones × 4 time steps) while the view filtered to 60 s shows 2.
		assertEquals (8, zones.getModel().getRowCount());
		assertEquals (2, zones.getRowCount());
		// Column 1 holds the time of the row.
		assertEquals (60.0, (Double) zones.getValueAt (0, 1));
		flush();
		assertFalse (zone.isStale() || path.isStale(), "playing the results back does not make them stale");
		}

	@Test
	void resultsAreSavedWithTheModel()
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		run (md, "saved");
		String file = md.filename;
		// Saving writes the model and its results to the file the run used.
		TestApp.onEdt (() -> Save.saveToFile (TestApp.get(), md, false));
		// A new model replaces the current one, so the results read below can only come from the
		// file.
		TestApp.newModel();
		assertTrue (TestApp.onEdt (() -> Open.open (TestApp.get(), md, file)));
		flush();
		DataNode.ResultsRoot root = md.getComponentData (ResultsDataComp.GUID);
		// "flowpath 2" names the path on the wall the two rooms share.
		FlowPath shared = TestApp.onEdt (() -> md.getComponentData (evdator.feature.flowpaths.FlowPathsFeature.GUID).flatten (FlowPath.class).stream()
			.filter (p -> p.getName().equals ("flowpath 2")).findFirst().orElseThrow());
		DataNode.VisLeaf leaf = TestApp.onEdt (() -> (DataNode.VisLeaf) root.getLeavesForObject (shared).iterator().next());
		assertTrue (Math.abs (leaf.getPrimaryFlows()[0]) > 1e-4);
		JTable zones = TestApp.onEdt (() -> resultTable (ZoneSelectionResultsTable.class));
		// Two rows: the single time step of twoRooms has one row per zone.
		assertEquals (2, zones.getModel().getRowCount());
		assertEquals (30.0, (Double) cell (zones, row (zones, "Zone 01"), "T ("), 1e-6);
		}
	
	@Test
	void tableFiltersByTimeNameAndSelection()
		{
		EvdatorData md = TestApp.newModel();
		twoRoomsTransient (md);
		run (md, "filter");
		JTable zones = TestApp.onEdt (() -> resultTable (ZoneSelectionResultsTable.class));
		java.awt.Container panel = TestApp.onEdt (() -> javax.swing.SwingUtilities.getAncestorOfClass (evdator.mv.gui.SelectionEditorPanel.EditorPanel.class, zones));
		javax.swing.JToggleButton followTime = find (panel, javax.swing.JToggleButton.class, b -> "Filter to Current Time".equals (b.getToolTipText()));
		javax.swing.JToggleButton followSel = find (panel, javax.swing.JToggleButton.class, b -> "Filter by Selection".equals (b.getToolTipText()));
		javax.swing.text.JTextComponent regex = find (panel, javax.swing.text.JTextComponent.class, f -> "Filter by Name or Tag".equals (f.getToolTipText()));
		javax.swing.JLabel status = find (panel, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().startsWith ("Showing"));
		TestApp.onEdt (() ->
			{
			// follows the animation time (0 s at first): one row per zone
			assertEquals (2, zones.getRowCount());
			// Switching the time filter off shows all 8 rows, 2 zones at 4 times.
			followTime.doClick();
			assertEquals (8, zones.getRowCount());
			assertEquals ("Showing 8 of 8 rows.", status.getText());
			// "Zone 0[2]" matches only Zone 02, leaving its 4 rows; clearing the text shows all
			// rows again.
			regex.setText ("Zone 0[2]");
			assertEquals (4, zones.getRowCount());
			regex.setText ("");
			});
		select (md, room (md, "Zone 01"));
		TestApp.onEdt (() ->
			{
			// With the selection filter on, only Zone 01's 4 rows remain, one for each time.
			followSel.doClick();
			assertEquals (4, zones.getRowCount());
			for (int r = 0; r < 4; r++)
				assertEquals ("Zone 01", zones.getValueAt (r, 2));
			// Both toggles are clicked back, leaving the filters as they were before this step.
			followSel.doClick();
			followTime.doClick();
			});
		}

	@Test
	void dataSetFilterShowsTheRowsOfTheChosenSet()
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		DataNode.ResultsRoot root = run (md, "office (2)");
		DataNode.SimulationRoot sim = first (root, DataNode.SimulationRoot.class);
		JTable zones = TestApp.onEdt (() -> resultTable (ZoneSelectionResultsTable.class));
		java.awt.Container panel = TestApp.onEdt (() -> javax.swing.SwingUtilities.getAncestorOfClass (evdator.mv.gui.SelectionEditorPanel.EditorPanel.class, zones));
		SelectionResultsTableUtil.SimRootCombobox sets = find (panel, SelectionResultsTableUtil.SimRootCombobox.class);
		TestApp.onEdt (() ->
			{
			assertEquals (2, zones.getRowCount());
			// The run has one data set, so choosing it keeps the same 2 rows.
			sets.setSelectedItem (sim);
			assertSame (sim, sets.getSelectedItem());
			assertEquals (2, zones.getRowCount(), "the rows of data set " + sim.getName());
			});
		}

	@Test
	void editingTheModelMarksResultsStale()
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		DataNode.ResultsRoot root = run (md, "stale");
		DataNode.ZoneVisLeaf leaf = first (root, DataNode.ZoneVisLeaf.class);
		assertFalse (leaf.isStale());
		// Changing Zone 02's temperature after the run makes the stored results no longer match
		// the model.
		setTemperature (md, room (md, "Zone 02"), Schedule.newConstant (new UnitDouble (25, SI.CELSIUS)));
		flush();
		assertTrue (leaf.isStale());
		// The stale leaf appears as the cause of an error of type RESULTS in the model's error
		// list.
		List<evdator.data.schematics.SimError> errs = TestApp.onEdt (() -> new ArrayList<> (evdator.EntryPointFactory.get (md).tvEntryPoint.getErrors (md, md)));
		assertTrue (errs.stream().anyMatch (e -> e.type == evdator.data.schematics.SimError.Type.RESULTS && e.causeObjs.contains (leaf)), errs.toString());
		}
	}
