package evdator.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import evdator.TestApp;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathBuilder;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkBuilder;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.sourcesink.SourceSinkRoot;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;

/** Builds model objects as the program's tools do, and answers the dialogs the jobs open. */
final class JobModels
	{
	/** dialogs an answer was given to (or is being given to) */
	private static final Set<Dialog> CLAIMED = Collections.newSetFromMap (new WeakHashMap<>());
	private static final List<CompletableFuture<String>> PENDING = new java.util.concurrent.CopyOnWriteArrayList<>();

	static
		{
		// the Swing file chooser in place of the native one, so a test can answer it
		System.setProperty ("evdator.noJavaFX", "true");
		// no test hangs on a dialog nobody answers: one left showing for 30 s is closed
		Thread watch = new Thread (() ->
			{
			Map<Window,Long> seen = new WeakHashMap<>();
			while (true)
				{
				long now = System.currentTimeMillis();
				for (Window w : Window.getWindows())
					if (w instanceof Dialog d && d.isShowing())
						{
						if (now - seen.computeIfAbsent (d, x -> now) > 30000)
							EventQueue.invokeLater (d::dispose);
						}
					else
						seen.remove (w);
				try { Thread.sleep (500); } catch (InterruptedException e) { return; }
				}
			});
		watch.setDaemon (true);
		watch.start();
		}

	private JobModels()
		{
		}

	/** Lets queued work on the Swing thread (ops run later, event notices) finish. */
	static void flush()
		{
		for (int i = 0; i < 3; i++)
			TestApp.onEdt (() -> {});
		}

	/** A room drawn with the rectangle room tool on the active level. */
	static SchematicRoom room (EvdatorData md, double x0, double y0, double x1, double y1)
		{
		TestApp.onEdt (() ->
			{
			RectBuilder rb = new RectBuilder (new RoomGeomBuilder (RoomGeomBuilder.BooleanOp.ADD, null));
			rb.setP1 (new Point2d (x0, y0), true);
			rb.setP2 (new Point2d (x1, y1), true);
			rb.complete (null);
			});
		flush();
		return (SchematicRoom) md.selection.getSelected (SchematicRoom.class).iterator().next();
		}

	/** A flow path placed with the one-point flow path tool on the wall of room at x. */
	static FlowPath flowPath (EvdatorData md, SchematicRoom room, double x)
		{
		TestApp.onEdt (() ->
			{
			FlowPathBuilder fb = FlowPathBuilder.onePt();
			fb.setLocation (room, new Vector3d (1, 0, 0), new Point3d (x, 1, 1), null);
			fb.create (true);
			});
		flush();
		FlowPathRoot root = md.getComponentData (FlowPathsFeature.GUID);
		return new ArrayList<> (root.flatten (FlowPath.class)).getLast();
		}

	/** A species, a source/sink element of it and a source placed in room, as their editors and tool make them. */
	static SourceSink source (EvdatorData md, SchematicRoom room, String species)
		{
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				Species sp = new Species (species);
				Undo.begin ("Create Species");
				AddObject.add (md, md.getComponentData (SpeciesData.GUID), List.of (sp));
				Undo.end (md);
				Undo.begin ("Create Source/Sink Element");
				AddObject.add (md, md.getComponentData (SourceSinkElementData.GUID), List.of (new SourceSinkElement (species + " source", sp)));
				Undo.end (md);
				}
			});
		flush();
		TestApp.onEdt (() ->
			{
			SourceSinkBuilder sb = new SourceSinkBuilder();
			sb.set (SourceSink.ELEMENT, md.<evdator.feature.sourcesink.SourceSinkElementRoot>getComponentData (SourceSinkElementData.GUID).getDefault());
			sb.setLocation (room, new Vector3d (0, 0, 1), new Point3d (1, 1, 0));
			sb.create (null);
			});
		flush();
		SourceSinkRoot root = md.getComponentData (SourceSinkFeature.GUID);
		return new ArrayList<> (root.flatten (SourceSink.class)).getLast();
		}

	/**
	 * Waits (on a daemon thread) for a showing dialog that which accepts and runs act on it on the
	 * Swing thread; the future ends with the dialog's title.
	 */
	static CompletableFuture<String> answer (Predicate<Dialog> which, Consumer<Dialog> act)
		{
		CompletableFuture<String> done = new CompletableFuture<>();
		PENDING.add (done);
		Thread t = new Thread (() ->
			{
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end && !done.isDone())
				{
				for (Window w : Window.getWindows())
					if (w instanceof Dialog d && d.isShowing() && which.test (d) && claim (d))
						{
						EventQueue.invokeLater (() ->
							{
							try
								{
								act.accept (d);
								done.complete (d.getTitle());
								}
							catch (Throwable e)
								{
								done.completeExceptionally (e);
								d.dispose();
								}
							});
						return;
						}
				try { Thread.sleep (50); } catch (InterruptedException e) { return; }
				}
			done.completeExceptionally (new AssertionError ("no dialog showed"));
			});
		t.setDaemon (true);
		t.start();
		return done;
		}

	/** Stops waiting for the dialogs not answered yet (so they cannot catch a later test's dialog). */
	static void endAnswers()
		{
		PENDING.forEach (f -> f.cancel (false));
		PENDING.clear();
		}

	private static boolean claim (Dialog d)
		{
		synchronized (CLAIMED)
			{
			return CLAIMED.add (d);
			}
		}

	/** Answers the next message box (JOptionPane) with the option of the given value (e.g. JOptionPane.NO_OPTION). */
	static CompletableFuture<String> answerOption (int option)
		{
		return answer (d -> find (d, JOptionPane.class) != null, d -> find (d, JOptionPane.class).setValue (option));
		}

	/** Answers the next file chooser with f. */
	static CompletableFuture<String> chooseFile (File f)
		{
		return answer (d -> find (d, JFileChooser.class) != null, d ->
			{
			JFileChooser fc = find (d, JFileChooser.class);
			fc.setSelectedFile (f);
			fc.approveSelection();
			});
		}

	/** The first component of the type in c (depth first), or null. */
	static <T> T find (Container c, Class<T> type)
		{
		for (Component child : c.getComponents())
			{
			if (type.isInstance (child))
				return type.cast (child);
			if (child instanceof Container cc)
				{
				T found = find (cc, type);
				if (found != null)
					return found;
				}
			}
		return null;
		}

	/** Waits for an answered dialog; its title. */
	static String await (CompletableFuture<String> answered)
		{
		try
			{
			return answered.get (25, java.util.concurrent.TimeUnit.SECONDS);
			}
		catch (Exception e)
			{
			throw new AssertionError ("dialog not answered", e);
			}
		}

	/** All components of the type in c. */
	static <T> List<T> all (java.awt.Container c, Class<T> type)
		{
		List<T> found = new ArrayList<>();
		for (java.awt.Component child : c.getComponents())
			{
			if (type.isInstance (child))
				found.add (type.cast (child));
			if (child instanceof java.awt.Container cc)
				found.addAll (all (cc, type));
			}
		return found;
		}
	}
