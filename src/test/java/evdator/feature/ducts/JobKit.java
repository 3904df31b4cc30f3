package evdator.feature.ducts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.nativebuffered.Camera;

import evdator.EvdatorApp;
import evdator.TestApp;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.ManagerDlg;
import evdator.io.contamx.PrjWriter;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;
import evdator.util.MerlinUtil;

/** Model building and user actions shared by the duct, contaminant, air-handling and tag job tests. */
public final class JobKit
	{
	private static volatile Throwable s_dialogError;

	private JobKit()
		{
		}

	/** Draws a room (rectangle, active level) through the room builders as the room tool does. */
	public static SchematicRoom room (EvdatorData md, double x0, double y0, double x1, double y1)
		{
		return TestApp.onEdt (() ->
			{
			RectBuilder b = new RectBuilder (new RoomGeomBuilder (RoomGeomBuilder.BooleanOp.ADD, m -> fail (m)));
			b.setP1 (new Point2d (x0, y0), true);
			b.setP2 (new Point2d (x1, y1), true);
			b.complete (null);
			return new ArrayList<> (md.floors.getDeepMembers (SchematicRoom.class)).getLast();
			});
		}

	/** Lets the operations queued on the Swing thread run. */
	public static void flush()
		{
		for (int i = 0; i < 3; i++)
			TestApp.onEdt (() -> { });
		}

	/**
	 * Picks the tool (its tool bar action) and clicks the model point at, centred in the plan view;
	 * then leaves the tool and puts the view back.
	 */
	public static void click (EvdatorTool<?> tool, Point3d at)
		{
		TestApp.onEdt (() ->
			{
			ModelView mv = TestApp.get().getModelView();
			Camera top = mv.getCamera (ModelView.TOP);
			Point3d loc = top.getLocation(), ref = top.getReference();
			Vector3d up = top.getUp();
			int view = List.of (0, 1, 2, 3).stream().filter (i -> mv.getCamera (i) == mv.getMainView().getCamera()).findFirst().orElse (ModelView.TOP);
			top.lookAt (new Point3d (at.x, at.y, at.z + 100), at, new Vector3d (0, 1, 0));
			mv.setView (ModelView.TOP);
			Component rc = mv.getRenderComp();
			rc.setSize (800, 600);
			if (mv.getTools().getCurrentTool() != tool)
				tool.actionPerformed (null);
			assertTrue (mv.getTools().getCurrentTool() == tool, "tool enabled");
			Point3d s = mv.getMainView().worldToScreen (at);
			int x = (int) Math.round (s.x), y = (int) Math.round (s.y);
			rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, MouseEvent.NOBUTTON));
			rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			EventQueue.invokeLater (() ->
				{
				mv.getTools().setCurrentTool (null);
				top.lookAt (loc, ref, up);
				mv.setView (view);
				});
			});
		flush();
		}

	/**
	 * Runs act on the Swing thread once a new window of type shows (a modal dialog). Should act fail,
	 * the window is closed and the failure is thrown by {@link #menu}.
	 */
	public static <W extends Window> void whenShown (Class<W> type, Consumer<W> act)
		{
		List<Window> before = List.of (Window.getWindows());
		Thread t = new Thread (() ->
			{
			for (int i = 0; i < 800; i++)
				{
				for (Window w : Window.getWindows())
					if (w.isShowing() && type.isInstance (w) && !before.contains (w))
						{
						EventQueue.invokeLater (() ->
							{
							try
								{
								act.accept (type.cast (w));
								}
							catch (Throwable e)
								{
								s_dialogError = e;
								w.dispose();
								}
							});
						return;
						}
				try
					{
					Thread.sleep (25);
					}
				catch (InterruptedException e)
					{
					return;
					}
				}
			});
		t.setDaemon (true);
		t.start();
		}

	/** Clicks the item text of the main menu menu (searched in its sub-menus too), as the user does. */
	public static void menu (String menu, String text)
		{
		s_dialogError = null;
		TestApp.onEdt (() ->
			{
			JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (menu.equals (bar.getMenu (i).getText()))
					{
					JMenuItem item = item (bar.getMenu (i).getMenuComponents(), text);
					assertNotNull (item, text);
					assertTrue (item.isEnabled(), text);
					item.doClick();
					return;
					}
			fail (menu);
			});
		flush();
		if (s_dialogError instanceof RuntimeException e)
			throw e;
		if (s_dialogError instanceof Error e)
			throw e;
		}

	/** Clicks the item text of the context menu of the selected objects (searched in its sub-menus too). */
	public static void contextMenu (String text)
		{
		TestApp.onEdt (() ->
			{
			JMenuItem item = item (TestApp.get().getContextMenu().getComponents(), text);
			assertNotNull (item, text);
			assertTrue (item.isEnabled(), text);
			item.doClick();
			});
		flush();
		}

	private static JMenuItem item (Component[] comps, String text)
		{
		for (Component c : comps)
			if (c instanceof JMenu sub)
				{
				JMenuItem i = item (sub.getMenuComponents(), text);
				if (i != null)
					return i;
				}
			else if (c instanceof JMenuItem i && text.equals (i.getText()))
				return i;
		return null;
		}

	/**
	 * Opens a manager dialog from the Model menu; with newName, presses New..., types the name and
	 * OK, then chooses the new object in the list. edit then works in the dialog before Close.
	 */
	public static <D extends ManagerDlg<?, ?>> void manage (String menuItem, Class<D> type, String newName, Consumer<D> edit)
		{
		whenShown (type, dlg ->
			{
			Runnable rest = () ->
				{
				if (newName != null)
					for (int i = 0; i < dlg.getList().getModel().getSize(); i++)
						if (newName.equals (MerlinUtil.getName (dlg.getList().getModel().getElementAt (i))))
							dlg.getList().select (i);
				edit.accept (dlg);
				dlg.getButton (guiDialog.CLOSE).doClick();
				};
			if (newName == null)
				{
				rest.run();
				return;
				}
			whenShown (guiDialog.class, nd ->
				{
				find (nd, JTextField.class).getFirst().setText (newName);
				nd.getButton (guiDialog.OK).doClick();
				EventQueue.invokeLater (() ->
					{
					try
						{
						rest.run();
						}
					catch (Throwable e)
						{
						s_dialogError = e;
						dlg.dispose();
						}
					});
				});
			button (dlg, "New...").doClick();
			});
		menu ("Model", menuItem);
		}

	public static AbstractButton button (Container c, String text)
		{
		return find (c, AbstractButton.class).stream().filter (b -> text.equals (b.getText())).findFirst().orElseThrow();
		}

	public static <T extends Component> List<T> find (Container c, Class<T> type)
		{
		List<T> out = new ArrayList<>();
		for (Component comp : c.getComponents())
			{
			if (type.isInstance (comp))
				out.add (type.cast (comp));
			if (comp instanceof Container cc)
				out.addAll (find (cc, type));
			}
		return out;
		}

	/** Types text into the field and presses Enter (in a ribbon: commits the value). */
	public static void type (JTextField f, String text)
		{
		f.setText (text);
		f.getActionMap().get ("enter").actionPerformed (new ActionEvent (f, ActionEvent.ACTION_PERFORMED, "enter"));
		}

	/**
	 * Selects objs, then hands the controls of type in the sections of the ribbon (which the model
	 * view shows) to edit, and lets the edit be committed.
	 */
	public static <C extends JComponent> void ribbon (EvdatorData md, Class<? extends ISelectionRibbon> ribbon, Collection<?> objs, Class<C> type,
		Consumer<List<C>> edit)
		{
		TestApp.onEdt (() -> md.selection.set (objs));
		flush();
		TestApp.onEdt (() ->
			{
			List<C> controls = new ArrayList<>();
			for (var section : TestApp.get().getComponents (ribbon).getFirst().getSections())
				{
				assertTrue (SwingUtilities.isDescendingFrom (section, TestApp.get().getModelView().getMainPanel()), "ribbon shown");
				controls.addAll (find (section, type));
				}
			edit.accept (controls);
			});
		flush();
		}

	/** The project file the model gives (as File > Export > Project File writes it). */
	public static String prj (EvdatorData md)
		{
		return TestApp.onEdt (() ->
			{
			EvdatorApp app = TestApp.get();
			StringWriter sw = new StringWriter();
			try (PrintWriter w = new PrintWriter (sw))
				{
				PrjWriter.writePrjFile (w, ScenarioData.getScenarioPrjData (app.getComponents (IPrjDataWriter.class), app, md, Map.of()));
				}
			return sw.toString();
			});
		}

	/** The records (field name to value) of a section of a project file. */
	public static List<Map<String, String>> records (String prj, String section)
		{
		List<Map<String, String>> out = new ArrayList<>();
		boolean in = false;
		for (String line : prj.split ("\n"))
			{
			if (line.startsWith ("["))
				in = line.startsWith ("[" + section + "]");
			else if (in && line.contains ("="))
				{
				Map<String, String> rec = new LinkedHashMap<>();
				for (String kv : line.split ("\t"))
					rec.put (kv.substring (0, kv.indexOf ('=')), kv.substring (kv.indexOf ('=') + 1));
				out.add (rec);
				}
			}
		return out;
		}

	public static double num (Map<String, String> rec, String field)
		{
		return Double.parseDouble (rec.get (field));
		}

	/** Saves the model (File > Save), empties it (File > New) and opens the file again. */
	public static void saveAndReopen (EvdatorData md, Path dir)
		{
		String path = dir.resolve ("model.vnts").toString();
		TestApp.onEdt (() ->
			{
			md.filename = path;
			Save.UI_HOOK.actionPerformed (null);
			});
		TestApp.newModel();
		assertEquals (null, md.filename);
		TestApp.onEdt (() -> assertTrue (Open.open (TestApp.get(), md, path)));
		flush();
		}
	}
