package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;

import evdator.actions.AddObject;
import evdator.actions.NewFloor;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.Schedule;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.comps.ITool;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowElementData;
import evdator.feature.flowpaths.FlowElementRoot;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.flowpaths.NewFlowPath1Pt;
import evdator.feature.results.AResultsTable;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkBuilder;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.sourcesink.SourceSinkElementRoot;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.sourcesink.SourceSinkRoot;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.gui.ManagerDlg;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.PrjWriter;
import evdator.mv.ModelView;
import evdator.mv.gui.NewRectPanel;
import evdator.mv.tools.EvdatorTool;
import evdator.mv.tools.RoomToolUtil;
import evdator.util.MerlinUtil;

/**
 * The job tests' shared kit: builds models as the program's tools do, drives menus, ribbons and
 * tools, and answers the modal dialogs the jobs open (from one daemon thread, which also closes a
 * dialog left showing for a minute). {@link Guard} (registered for every test class through
 * src/test/resources) drops the answers a test left waiting and fails a test whose answer failed.
 */
public final class JobKit
	{
	public static final Vector3d EAST = new Vector3d (1, 0, 0), WEST = new Vector3d (-1, 0, 0), DOWN = new Vector3d (0, 0, -1);

	private record Answer (Predicate<Dialog> which, Consumer<Dialog> act, List<Window> before, long end, CompletableFuture<Shown> done)
		{
		}

	/** An answered dialog: its title and what it showed (see {@link #text}) when it was answered. */
	public record Shown (String title, String text)
		{
		}

	private static final List<Answer> PENDING = new CopyOnWriteArrayList<>();
	private static volatile Throwable s_error;

	static
		{
		Thread t = new Thread (JobKit::serve, "JobKit dialogs");
		t.setDaemon (true);
		t.start();
		}

	private JobKit()
		{
		}

	/** Every test class: the dialog thread runs; after each test no answer waits on and none failed unseen. */
	public static final class Guard implements BeforeAllCallback, AfterEachCallback
		{
		@Override
		public void beforeAll (ExtensionContext ctx)
			{
			PENDING.clear();
			}

		@Override
		public void afterEach (ExtensionContext ctx)
			{
			PENDING.forEach (a -> a.done.cancel (false));
			PENDING.clear();
			check();
			}
		}

	// ---- the Swing thread

	/** Lets queued work on the Swing thread (ops run later, event notices) finish. */
	public static void flush()
		{
		for (int i = 0; i < 3; i++)
			TestApp.onEdt (() -> {});
		}

	private static void sleep (long ms)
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

	/** Waits (up to 5 s, letting the Swing thread run) for what find finds on the Swing thread. */
	public static <T> T await (Supplier<Optional<T>> find)
		{
		for (int i = 0; i < 200; i++)
			{
			Optional<T> found = TestApp.onEdt (find::get);
			if (found.isPresent())
				return found.get();
			sleep (25);
			}
		throw new AssertionError ("not found in time");
		}

	// ---- components

	private static Component[] children (Container c)
		{
		return c instanceof JMenu m ? m.getMenuComponents() : c.getComponents();
		}

	/** The components of type below c (depth first, in layout order; menus: their items). */
	public static <T> List<T> all (Container c, Class<T> type)
		{
		List<T> out = new ArrayList<>();
		for (Component ch : children (c))
			{
			if (type.isInstance (ch))
				out.add (type.cast (ch));
			if (ch instanceof Container cc)
				out.addAll (all (cc, type));
			}
		return out;
		}

	/** The first component of type below c that match accepts, or null. */
	public static <T> T find (Container c, Class<T> type, Predicate<? super T> match)
		{
		return all (c, type).stream().filter (match).findFirst().orElse (null);
		}

	public static <T> T find (Container c, Class<T> type)
		{
		return find (c, type, x -> true);
		}

	/**
	 * The button or menu item below c with the text: the first item named so, else the first whose
	 * text starts with it, else a submenu named so.
	 */
	public static AbstractButton button (Container c, String text)
		{
		List<AbstractButton> bs = all (c, AbstractButton.class);
		Predicate<AbstractButton> item = b -> !(b instanceof JMenu) && b.getText() != null;
		return bs.stream().filter (item.and (b -> b.getText().equals (text))).findFirst()
			.or (() -> bs.stream().filter (item.and (b -> b.getText().startsWith (text))).findFirst())
			.or (() -> bs.stream().filter (b -> text.equals (b.getText())).findFirst())
			.orElseThrow (() -> new AssertionError ("no button " + text));
		}

	/** Presses the button of c with the text, on the Swing thread. */
	public static void press (Container c, String text)
		{
		TestApp.onEdt (() -> button (c, text).doClick (0));
		}

	/** All label and text c shows (option pane messages too), one line each. */
	public static String text (Container c)
		{
		StringBuilder sb = new StringBuilder();
		all (c, JLabel.class).forEach (l -> sb.append (l.getText()).append ('\n'));
		all (c, JTextComponent.class).forEach (t -> sb.append (t.getText()).append ('\n'));
		all (c, JOptionPane.class).forEach (p -> sb.append (p.getMessage()).append ('\n'));
		return sb.toString();
		}

	/** Types text into the field and leaves it (focus lost), as a user does in a ribbon. */
	public static void leave (JTextField f, String text)
		{
		TestApp.onEdt (() ->
			{
			f.setText (text);
			for (FocusListener l : f.getFocusListeners())
				l.focusLost (new FocusEvent (f, FocusEvent.FOCUS_LOST));
			});
		flush();
		}

	/** Types text into the field and presses Enter. */
	public static void type (JTextField f, String text)
		{
		f.setText (text);
		Object key = f.getInputMap().get (KeyStroke.getKeyStroke ("ENTER"));
		f.getActionMap().get (key).actionPerformed (new ActionEvent (f, ActionEvent.ACTION_PERFORMED, null));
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

	/** The program's first component of the type. */
	public static <T> T comp (Class<T> type)
		{
		return TestApp.get().getComponents (type).getFirst();
		}

	/** Runs the action (as its menu item or tool bar button does); a dialog it opens is answered before it returns. */
	public static void run (UIHook hook)
		{
		TestApp.onEdt (() -> hook.actionPerformed (null));
		flush();
		check();
		}

	// ---- menus

	/** The main menu with the name. */
	public static JMenu menu (String name)
		{
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (name.equals (bar.getMenu (i).getText()))
				return bar.getMenu (i);
		throw new AssertionError ("no menu " + name);
		}

	/** The item text of the main menu (in its submenus too). */
	public static AbstractButton menuItem (String menu, String text)
		{
		return TestApp.onEdt (() -> button (menu (menu), text));
		}

	/** Chooses the item text of the main menu as the user does; a dialog it opens is answered before it returns. */
	public static void menu (String menu, String text)
		{
		click (menuItem (menu, text));
		}

	/** The item text of the context menu of the selection (in its submenus too). */
	public static AbstractButton contextItem (String text)
		{
		return TestApp.onEdt (() -> button (TestApp.get().getContextMenu(), text));
		}

	/** Chooses the item text of the context menu of the selection. */
	public static void context (String text)
		{
		click (contextItem (text));
		}

	private static void click (AbstractButton item)
		{
		TestApp.onEdt (() ->
			{
			assertTrue (item.isEnabled(), item.getText() + " is enabled");
			item.doClick (0);
			});
		flush();
		check();
		}

	// ---- dialogs

	/**
	 * Answers the next dialog not showing now that which accepts: act runs on it on the Swing thread
	 * (a failing act closes the dialog and fails the test). Returns at once; the future ends when act has run.
	 */
	public static CompletableFuture<Shown> when (Predicate<Dialog> which, Consumer<Dialog> act)
		{
		Answer a = new Answer (which, act, Arrays.stream (Window.getWindows()).filter (Window::isShowing).toList(),
			System.currentTimeMillis() + 30_000, new CompletableFuture<>());
		PENDING.add (a);
		return a.done;
		}

	public static <D extends Dialog> CompletableFuture<Shown> when (Class<D> type, Consumer<D> act)
		{
		return when (type::isInstance, d -> act.accept (type.cast (d)));
		}

	/** Answers the next dialog titled title: fill gets it, then its button pressed is pressed. */
	public static CompletableFuture<Shown> answer (String title, Consumer<Dialog> fill, String pressed)
		{
		return when (d -> title.equals (d.getTitle()), d ->
			{
			fill.accept (d);
			button (d, pressed).doClick (0);
			});
		}

	/** Answers the next message box with the option value (e.g. JOptionPane.NO_OPTION). */
	public static CompletableFuture<Shown> answerOption (int value)
		{
		return when (d -> find (d, JOptionPane.class) != null, d -> find (d, JOptionPane.class).setValue (value));
		}

	/** Answers the next input box with text, as typing it and pressing OK does. */
	public static CompletableFuture<Shown> answerInput (String text)
		{
		return when (d -> find (d, JOptionPane.class) != null && find (d, JOptionPane.class).getWantsInput(), d ->
			{
			find (d, JOptionPane.class).setInputValue (text);
			find (d, JOptionPane.class).setValue (JOptionPane.OK_OPTION);
			});
		}

	/** Answers the next file chooser (single or multiple selection) with f. */
	public static CompletableFuture<Shown> chooseFile (File f)
		{
		return when (d -> find (d, JFileChooser.class) != null, d ->
			{
			JFileChooser fc = find (d, JFileChooser.class);
			fc.setSelectedFiles (new File[] { f });
			fc.approveSelection();
			});
		}

	/** Waits for the answer; what the dialog showed. */
	public static Shown await (CompletableFuture<Shown> answer)
		{
		try
			{
			Shown d = answer.get (40, TimeUnit.SECONDS);
			flush();
			return d;
			}
		catch (Exception e)
			{
			throw new AssertionError ("dialog not answered", e.getCause() != null ? e.getCause() : e);
			}
		}

	/** Fails unless the answer was given already (while a modal dialog its act opened ran). */
	public static void answered (CompletableFuture<Shown> answer)
		{
		assertTrue (answer.isDone(), "the dialog did not show");
		answer.join();
		}

	/** Runs r on the Swing thread later, as part of the answer to d. */
	private static void later (Dialog d, Runnable r)
		{
		EventQueue.invokeLater (() ->
			{
			try
				{
				r.run();
				}
			catch (Throwable e)
				{
				s_error = e;
				d.dispose();
				}
			});
		}

	private static void check()
		{
		Throwable e = s_error;
		s_error = null;
		if (e instanceof RuntimeException re)
			throw re;
		if (e instanceof Error err)
			throw err;
		}

	private static void serve()
		{
		Map<Dialog, Long> shown = new WeakHashMap<>();
		Set<Dialog> claimed = java.util.Collections.newSetFromMap (new WeakHashMap<>());
		while (true)
			{
			long now = System.currentTimeMillis();
			for (Window w : Window.getWindows())
				if (!(w instanceof Dialog d) || !d.isShowing())
					{
					shown.remove (w);
					claimed.remove (w);
					}
				else if (now - shown.computeIfAbsent (d, x -> now) > 60_000)
					EventQueue.invokeLater (d::dispose);	// nobody answered it: no test hangs on it
				else if (!claimed.contains (d))
					for (Answer a : PENDING)
						if (!a.before.contains (d) && accepts (a, d))
							{
							claimed.add (d);
							PENDING.remove (a);
							EventQueue.invokeLater (() ->
								{
								try
									{
									Shown seen = new Shown (d.getTitle(), text (d));
									a.act.accept (d);
									a.done.complete (seen);
									}
								catch (Throwable e)
									{
									s_error = e;
									a.done.completeExceptionally (e);
									d.dispose();
									}
								});
							break;
							}
			for (Answer a : PENDING)
				if (a.done.isDone() || now > a.end)
					{
					PENDING.remove (a);
					a.done.completeExceptionally (new AssertionError ("no dialog showed"));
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
		}

	private static boolean accepts (Answer a, Dialog d)
		{
		try
			{
			return a.which.test (d);
			}
		catch (RuntimeException e)
			{
			return false;	// read while the Swing thread builds it: looked at again next time
			}
		}

	/**
	 * Opens a manager dialog from the Model menu; with newName, presses New..., types the name and
	 * OK, then chooses the new object in the list. edit then works in the dialog before Close.
	 */
	public static <D extends ManagerDlg<?, ?>> void manage (String menuItem, Class<D> type, String newName, Consumer<D> edit)
		{
		when (type, dlg ->
			{
			if (newName != null)
				{
				when (guiDialog.class, nd ->
					{
					all (nd, JTextField.class).getFirst().setText (newName);
					nd.getButton (guiDialog.OK).doClick();
					});
				button (dlg, "New...").doClick();
				}
			later (dlg, () ->
				{
				if (newName != null)
					for (int i = 0; i < dlg.getList().getModel().getSize(); i++)
						if (newName.equals (MerlinUtil.getName (dlg.getList().getModel().getElementAt (i))))
							dlg.getList().select (i);
				edit.accept (dlg);
				dlg.getButton (guiDialog.CLOSE).doClick();
				});
			});
		menu ("Model", menuItem);
		}

	// ---- the model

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

	/** Leaves the model view without a tool (as the Navigate button does), its ribbon on the selection. */
	public static void noTool()
		{
		TestApp.onEdt (() -> TestApp.get().getModelView().getTools().setCurrentTool (null));
		}

	/** A room drawn with the rectangle room tool's builder on the active level; it is then selected. */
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
		return md.selection.getSelected (SchematicRoom.class).iterator().next();
		}

	public static List<SchematicRoom> rooms (EvdatorData md)
		{
		return List.copyOf (md.floors.getDeepMembers (SchematicRoom.class));
		}

	public static SchematicRoom room (EvdatorData md, String name)
		{
		return rooms (md).stream().filter (r -> r.getName().equals (name)).findFirst().orElseThrow();
		}

	public static double area (SchematicRoom room)
		{
		return room.getArea().getValue (SI.METER.pow (2));
		}

	/** Picks the model view tool named name from its tool bar; its panel then shows in the ribbon. */
	public static ITool<?> useTool (String name)
		{
		EvdatorApp app = TestApp.get();
		ModelView mv = app.getModelView();
		ITool<?> tool = app.getComponents (ITool.class).stream().filter (t -> t.getName().equals (name)).findFirst().orElseThrow();
		if (mv.getTools().getCurrentTool() != tool.getTool())
			press (mv.getMainPanel(), name);
		TestApp.onEdt (() -> assertTrue (mv.getTools().getCurrentTool() == tool.getTool() && tool.getPanel().getParent() != null, "tool in use, panel in the ribbon"));
		return tool;
		}

	public static void type (guiUnitDoubleField fld, double meters)
		{
		TestApp.onEdt (() -> fld.setValue (new UnitDouble (meters, SI.METER)));
		}

	/** Draws the rectangle (x1, y1)-(x2, y2) with the rectangle tool named name, through its panel's Create. */
	public static void rect (String name, double x1, double y1, double x2, double y2)
		{
		ITool<?> tool = useTool (name);
		NewRectPanel.LocationPanel loc = tool.getPanel().<NewRectPanel.LocationPanel>getComponent (NewRectPanel.LocationPanel.class).orElseThrow();
		List<guiUnitDoubleField> flds = all (loc, guiUnitDoubleField.class);
		type (flds.get (0), x1);
		type (flds.get (1), y1);
		type (flds.get (2), x2);
		type (flds.get (3), y2);
		press (tool.getPanel(), "Create");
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
	 * Picks the tool (its tool bar action) and clicks each model point of at in turn, centred in the
	 * plan view; then leaves the tool and puts the view back.
	 */
	public static void click (EvdatorTool<?> tool, Point3d... at)
		{
		TestApp.onEdt (() ->
			{
			ModelView mv = TestApp.get().getModelView();
			Camera top = mv.getCamera (ModelView.TOP);
			Point3d loc = top.getLocation(), ref = top.getReference();
			Vector3d up = top.getUp();
			int view = List.of (0, 1, 2, 3).stream().filter (i -> mv.getCamera (i) == mv.getMainView().getCamera()).findFirst().orElse (ModelView.TOP);
			mv.setView (ModelView.TOP);
			Component rc = mv.getRenderComp();
			rc.setSize (800, 600);
			if (mv.getTools().getCurrentTool() != tool)
				tool.actionPerformed (null);
			assertTrue (mv.getTools().getCurrentTool() == tool, "tool enabled");
			for (Point3d p : at)
				{
				top.lookAt (new Point3d (p.x, p.y, p.z + 100), p, new Vector3d (0, 1, 0));
				Point3d s = mv.getMainView().worldToScreen (p);
				int x = (int) Math.round (s.x), y = (int) Math.round (s.y);
				rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, MouseEvent.NOBUTTON));
				rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
				rc.dispatchEvent (new MouseEvent (rc, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
				}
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

	public static List<FlowPath> paths (EvdatorData md)
		{
		return new ArrayList<> (md.<FlowPathRoot>getComponentData (FlowPathsFeature.GUID).flatten (FlowPath.class));
		}

	/** The flow element named name, or null. */
	public static FlowElement flowElement (EvdatorData md, String name)
		{
		return md.<FlowElementRoot>getComponentData (FlowElementData.GUID).flatten (FlowElement.class).stream().filter (e -> e.getName().equals (name)).findFirst().orElse (null);
		}

	/** A flow path made with the one-point tool on the wall the ray from 'from' along dir meets. */
	public static FlowPath flowPath (EvdatorData md, Point3d from, Vector3d dir)
		{
		int n = paths (md).size();
		click (comp (NewFlowPath1Pt.class).getTool(), md, from, dir);
		assertEquals (n + 1, paths (md).size(), "a flow path was made");
		return paths (md).getLast();
		}

	/** A species, a source/sink element of it and a source placed in room, as their editors and tool make them. */
	public static SourceSink source (EvdatorData md, SchematicRoom room, String species)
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
			sb.set (SourceSink.ELEMENT, md.<SourceSinkElementRoot>getComponentData (SourceSinkElementData.GUID).getDefault());
			sb.setLocation (room, new Vector3d (0, 0, 1), new Point3d (1, 1, 0));
			sb.create (null);
			});
		flush();
		return new ArrayList<> (md.<SourceSinkRoot>getComponentData (SourceSinkFeature.GUID).flatten (SourceSink.class)).getLast();
		}

	/**
	 * Selects objs, then hands the controls of type in the sections of the ribbon (which the model
	 * view shows) to edit, and lets the edit be committed.
	 */
	public static <C extends JComponent> void ribbon (EvdatorData md, Class<? extends ISelectionRibbon> ribbon, Collection<?> objs, Class<C> type,
		Consumer<List<C>> edit)
		{
		select (md, objs.toArray());
		TestApp.onEdt (() ->
			{
			List<C> controls = new ArrayList<>();
			for (var section : TestApp.get().getComponents (ribbon).getFirst().getSections())
				{
				assertTrue (SwingUtilities.isDescendingFrom (section, TestApp.get().getModelView().getMainPanel()), "ribbon shown");
				controls.addAll (all (section, type));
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

	// ---- runs and results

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
		return List.of (flowPath (md, new Point3d (2, 1.5, 0.5), WEST), flowPath (md, new Point3d (2, 1.5, 1), EAST),
			flowPath (md, new Point3d (6, 1.5, 2.5), EAST));
		}

	/** twoRooms, simulated for 180 s in steps of 60 s; Zone 01 is at 30 C until 120 s, then 40 C. */
	public static List<FlowPath> twoRoomsTransient (EvdatorData md)
		{
		List<FlowPath> paths = twoRooms (md);
		setTemperature (md, room (md, "Zone 01"), Schedule.newRectangular (List.of (new Entry (new UnitDouble (0, SI.SECOND), new UnitDouble (30, SI.CELSIUS)),
			new Entry (new UnitDouble (120, SI.SECOND), new UnitDouble (40, SI.CELSIUS)))));
		TestApp.onEdt (() ->
			{
			SimParamsProps p = md.getComponentData (SimParamsFeature.GUID);
			try (EvdatorData.WriteLock l = md.lockWrite())
				{
				p.set (SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
				p.set (SimParamsProps.simulationTime, new UnitDouble (180, SI.SECOND));
				p.set (SimParamsProps.simulationTimestep, new UnitDouble (60, SI.SECOND));
				}
			});
		return paths;
		}

	/** Presses Analysis > Run Simulation... and waits until the run dialog says it is done; returns the dialog. */
	public static RunSimDlg runSimulation()
		{
		TestApp.onEdt (() -> menuItem ("Analysis", "Run Simulation").doClick());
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
		TestApp.onEdt (() -> button (dlg, "OK").doClick());
		}

	/** The result table of the tab (Path / Zone / Junction / Segment Data) below the model view. */
	public static JTable resultTable (Class<? extends AResultsTable> tab)
		{
		for (ISelectionTab t : TestApp.get().getComponents (ISelectionTab.class))
			if (tab.isInstance (t))
				return find (t.getSections().iterator().next(), JTable.class);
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

	/** The model row of the table whose Name column is name. */
	public static int row (JTable t, String name)
		{
		for (int r = 0; r < t.getModel().getRowCount(); r++)
			if (name.equals (cell (t, r, "Name")))
				return r;
		throw new AssertionError ("no row " + name);
		}
	}
