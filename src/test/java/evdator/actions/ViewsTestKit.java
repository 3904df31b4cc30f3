package evdator.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import javax.vecmath.Point2d;

import evdator.TestApp;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** Shared by the view, tree, units, help and shortcut job tests: modal dialogs, components, a room. */
public final class ViewsTestKit
	{
	private ViewsTestKit()
		{
		}

	/**
	 * Runs open on the Swing thread; the first new dialog it shows goes to drive (on the Swing
	 * thread), which should close it (it is closed afterwards anyway) and return a result; null asks
	 * to be called again a little later (e.g. while the dialog waits for an answer).
	 */
	public static <T> T drive (Runnable open, Function<JDialog, T> drive)
		{
		List<Window> before = Arrays.asList (Window.getWindows());
		Object[] out = new Object[2];
		Thread t = new Thread (() ->
			{
			JDialog dlg = null;
			for (int i = 0; i < 200 && dlg == null; i++)
				{
				try { Thread.sleep (50); } catch (InterruptedException e) { return; }
				for (Window w : Window.getWindows())
					if (w instanceof JDialog d && d.isShowing() && !before.contains (d))
						dlg = d;
				}
			if (dlg == null)
				return;
			JDialog d = dlg;
			try
				{
				for (int i = 0; i < 200 && out[0] == null; i++)
					{
					out[0] = TestApp.onEdt (() -> drive.apply (d));
					if (out[0] == null)
						Thread.sleep (50);
					}
				}
			catch (Throwable e)
				{
				out[1] = e;
				}
			finally
				{
				EventQueue.invokeLater (d::dispose);	// not waited for: drive may run on the Swing thread
				}
			});
		t.setDaemon (true);
		t.start();
		TestApp.onEdt (open);
		try
			{
			t.join (15000);
			}
		catch (InterruptedException e)
			{
			throw new IllegalStateException (e);
			}
		if (out[1] instanceof RuntimeException re)
			throw re;
		if (out[1] instanceof Error err)
			throw err;
		@SuppressWarnings ("unchecked")
		T result = (T) out[0];
		return result;
		}

	/** The components of type within c. */
	public static <C> List<C> find (Container c, Class<C> type)
		{
		List<C> out = new ArrayList<>();
		for (Component k : c.getComponents())
			{
			if (type.isInstance (k))
				out.add (type.cast (k));
			if (k instanceof Container kc)
				out.addAll (find (kc, type));
			}
		return out;
		}

	/** The button of c with that text. */
	public static AbstractButton button (Container c, String text)
		{
		return find (c, AbstractButton.class).stream().filter (b -> text.equals (b.getText())).findFirst().orElseThrow();
		}

	/** All label and text the dialog shows, one string. */
	public static String text (Container c)
		{
		StringBuilder sb = new StringBuilder();
		for (JLabel l : find (c, JLabel.class))
			sb.append (l.getText()).append ('\n');
		for (JTextComponent t : find (c, JTextComponent.class))
			sb.append (t.getText()).append ('\n');
		for (JOptionPane p : find (c, JOptionPane.class))
			sb.append (p.getMessage()).append ('\n');
		return sb.toString();
		}

	/** Answers the option pane shown in dlg with value (e.g. JOptionPane.NO_OPTION); returns its message. */
	public static String answer (JDialog dlg, Object value)
		{
		JOptionPane pane = find (dlg.getContentPane(), JOptionPane.class).get (0);
		String msg = String.valueOf (pane.getMessage());
		pane.setValue (value);
		return msg;
		}
	
	/** Lets queued Swing work run. */
	public static void flush()
		{
		try
			{
			EventQueue.invokeAndWait (() -> { });
			EventQueue.invokeAndWait (() -> { });
			}
		catch (Exception e)
			{
			throw new IllegalStateException (e);
			}
		}

	/** Draws a room on the active level as the rectangle tool does; it is then selected. */
	public static SchematicRoom room (EvdatorData md, double x0, double y0, double x1, double y1)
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
	}
