package evdator.feature.flowpaths;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.NewFloor;
import evdator.actions.Undo;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.tools.EvdatorTool;
import evdator.mv.tools.RoomToolUtil;

/** Builds models as the program's tools do and answers the dialogs of the airflow jobs. */
public final class AirflowJobs
	{
	private AirflowJobs()
		{
		}

	/** Lets queued work on the Swing thread (ops run later, event notices) finish. */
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
			RectBuilder rb = new RectBuilder (new RoomGeomBuilder (RoomGeomBuilder.BooleanOp.ADD, m -> { throw new AssertionError (m); }));
			rb.setP1 (new Point2d (x0, y0), true);
			rb.setP2 (new Point2d (x1, y1), true);
			rb.complete (null);
			});
		flush();
		return (SchematicRoom) md.selection.getSelected (SchematicRoom.class).iterator().next();
		}

	/** A new active level at z (m), as Model > New Level makes it. */
	public static Floor level (EvdatorData md, double z)
		{
		Floor f = TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				Undo.begin ("New Level");
				Floor floor = NewFloor.createFloor (md, new UnitDouble (z, SI.METER), new UnitDouble (3, SI.METER), true, false);
				Undo.end (md);
				return floor;
				}
			});
		flush();
		return f;
		}

	/**
	 * Clicks with the tool (activated as its toolbar button does) where the ray from 'from' along
	 * dir first meets a room, as the mouse handler does with the pick under the cursor.
	 */
	public static void click (EvdatorTool<?> tool, EvdatorData md, Point3d from, Vector3d dir)
		{
		TestApp.onEdt (() ->
			{
			TestApp.get().getModelView().getTools().setCurrentTool (tool);
			tool.getP1().snaps = RoomToolUtil.findRoomIsects (md, () -> {}, from, dir, (r, c) -> true);
			@SuppressWarnings ("unchecked")
			AToolFunction<CursorTool> f = (AToolFunction<CursorTool>) (Object) tool.getFunction();
			JPanel src = new JPanel();
			f.mouseMoved (tool, new MouseEvent (src, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false, MouseEvent.NOBUTTON));
			f.mousePressed (tool, new MouseEvent (src, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			f.mouseReleased (tool, new MouseEvent (src, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			});
		flush();
		}

	public static <T> T comp (Class<T> type)
		{
		return TestApp.get().getComponents (type).iterator().next();
		}

	/** Runs act on the Swing thread once a dialog (not showing now) that which accepts shows; the future ends after act. */
	public static CompletableFuture<Void> when (Predicate<Dialog> which, Consumer<Dialog> act)
		{
		CompletableFuture<Void> done = new CompletableFuture<>();
		List<Window> before = java.util.Arrays.stream (Window.getWindows()).filter (Window::isShowing).toList();
		Thread t = new Thread (() ->
			{
			for (int i = 0; i < 800 && !done.isDone(); i++)
				{
				for (Window w : Window.getWindows())
					if (w instanceof Dialog d && d.isShowing() && !before.contains (d) && which.test (d))
						{
						EventQueue.invokeLater (() ->
							{
							try
								{
								act.accept (d);
								done.complete (null);
								}
							catch (Throwable e)
								{
								done.completeExceptionally (e);
								d.dispose();
								}
							});
						return;
						}
				try { Thread.sleep (25); } catch (InterruptedException e) { return; }
				}
			done.completeExceptionally (new AssertionError ("no dialog showed"));
			});
		t.setDaemon (true);
		t.start();
		return done;
		}

	public static void await (CompletableFuture<Void> f)
		{
		try
			{
			f.get (30, TimeUnit.SECONDS);
			}
		catch (Exception e)
			{
			throw new AssertionError ("dialog not answered", e.getCause() != null ? e.getCause() : e);
			}
		flush();
		}

	/** Fails unless the dialog f waited for was answered already (on the Swing thread, while a modal dialog it opened ran). */
	public static void answered (CompletableFuture<Void> f)
		{
		if (!f.isDone())
			throw new AssertionError ("the dialog did not show");
		f.join();
		}

	/** Chooses the item of the main menu (e.g. "Model", "Flow Elements..."), later on the Swing thread. */
	public static void menu (String menu, String item)
		{
		EventQueue.invokeLater (() ->
			{
			var bar = TestApp.get().getMainFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (bar.getMenu (i).getText().equals (menu))
					for (JMenuItem mi : all (bar.getMenu (i).getPopupMenu(), JMenuItem.class))
						if (!(mi instanceof JMenu) && mi.getText().equals (item))
							{
							mi.doClick();
							return;
							}
			throw new AssertionError ("no menu item " + menu + " > " + item);
			});
		}

	/** The item of the context menu (also in its submenus) whose text starts with text, or null. */
	public static JMenuItem contextItem (String text)
		{
		return TestApp.onEdt (() -> find (TestApp.get().getContextMenu(), text));
		}

	private static JMenuItem find (MenuElement e, String text)
		{
		for (MenuElement sub : e.getSubElements())
			{
			if (sub instanceof JMenuItem mi && !(mi instanceof JMenu) && mi.getText() != null && mi.getText().startsWith (text))
				return mi;
			JMenuItem found = find (sub, text);
			if (found != null)
				return found;
			}
		return null;
		}

	/** Selects objs (as a click in the tree or view does). */
	public static void select (EvdatorData md, Object... objs)
		{
		TestApp.onEdt (() ->
			{
			try (EvdatorData.WriteLock lock = md.lockWrite())
				{
				md.selection.set (objs);
				}
			});
		flush();
		}

	public static <T> List<T> all (Container c, Class<T> type)
		{
		List<T> out = new ArrayList<>();
		for (Component ch : c.getComponents())
			{
			if (type.isInstance (ch))
				out.add (type.cast (ch));
			if (ch instanceof Container cc)
				out.addAll (all (cc, type));
			}
		return out;
		}

	public static AbstractButton button (Container c, String text)
		{
		return all (c, AbstractButton.class).stream().filter (b -> text.equals (b.getText())).findFirst()
			.orElseThrow (() -> new AssertionError ("no button " + text));
		}
	}
