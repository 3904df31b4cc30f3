/* Stand-in for the framework's application base (thunderheadeng.gui): the main frame, the user's
 * preferences (kept in ~/.evdator/<name>.prefs), look and feel, install and app-data folders,
 * resource folders, native libraries and quitting. The install folder is the system property
 * evdator.installDir (else the working directory); evdator.dev marks a development run and
 * evdator.safeMode (or the -safemode argument) loads the safe-mode preferences. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatLightLaf;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class Application
	{
	private static final TypedProp<String> THEME_PREF = TypedProps.newProp ("Theme.LaFPackageName", FlatLightLaf.class.getName());
	private static final TypedProp<Rectangle> BOUNDS_PREF = TypedProps.newProp ("Application.frameBounds", Rectangle.class);
	private static final TypedProp<Boolean> MAXIMIZED_PREF = TypedProps.newProp ("Application.frameMaximized", false);
	private static Application s_app;

	private final String d_name;
	protected final TeciProps d_props = new TeciProps();
	private final JFrame d_frame;
	private final ResourcePaths d_resourcePaths = new ResourcePaths();
	private final List<JComponent> d_viewToolbars = new ArrayList<>();
	private int d_waitCount;

	/** Folders searched for resource files (icons, libraries) besides the class path. */
	public class ResourcePaths
		{
		private final List<File> d_dirs = new ArrayList<>();

		/** A relative folder is taken relative to the install folder. */
		public void addDir (String dir)
			{
			File f = new File (dir);
			d_dirs.add (f.isAbsolute() ? f : new File (getInstallDir(), dir));
			}

		public List<File> getDirs ()
			{
			return List.copyOf (d_dirs);
			}
		}

	/**
	 * The windowed application: starts the output log, reads the preferences, sets the look and
	 * feel, loads the native libraries and makes the main frame. A splash image is shown for at
	 * least splashSeconds and until the frame opens.
	 */
	public Application (String name, String[] args, URL splash, int splashSeconds)
		{
		s_app = this;
		d_name = name;
		TeciLogging.init();
		JWindow splashWnd = showSplash (splash);
		long splashStart = System.currentTimeMillis();
		readPreferences();
		if (Boolean.getBoolean ("evdator.safeMode") || (args != null && Arrays.asList (args).contains ("-safemode")))
			loadSafeModeProps (d_props);
		applyTheme();
		loadLibraries();
		d_frame = new JFrame (name);
		d_frame.setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);
		d_frame.getContentPane().setLayout (new BorderLayout());
		Rectangle bounds = d_props.get (BOUNDS_PREF);
		if (bounds != null)
			d_frame.setBounds (bounds);
		else
			{
			d_frame.setSize (new Dimension (1280, 800));
			d_frame.setLocationRelativeTo (null);
			}
		if (Boolean.TRUE.equals (d_props.get (MAXIMIZED_PREF)))
			d_frame.setExtendedState (Frame.MAXIMIZED_BOTH);
		d_frame.addWindowListener (new WindowAdapter()
			{
			@Override
			public void windowOpened (WindowEvent e)
				{
				if (splashWnd == null)
					return;
				long left = splashSeconds * 1000L - (System.currentTimeMillis() - splashStart);
				Timer t = new Timer ((int) Math.max (1, left), ev -> splashWnd.dispose());
				t.setRepeats (false);
				t.start();
				}

			@Override
			public void windowClosing (WindowEvent e)
				{
				quit (true);
				}
			});
		}

	/** The headless application (tools, tests): no frame; the caller reads the preferences. */
	public Application (String name, String[] args, URL splash)
		{
		s_app = this;
		d_name = name;
		d_frame = null;
		}

	public static Application getApp ()
		{
		return s_app;
		}

	public static boolean isDev ()
		{
		return Boolean.getBoolean ("evdator.dev");
		}

	private static JWindow showSplash (URL splash)
		{
		if (splash == null || java.awt.GraphicsEnvironment.isHeadless())
			return null;
		JWindow w = new JWindow();
		JLabel lbl = new JLabel (new ImageIcon (splash));
		w.getContentPane().add (lbl);
		w.pack();
		w.setLocationRelativeTo (null);
		w.setVisible (true);
		lbl.paintImmediately (lbl.getBounds());
		return w;
		}

	private void applyTheme ()
		{
		String name = d_props.get (THEME_PREF);
		if (name == null)
			name = FlatLightLaf.class.getName();
		try
			{
			UIManager.setLookAndFeel (name);
			}
		catch (Exception e)
			{
			System.err.println ("Look and feel " + name + " unavailable: " + e);
			FlatLightLaf.setup();
			name = FlatLightLaf.class.getName();
			}
		ThemeChooserMenu.updateUIKeys (name);
		}

	// ---- frames

	public JFrame getMainFrame ()
		{
		return d_frame;
		}

	/** The frame holding the focus if it is one of the program's frames, else the main frame. */
	public JFrame getActiveFrame ()
		{
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while (w != null && !(w instanceof JFrame))
			w = w.getOwner();
		return w instanceof JFrame f ? f : d_frame;
		}

	public void beginWaitCursor ()
		{
		if (d_waitCount++ == 0 && d_frame != null)
			d_frame.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
		}

	public void endWaitCursor ()
		{
		if (d_waitCount > 0 && --d_waitCount == 0 && d_frame != null)
			d_frame.setCursor (Cursor.getDefaultCursor());
		}

	/** Another top-level frame of the program: it takes the program's icons and closes with it. */
	public void addFrame (JFrame frame)
		{
		if (d_frame != null)
			frame.setIconImages (d_frame.getIconImages());
		}

	/** Bars laid out side by side above the views; they are kept at one common height. */
	public void registerHorizontalViewToolbar (JComponent bar)
		{
		d_viewToolbars.add (bar);
		bar.addComponentListener (new ComponentAdapter()
			{
			@Override
			public void componentResized (ComponentEvent e)
				{
				alignViewToolbars();
				}
			});
		alignViewToolbars();
		}

	private void alignViewToolbars ()
		{
		int h = 0;
		for (JComponent c : d_viewToolbars)
			{
			c.setPreferredSize (null);
			h = Math.max (h, c.getPreferredSize().height);
			}
		for (JComponent c : d_viewToolbars)
			c.setPreferredSize (new Dimension (c.getPreferredSize().width, h));
		}

	public RenderComponent.ContextRequest getDefaultOpenGLContextRequest (IRenderSurface.Version minVersion)
		{
		return new RenderComponent.ContextRequest (minVersion);
		}

	// ---- folders and libraries

	public String getInstallDir ()
		{
		return new File (System.getProperty ("evdator.installDir", System.getProperty ("user.dir"))).getAbsolutePath();
		}

	private static File settingsDir ()
		{
		return new File (System.getProperty ("user.home"), ".evdator");
		}

	/** The folder for the named program's own files (made when missing). */
	public static String getAppDataDir (String name)
		{
		File dir = new File (settingsDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
		}

	public String getAppDataDir ()
		{
		return getAppDataDir (d_name);
		}

	public ResourcePaths getResourcePaths ()
		{
		return d_resourcePaths;
		}

	/** Loads the program's native libraries; the base has none. */
	protected void loadLibraries ()
		{
		}

	protected void loadLib (String lib)
		{
		try
			{
			System.loadLibrary (lib);
			}
		catch (UnsatisfiedLinkError e)
			{
			System.err.println ("Native library " + lib + " not loaded: " + e.getMessage());
			}
		}

	// ---- preferences

	public TeciProps getPrefs ()
		{
		return d_props;
		}

	public void setPreference (Object key, Object value)
		{
		d_props.put (key, value);
		}

	private static File prefsFile (String name)
		{
		return new File (settingsDir(), name + ".prefs");
		}

	/** Reads the stored preferences of the named program (empty when there are none). */
	public static TeciProps loadPreferences (String name) throws IOException
		{
		TeciProps props = new TeciProps();
		File f = prefsFile (name);
		if (!f.isFile())
			return props;
		try (ObjectInputStream in = new ObjectInputStream (new BufferedInputStream (new FileInputStream (f))))
			{
			Map<?,?> map = (Map<?,?>) in.readObject();
			for (Map.Entry<?,?> e : map.entrySet())
				props.put (e.getKey(), e.getValue());
			}
		catch (ClassNotFoundException | ClassCastException e)
			{
			throw new IOException ("Unreadable preferences " + f, e);
			}
		return props;
		}

	public void readPreferences ()
		{
		try
			{
			for (Map.Entry<Object,Object> e : loadPreferences (d_name).entrySet())
				d_props.put (e.getKey(), e.getValue());
			}
		catch (IOException e)
			{
			System.err.println (e.getMessage() + "; using default preferences");
			}
		}

	/** Preferences that get a troubled start going: the default look and feel. */
	protected void loadSafeModeProps (TeciProps props)
		{
		props.set (THEME_PREF, FlatLightLaf.class.getName());
		}

	/** Takes the window state into the preferences and writes them. */
	public void savePreferences ()
		{
		if (d_frame != null)
			{
			boolean max = (d_frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
			d_props.set (MAXIMIZED_PREF, max);
			if (!max)
				d_props.set (BOUNDS_PREF, d_frame.getBounds());
			}
		savePrefsToDisk();
		}

	/** Writes the preferences (values that cannot be serialized are left out). */
	public void savePrefsToDisk ()
		{
		Map<Object,Object> map = new HashMap<>();
		for (Map.Entry<Object,Object> e : d_props.entrySet())
			if (serializable (e.getKey()) && serializable (e.getValue()))
				map.put (e.getKey(), e.getValue());
		File f = prefsFile (d_name);
		f.getParentFile().mkdirs();
		File tmp = new File (f.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream (tmp))))
			{
			out.writeObject (map);
			}
		catch (IOException e)
			{
			System.err.println ("Preferences not saved: " + e);
			tmp.delete();
			return;
			}
		if (!tmp.renameTo (f))
			{
			f.delete();
			tmp.renameTo (f);
			}
		}

	private static boolean serializable (Object o)
		{
		try (ObjectOutputStream out = new ObjectOutputStream (OutputStream.nullOutputStream()))
			{
			out.writeObject (o);
			return true;
			}
		catch (IOException e)
			{
			return false;
			}
		}

	/** Saves the preferences and ends the program (subclasses ask about unsaved work first). */
	public void quit (boolean allowCancel)
		{
		savePreferences();
		for (Window w : Window.getWindows())
			w.dispose();
		System.exit (0);
		}
	}
