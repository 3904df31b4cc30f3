package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathBuilder;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.geom.GeomUtil;
import evdator.gui.RunSimDlg;

/** Builds models with the program's tools, runs them through Analysis > Run Simulation and reads what the windows show. */
public final class ResultsJobModels
	{
	static
		{
		// the Swing file chooser in place of the native one, so a test can answer it
		System.setProperty ("evdator.noJavaFX", "true");
		}

	private ResultsJobModels()
		{
		}

	public static void flush()
		{
		for (int i = 0; i < 3; i++)
			TestApp.onEdt (() -> {});
		}

	/** A room drawn with the rectangle room tool on the active level. */
	public static SchematicRoom room (EvdatorData md, double x0, double y0, double x1, double y1)
		{
		TestApp.onEdt (() ->
			{
			RectBuilder b = new RectBuilder (new RoomGeomBuilder (RoomGeomBuilder.BooleanOp.ADD, m -> { throw new AssertionError (m); }));
			b.setP1 (new Point2d (x0, y0), true);
			b.setP2 (new Point2d (x1, y1), true);
			b.complete (null);
			});
		flush();
		return TestApp.onEdt (() -> md.floors.getDeepMembers (SchematicRoom.class).stream()
			.filter (r -> r.getBounds().getCenter().x > x0 && r.getBounds().getCenter().x < x1).findFirst().orElseThrow());
		}

	/** A flow path picked at p on a wall, as the one-point tool makes it: to the room behind a shared wall, else to ambient. */
	public static FlowPath wallPath (EvdatorData md, Point3d p)
		{
		TestApp.onEdt (() ->
			{
			List<GeomUtil.FindResult> hits = new ArrayList<>();
			GeomUtil.findRooms (md, p, 0, false, () -> {}, r -> { if (r.getWall().isPresent()) hits.add (r); });
			GeomUtil.FindResult a = hits.get (0), b = hits.size() > 1 ? hits.get (1) : null;
			FlowPathBuilder fb = FlowPathBuilder.onePt();
			if (b != null)
				fb.setLocation (a.room, b.room, a.getWall().get(), b.getWall().get(), a.faceNormal, b.faceNormal, a.p, b.p);
			else
				fb.setLocation (a.room, a.faceNormal, a.p, a.getWall().get());
			assertTrue (fb.create (true));
			});
		flush();
		FlowPathRoot fpr = md.getComponentData (FlowPathsFeature.GUID);
		return new ArrayList<> (fpr.flatten (FlowPath.class)).getLast();
		}

	/** The zone temperature as the zone ribbon sets it. */
	public static void setTemperature (EvdatorData md, SchematicRoom room, Schedule s)
		{
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				Undo.begin ("temperature");
				room.set (SchematicRoom.TEMP_DEFINEDLOCALLY, true);
				room.set (SchematicRoom.TEMPERATURE_SCHEDULE, s);
				Undo.end (md);
				}
			});
		}

	/**
	 * Two rooms on one level (Zone 01 at 30 C, Zone 02 at 20 C) joined by a flow path at 1 m, each
	 * with an exterior flow path (at 0.5 m and 2.5 m): the stack effect drives a flow through all three.
	 */
	public static List<FlowPath> twoRooms (EvdatorData md)
		{
		SchematicRoom a = room (md, 0, 0, 4, 3);
		room (md, 4, 0, 8, 3);
		setTemperature (md, a, Schedule.newConstant (new UnitDouble (30, SI.CELSIUS)));
		return List.of (wallPath (md, new Point3d (0, 1.5, 0.5)), wallPath (md, new Point3d (4, 1.5, 1)), wallPath (md, new Point3d (8, 1.5, 2.5)));
		}

	/** twoRooms, simulated for 180 s in steps of 60 s; Zone 01 is at 30 C until 120 s, then 40 C. */
	public static List<FlowPath> twoRoomsTransient (EvdatorData md)
		{
		List<FlowPath> paths = twoRooms (md);
		SchematicRoom a = TestApp.onEdt (() -> md.floors.getDeepMembers (SchematicRoom.class).stream().filter (r -> r.getName().equals ("Zone 01")).findFirst().orElseThrow());
		setTemperature (md, a, Schedule.newRectangular (List.of (new Entry (new UnitDouble (0, SI.SECOND), new UnitDouble (30, SI.CELSIUS)),
			new Entry (new UnitDouble (120, SI.SECOND), new UnitDouble (40, SI.CELSIUS)))));
		TestApp.onEdt (() ->
			{
			double seconds = 180;
			SimParamsProps p = md.getComponentData (SimParamsFeature.GUID);
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				p.set (SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
				p.set (SimParamsProps.simulationTime, new UnitDouble (seconds, SI.SECOND));
				p.set (SimParamsProps.simulationTimestep, new UnitDouble (60, SI.SECOND));
				}
			});
		return paths;
		}

	/** Selects the objects as a click in the tree does. */
	public static void select (EvdatorData md, Object... objs)
		{
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				md.selection.set (objs);
				}
			});
		flush();
		}

	/** The enabled entry of the tree's context menu whose text starts with text. */
	public static JMenuItem contextItem (String text)
		{
		return TestApp.onEdt (() -> find (TestApp.get().getContextMenu(), JMenuItem.class, i -> i.getText() != null && i.getText().startsWith (text) && i.isEnabled()));
		}

	/** The showing window of the type that was opened last. */
	public static <W extends Window> W window (Class<W> type)
		{
		return TestApp.onEdt (() ->
			{
			W found = null;
			for (Window w : Window.getWindows())
				if (type.isInstance (w) && w.isShowing())
					found = type.cast (w);
			return found;
			});
		}

	/** Presses Analysis > Run Simulation... and waits until the run dialog says it is done; returns the dialog. */
	public static RunSimDlg runSimulation()
		{
		var app = TestApp.get();
		TestApp.onEdt (() ->
			{
			JMenu analysis = app.getMainFrame().getJMenuBar().getMenu (3);
			for (Component c : analysis.getMenuComponents())
				if (c instanceof JMenuItem mi && mi.getText().startsWith ("Run Simulation"))
					mi.doClick();
			});
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end)
			{
			RunSimDlg dlg = TestApp.onEdt (() ->
				{
				for (Window w : Window.getWindows())
					if (w instanceof RunSimDlg d && d.isShowing() && find (d, AbstractButton.class, b -> "OK".equals (b.getText()) && b.isEnabled()) != null)
						return d;
				return null;
				});
			if (dlg != null)
				{
				flush();
				return dlg;
				}
			sleep (50);
			}
		throw new AssertionError ("the run did not finish");
		}

	public static String log (RunSimDlg dlg)
		{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		dlg.writeLogText (new PrintStream (bo, true, StandardCharsets.UTF_8));
		return bo.toString (StandardCharsets.UTF_8);
		}

	/** Closes the run dialog with its OK button. */
	public static void close (RunSimDlg dlg)
		{
		TestApp.onEdt (() -> find (dlg, AbstractButton.class, b -> "OK".equals (b.getText())).doClick());
		}

	/** Answers the next option pane (found on a daemon thread) by pressing the button with the text. */
	public static void answerOptionPane (String button)
		{
		answer (w -> find (w, JOptionPane.class, p -> true) != null, w -> find (w, AbstractButton.class, b -> button.equals (b.getText())).doClick());
		}

	/** Waits on a daemon thread for a showing window that matches, then acts on it on the Swing thread. */
	public static void answer (Predicate<Window> match, Consumer<Window> act)
		{
		Thread t = new Thread (() ->
			{
			long end = System.currentTimeMillis() + 30_000;
			while (System.currentTimeMillis() < end)
				{
				for (Window w : Window.getWindows())
					if (w.isShowing() && match.test (w))
						{
						java.awt.EventQueue.invokeLater (() -> act.accept (w));
						return;
						}
				sleep (50);
				}
			});
		t.setDaemon (true);
		t.start();
		}

	/** The result table of the tab (Path / Zone / Junction / Segment Data) below the model view. */
	public static JTable resultTable (Class<? extends AResultsTable> tab)
		{
		for (ISelectionTab t : TestApp.get().getComponents (ISelectionTab.class))
			if (tab.isInstance (t))
				return find (t.getSections().iterator().next(), JTable.class, x -> true);
		throw new AssertionError (tab.getName());
		}

	/** The cell of the table (model row) under the column whose header starts with col. */
	public static Object cell (JTable t, int row, String col)
		{
		for (int c = 0; c < t.getModel().getColumnCount(); c++)
			if (t.getModel().getColumnName (c).startsWith (col))
				return t.getModel().getValueAt (row, c);
		throw new AssertionError ("no column " + col);
		}

	/** The model rows of the table whose Name column is name. */
	public static int row (JTable t, String name)
		{
		for (int r = 0; r < t.getModel().getRowCount(); r++)
			if (name.equals (cell (t, r, "Name")))
				return r;
		throw new AssertionError ("no row " + name);
		}

	public static <T> T find (Container c, Class<T> type, Predicate<T> match)
		{
		for (Component ch : c.getComponents())
			{
			if (type.isInstance (ch) && match.test (type.cast (ch)))
				return type.cast (ch);
			if (ch instanceof Container cc)
				{
				T t = find (cc, type, match);
				if (t != null)
					return t;
				}
			}
		if (c instanceof JMenu m)
			for (Component ch : m.getMenuComponents())
				if (ch instanceof Container cc)
					{
					if (type.isInstance (ch) && match.test (type.cast (ch)))
						return type.cast (ch);
					T t = find (cc, type, match);
					if (t != null)
						return t;
					}
		return null;
		}

	public static void sleep (long ms)
		{
		try
			{
			Thread.sleep (ms);
			}
		catch (InterruptedException e)
			{
			throw new IllegalStateException (e);
			}
		}
	}
