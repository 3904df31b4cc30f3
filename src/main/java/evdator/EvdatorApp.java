/*
 * Acts as the desktop application's root object: it builds the feature list, the data model, the
 * 3D model view and tree view, the menus and the toolbar, then wires them to the model's event
 * bus. Menus, the toolbar and the context menu are each built as GroupedSequence trees that every
 * feature component can extend before the tree is turned into Swing components. Work that needs
 * the render surface is held in a one-shot finishInit runnable, which the 3D view's resource-init
 * handler fetches. That runnable covers the license check, the update check, the material scan,
 * hotkey loading and opening a file named on the command line. Static preference helpers write
 * into the app's preferences and fire per-property and PREFS_CHANGED events on the model. Quitting
 * runs as a UIHook operation that asks to save before the license manager is closed.
 */
package evdator;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;

import evdator.actions.AMerlinOp;
import evdator.actions.AboutAction;
import evdator.actions.AddBGImage;
import evdator.actions.AddBackgroundQuad;
import evdator.actions.ChangeGroupAction;
import evdator.actions.CheckForUpdatesAction;
import evdator.actions.ClearLicensesAction;
import evdator.actions.ClearSelection;
import evdator.actions.CloseGapsAction;
import evdator.actions.Delete;
import evdator.actions.EditPreferences;
import evdator.actions.EditProps;
import evdator.actions.EnableAction;
import evdator.actions.Exit;
import evdator.actions.ExportObj;
import evdator.actions.FilterVisible;
import evdator.actions.FindAction;
import evdator.actions.Hide;
import evdator.actions.License;
import evdator.actions.ManageMaterials;
import evdator.actions.MergeImportedGeomAction;
import evdator.actions.MerlinActionMap;
import evdator.actions.MerlinOpImpl;
import evdator.actions.New;
import evdator.actions.NewFloor;
import evdator.actions.NewGroup;
import evdator.actions.Open;
import evdator.actions.RecentFilesAction;
import evdator.actions.RemoveImportedUVAction;
import evdator.actions.RenameAction;
import evdator.actions.Save;
import evdator.actions.SaveAs;
import evdator.actions.SaveOutputLogAction;
import evdator.actions.Screenshot;
import evdator.actions.SelectByColor;
import evdator.actions.SelectByMaterial;
import evdator.actions.SelectConflictingComps;
import evdator.actions.SelectInvalidObjs;
import evdator.actions.SelectNonGroupDescendents;
import evdator.actions.SelectReferencing;
import evdator.actions.SelectSchematicCompsForLevel;
import evdator.actions.SelectSchematicCompsForZone;
import evdator.actions.SelectSubitems;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetVolumeAction;
import evdator.actions.SetZAction;
import evdator.actions.Show;
import evdator.actions.ShowAll;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.actions.ShowReferencingObjects;
import evdator.actions.SortAlphaAction;
import evdator.actions.SortByFloor;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.UnitsAction;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.actions.geomops.CleanupRooms;
import evdator.actions.geomops.MergeGeom;
import evdator.actions.geomops.SeparateGeom;
import evdator.actions.importgeom.Import;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.IFunction1d;
import evdator.feature.Feature;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDataModel;
import evdator.feature.comps.IHotkey;
import evdator.feature.coreextensions.ExtendCoreFeature;
import evdator.feature.ducts.DuctsFeature;
import evdator.feature.export.ExportFeature;
import evdator.feature.find.FindAdvancedFeature;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.help.ContamDocsFeature;
import evdator.feature.help.SupportSiteFeature;
import evdator.feature.help.UserManualFeature;
import evdator.feature.levels.LevelFeature;
import evdator.feature.model.NewGroupFeature;
import evdator.feature.plot.PlotFeature;
import evdator.feature.results.ResultsFeature;
import evdator.feature.runsim.RunSimFeature;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simplifygeom.SimplifyGeomFeature;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.species.SpeciesFeature;
import evdator.feature.tags.TagFeature;
import evdator.feature.views.ViewFeature;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.zone.ZoneFeature;
import evdator.gui.ActivationDlg;
import evdator.gui.CheckForUpdatesDlg;
import evdator.gui.ContextMenuUtils;
import evdator.gui.FloorComboBox;
import evdator.gui.guiUtil;
import evdator.mv.MerlinColors;
import evdator.mv.ModelView;
import evdator.treeview.TreeView;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Single application instance, reached statically through getApp(); the headless constructor
 * leaves the view, tree, hotkey and toolbar fields null.
 */
public class EvdatorApp extends Application
	{
	/**
	 * Minimum OpenGL version (3.2.0) passed into the default context request by
	 * getDefaultOpenGLContextRequest.
	 */
	public static final IRenderSurface.Version GL_MIN_VERSION = new IRenderSurface.Version (3, 2, 0);
	private final EvdatorData  d_data;
	private final Collection<Feature> d_features;
	private final MerlinColors d_colorMgr;
	private final TreeView    d_tv;
	private final ModelView   d_mv;
	private final RecentFilesAction  d_recentFilesAction;
	private final Undo.StackSizePrefObserver d_undoStackSize;
	private final Undo.RecentUndosAction d_recentUndosAction;
	private final Undo.RecentRedosAction d_recentRedosAction;
	private final MerlinActionMap    d_hotkeys;
	private final JToolBar    d_toolbar;
	public static final Object EVDATOR_INIT = "MerlinApp.EVDATOR_INIT";
	private final TitleUpdater d_titleUpdater = new TitleUpdater();
	/**
	 * Set as the last step of the GUI constructor and cleared by itself when run, so it holds work
	 * that must wait until the render resources exist.
	 */
	private Runnable          d_finishInit;
	/**
	 * Ctrl+Alt+F6/F7/F8 are bound on the main frame's root pane in createMainMenuBar to actions
	 * whose only effect is to throw a RuntimeException, either on the event thread or from a
	 * worker operation.
	 */
	public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
	private static final AWTCrashAction AWT_CRASH_EVDATOR = new AWTCrashAction();
	public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
	public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);


	/**
	 * Implemented in the Evdator_jni library; the install directory passed in gets a trailing
	 * backslash so native code can append file names directly.
	 */
	private native static void setNativeInstallDir (String dir);
	private native static void addNativeResourceDir (String path);


	/**
	 * The order matters: features must exist before getComponents is used, the data model before
	 * the views that observe it, and the GUI before observers are attached. Work needing the
	 * render surface is left to d_finishInit.
	 */
	public EvdatorApp (String[] cmdLineArgs)
		{
		super ("Evdator", cmdLineArgs, EvdatorApp.class.getResource ("evdator-splash.png"), 3);
		registerDefaultValueFormatters();
		d_features = createFeatures();
		initResourcePaths();
		// use heavyweight popups and tooltips
		JPopupMenu.setDefaultLightWeightPopupEnabled (false);
		// Heavyweight popups and tooltips are drawn in their own windows, so they can appear above
		// heavyweight content such as the native render panel; tooltips stay up for 20 seconds.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled (false);
		ToolTipManager.sharedInstance().setDismissDelay (20000);
		// so native code can find runtime folder
		setNativeInstallDir (getInstallDir() + "\\");
		this.getMainFrame().setTitle ("Evdator 2026.2.0715");
		// The crash catcher is installed only outside development runs.
		if (!isDev())
			CrashCatcher.install ("Evdator", "2026.2.0715", CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE, 3, new Thread[]{});
		try
			{
			// Coerce user back to default light theme for old preference versions
			if (((Integer)this.getPrefs().get (MerlinPrefs.VERSION)).intValue() <= 4)
				{
				// Runs only when the stored preference version is 4 or lower; a failure while
				// switching the look and feel is logged and startup continues.
				CrashCatcher.logAction ("Changing theme to default Light theme");
				UIManager.setLookAndFeel (FlatLightLaf.class.getName ());
				ThemeChooserMenu.updateUIKeys (FlatLightLaf.class.getName());
				FlatLaf.updateUI();
				SwingUtilities.updateComponentTreeUI (this.getMainFrame());
				this.setPreference ("Theme.LaFPackageName", FlatLightLaf.class.getName());
				}
			}
		catch (Exception e)
			{
			CrashCatcher.logAction (e.toString());
			}
		try
			{
			// Both icon sizes are offered so the platform can pick one for the title bar and the
			// task bar; a failure to load them is printed and ignored.
			this.getMainFrame().setIconImages (Arrays.asList (new BufferedImage[] { ImageIO.read (getClass().getResource ("/evdator/icons/evdator_16x16.png")), ImageIO.read (getClass().getResource ("/evdator/icons/evdator_40x40.png")) }));
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}
		// Feature data models register their entry-point data before the EvdatorData instance is
		// created.
		this.getComponents (IDataModel.class).forEach (c -> c.registerEntryPointData());
		d_colorMgr = new MerlinColors();
		d_colorMgr.load (d_props);
		// Load new data
		d_data = new EvdatorData (true);
		// When any colour changes, every SchematicRoom reachable from the floors recomputes its
		// colour-derived properties.
		d_colorMgr.addColorChangedListener (c -> d_data.floors.getDeepMembers (SchematicRoom.class).forEach (SchematicRoom::colorPropsChanged));
		// English units are chosen only when the stored name equals the English system's name; a
		// missing or any other value falls back to SI.
		String unitSystemPref = this.getPrefs().getString (MerlinPrefs.KEY_UNITSYSTEM_PROP);
		if ((unitSystemPref != null) && (unitSystemPref.equals (EnglishUS.getInstance().getSystemName())))
			d_data.setInitialUnitSystem (EnglishUS.getInstance());
		else
			d_data.setInitialUnitSystem (SIUS.getInstance());
		d_undoStackSize = new Undo.StackSizePrefObserver (this);
		d_recentFilesAction = new RecentFilesAction (d_data);
		d_recentFilesAction.init (d_props);
		d_recentUndosAction = new Undo.RecentUndosAction (d_data);
		d_recentRedosAction = new Undo.RecentRedosAction (d_data);
		d_toolbar = this.createMainToolbar();
		// Create views for the data
		d_mv = new ModelView (d_data, d_colorMgr);
		// The first lambda hands the render-resource handler the finishInit runnable and asserts
		// it has been set, so the handler must call it after this constructor ends. The second
		// saves changed render prefs under the model's write lock through a UIHook operation.
		d_mv.addResourceInitListener (RenderPrefs.getResourceInitHandler (this, () ->
			{
			assert d_finishInit != null;
			return d_finishInit;
			}, prefs ->
			{
			MerlinOpImpl op = new MerlinOpImpl ((app, md) ->
				{
				try (EvdatorData.WriteLock lock = md.lockWrite())
					{
					setPrefs (prefs);
					app.savePrefsToDisk();
					}
				});
			UIHook.run (this.getActiveFrame(), null, op, 20);
			}));
		d_hotkeys = new MerlinActionMap (this, d_mv);
		d_tv      = new TreeView   (d_data);
		JScrollPane tvSP = new JScrollPane (d_tv);
		tvSP.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		JPanel treePanel = new JPanel (new BorderLayout());
		treePanel.setName ("MerlinApp.treePanel");
		JPanel northPanel = new JPanel (new BorderLayout());
		JPanel activeFloorPanel = new JPanel (new GridBagLayout());
		GridBagHelper gb = new GridBagHelper (activeFloorPanel);
		gb.addBorder (1, 6, 1, 6);
		gb.add (Intl.intl ("Level:"), new FloorComboBox (d_data), 1.0, 0);
		this.registerHorizontalViewToolbar (activeFloorPanel);
		JToolBar tbTree = new JToolBar (SwingConstants.HORIZONTAL);
		tbTree.add (d_tv.getAutoExpandButton());
		tbTree.addSeparator();
		tbTree.add (d_tv.getCollapseAllButton());
		tbTree.add (d_tv.getExpandAllButton());
		tbTree.setFloatable (false);
		Utils.noToolBarFocus (tbTree);
		northPanel.add (activeFloorPanel, BorderLayout.NORTH);
		northPanel.add (new JSeparator (SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		northPanel.add (tbTree, BorderLayout.SOUTH);
		treePanel.add (northPanel, BorderLayout.NORTH);
		treePanel.add (tvSP, BorderLayout.CENTER);
		this.createMainMenuBar();
		Component panel3d     = d_mv.getMainPanel();
		JFrame frm = this.getMainFrame();
		Container pane = frm.getContentPane();
		JPanel panel3dCont = new JPanel (new BorderLayout());
		panel3dCont.setName ("MerlinApp.panel3dCont");
		panel3dCont.add (panel3d, BorderLayout.CENTER);
		JSplitPane splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
		splitPane.setName ("MerlinApp.splitPane");
		splitPane.setDividerLocation (200);
		splitPane.setDividerSize (9);
		pane.add (d_toolbar, BorderLayout.NORTH);
		pane.add (splitPane, BorderLayout.CENTER);
		// Now that GUI is constructed, we can listen for events
		d_data.getEvents().addObserver (d_titleUpdater);
		// Observers are attached only after the views and menus exist, so an event during
		// construction cannot reach half-built components.
		this.getComponents (IEventObserver.class).forEach (obj -> d_data.getEvents().addObserver (obj));
		d_finishInit = () ->
			{
			// Clearing the field first makes this body run at most once; a second fetch through
			// the resource-init supplier would then fail its assertion.
			d_finishInit = null;
			this.checkLicense();
			MerlinPrefs.instance();
			VersionUtil.checkForUpdatesOnStartup ("Evdator", this.getPrefs(), MerlinPrefs.CHECK_VERSION_STARTUP, MerlinPrefs.SKIP_UPDATE, MerlinPrefs.SKIP_UPDATE_VERSION, VersionUtil.getVersionSupplier (EvdatorLM.getInstance()), versionSource -> new CheckForUpdatesDlg (this, true, CompletableFuture.completedFuture (versionSource)), checkOnStartup -> this.getPrefs().set (MerlinPrefs.CHECK_VERSION_STARTUP, checkOnStartup));
			AMerlinOp matdbOp = new AMerlinOp()
				{
				@Override
				public void run (EvdatorApp app, EvdatorData md)
					{
					// read the matdb in on startup
					try (EvdatorData.WriteLock writelock = md.lockWrite())
						{
						// The material scan runs under the write lock. The modified flag is then
						// cleared and MODIFIED_CHANGED is fired, so the title does not show an
						// unsaved-change asterisk right after startup.
						md.materials.scan();
						md.modified = false; // scan() on startup should not flag EvdatorData as Modified
						md.getEvents().changed (md, EvdatorData.MODIFIED_CHANGED);
						md.reset();
						}
					}
				};
			UIHook.run (null, String.format ("Scanning " + "material database"), matdbOp, 0);
			KeyboardAcceleratorIO.loadHotKeys (this.getHotkeys().getIoHelper (this));
			// Hotkeys are loaded before the headless hooks are registered on the 3D panel
			// container.
			this.registerHeadlessUIHooks (panel3dCont);
			// Only the first readable, non-dash argument is opened. It is queued as an operation
			// after the material scan and is remembered as the last open directory.
			final File initFile = this.procArgs (cmdLineArgs);
			if (initFile != null)
				{
				AMerlinOp op = new AMerlinOp()
					{
					@Override
					public void run (EvdatorApp app, EvdatorData md)
						{
						Open.open (EvdatorApp.this, EvdatorApp.this.getData(), initFile.getPath());
						MerlinPrefs.set (MerlinPrefs.OPEN_DIR_PREF, initFile.getAbsolutePath());
						}
					};
				UIHook.run (null, String.format ("Open initial file: %s", initFile.getAbsolutePath()), op, 0);
				}
			};
		}


	// for headless application use
	public EvdatorApp()
		{
		// Builds a window-less instance. It reads preferences and loads the native library itself
		// and always starts in SI units, with the GUI fields left null.
		super ("Evdator", null, null);
		TeciLogging.init();
		this.readPreferences();
		this.loadLibraries();
		registerDefaultValueFormatters();
		d_features = this.createFeatures();
		EnglishUS.getInstance();
		SIUS.getInstance();
		d_colorMgr = new MerlinColors();
		d_colorMgr.load (d_props);
		d_data = new EvdatorData (false);
		d_data.setInitialUnitSystem (SIUS.getInstance());
		this.initResourcePaths();
		d_recentFilesAction = new RecentFilesAction (d_data);
		d_undoStackSize = new Undo.StackSizePrefObserver (this);
		d_recentUndosAction = new Undo.RecentUndosAction (d_data);
		d_recentRedosAction = new Undo.RecentRedosAction (d_data);
		d_tv = null;
		d_mv = null;
		d_hotkeys = null;
		d_toolbar = null;
		}


	/**
	 * Components are later looked up across features in this order, so it decides the order of
	 * menu items, toolbar buttons, context-menu entries and observers that features contribute.
	 */
	protected Collection<Feature> createFeatures()
		{
		return Arrays.asList (new Feature[]
			{
			ViewFeature.create(),
			ResultsFeature.create(),
			RunSimFeature.create(),
			FlowPathsFeature.create(),
			UserManualFeature.create(),
			ContamDocsFeature.create(),
			SupportSiteFeature.create(),
			NewGroupFeature.create(),
			WeatherFeature.create(),
			SimParamsFeature.create(),
			ZoneFeature.create(),
			WindProfileFeature.create(),
			LevelFeature.create(),
			SimpleAHSFeature.create(),
			AHSFeature.create(),
			TagFeature.create(),
			ExtendCoreFeature.create(),
			SpeciesFeature.create(),
			SourceSinkFeature.create(),
			ExportFeature.create(),
			PlotFeature.create(),
			FindAdvancedFeature.create(),
			DuctsFeature.create(),
			SimplifyGeomFeature.create()
			});
		}


	/**
	 * Each directory is added to both the Java resource search path and the native resource search
	 * path; the third is built from the EXTLIBS environment variable.
	 */
	protected void initResourcePaths()
		{
		Stream.of ("../Results/lib", "../thunderheadeng/lib", getEnvironmentVar ("EXTLIBS") + "/etc").forEach (d ->
			{
			this.getResourcePaths().addDir (d);
			addNativeResourceDir (d);
			});
		}


	private static String getEnvironmentVar (String var) { return System.getenv (var); }


	/**
	 * Requests a context of at least GL_MIN_VERSION from the base class.
	 */
	public RenderComponent.ContextRequest getDefaultOpenGLContextRequest()
		{
		return super.getDefaultOpenGLContextRequest (GL_MIN_VERSION);
		}


	public static TeciProps loadAppPreferences() throws IOException
		{
		return Application.loadPreferences ("Evdator");
		}


	/**
	 * Writes the current key bindings out through the same IO helper that finishInit used to load
	 * them.
	 */
	public void saveKeyboardAccelerators()
		{
		KeyboardAcceleratorIO.exportHotKeys (this.getHotkeys().getIoHelper (this));
		}


	/**
	 * Does nothing when the property is not defined. Otherwise it removes it and fires the
	 * property's own event, then PREFS_CHANGED.
	 */
	public static <T> void removePref (TypedProp<T> prop)
		{
		TeciProps prefs = EvdatorApp.getApp().getPrefs();
		if (prefs.isDefined (prop))
			{
			prefs.remove (prop);
			EvdatorData mod = EvdatorApp.getApp().getData();
			mod.getEvents().changed (mod, prop);
			mod.getEvents().changed (mod, EvdatorData.PREFS_CHANGED);
			}
		}


	/**
	 * Returns without firing events when the new value equals the current one, with null compared
	 * by Objects.equals. Otherwise it stores the value and fires the property event before
	 * PREFS_CHANGED.
	 */
	public static <T> void setPref (TypedProp<T> prop, T val)
		{
		TeciProps prefs = EvdatorApp.getApp().getPrefs();
		T existing = prefs.get (prop);
		if (Objects.equals (val, existing))
			return;
		MerlinPrefs.set (prop, val);
		EvdatorData mod = EvdatorApp.getApp().getData();
		mod.getEvents().changed (mod, prop); // fire event to update appropriate UI components
		mod.getEvents().changed (mod, EvdatorData.PREFS_CHANGED);
		}


	/**
	 * Copies every entry of srcPrefs into the app prefs and leaves keys absent from srcPrefs
	 * untouched. Each changed key fires its own event, and PREFS_CHANGED fires once at the end if
	 * anything changed.
	 */
	@SuppressWarnings ("unchecked")
	public static void setPrefs (TeciProps srcPrefs)
		{
		// map each preference key to its declared Prop so change events can be fired per property
		Map<Object,IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
		// The map is keyed by identity, so an entry fires a per-property event only when its key
		// is the very object declared in MerlinPrefs; other changed keys still count toward
		// PREFS_CHANGED.
		for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps (MerlinPrefs.class))
			keyPropMap.put (prop.key, prop);
		EvdatorData mod = EvdatorApp.getApp().getData();
		TeciProps prefs = EvdatorApp.getApp().getPrefs();
		boolean modified = false;
		for (Map.Entry<Object,Object> entry : srcPrefs.entrySet())
			{
			// put returns the previous value, which is compared with the new one to find a change;
			// a new key compares against null.
			Object existing = prefs.put (entry.getKey(), entry.getValue());
			if (!Objects.equals (existing, entry.getValue()))
				{
				modified = true;
				IPropertySet.Prop<?> prop = keyPropMap.get (entry.getKey());
				if (prop != null)
					mod.getEvents().changed (mod, prop);
				}
			}
		if (modified)
			{
			mod.getEvents().changed (mod, EvdatorData.PREFS_CHANGED);
			}
		}


	/**
	 * True only when the folder contains all three named entries.
	 */
	public boolean isInstallFolder (File folder)
		{
		return IOUtil.testFolderContainsAll (folder, "lib", "third-party", "contam-x-3.4.0.3-Windows-64bit");
		}


	/**
	 * Safe-mode defaults are layered base class first, then app preferences, then render
	 * preferences.
	 */
	@Override
	protected void loadSafeModeProps (TeciProps props)
		{
		super.loadSafeModeProps (props);
		MerlinPrefs.loadSafeModeProps (props);
		RenderPrefs.loadSafeModeProps (props);
		}


	/** Load native libraries (DLLs) */
	protected void loadLibraries()
		{
		loadLib ("Evdator_jni");
		}


	/**
	 * Any throwable while starting the license manager ends the process with exit code -1. A
	 * failed start from the stored settings shows the activation dialog modally. If the license is
	 * still unauthorized afterwards, the app quits with no chance to cancel.
	 */
	private void checkLicense()
		{
		final EvdatorLM lm;
		try
			{
			lm = EvdatorLM.getInstance();
			assert lm != null;
			final boolean status =
				lm.startFromPrefs (this.getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSESERVER_PROP, MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
			System.out.println (lm.getDescription());
			if (!status)
				{
				final ActivationDlg rlmdlg = new ActivationDlg (this.getMainFrame(), lm);
				rlmdlg.doModal();
				}
			}
		catch (final Throwable everything)
			{
			everything.printStackTrace();
			System.exit (-1);
			return;
			}
		// When authorized, the prefs are saved, since activation may have changed the license
		// settings, before the renewal prompt is shown.
		if (lm != null && lm.isAuthorized()) {
			this.savePrefsToDisk(); // save changes to prefs
			LicensePrompt.checkRenewPrompt (this.getActiveFrame(), lm, "Evdator", "www.vendor.example/evdator", null, License.UI_HOOK, 30, null);
		} else
			this.quit (false);
		}


	/**
	 * Handles "-szWxH" to size and centre the active frame; for example "-sz800x600" becomes
	 * setSize(800, 600). Malformed sizes such as "-sz800" are printed and skipped. The first
	 * existing, readable non-dash argument is returned. Other dash arguments, and non-dash ones
	 * after a file was found, are reported as unused.
	 */
	public File procArgs (String[] args)
		{
		File initFile = null;
		for (final String arg : args)
			{
			if (arg.startsWith ("-sz"))
				{
				try
					{
					// substring(3) drops the "-sz" prefix and split("x") yields the width and
					// height strings.
					final String[] sz = arg.substring (3).split ("x");
					this.getActiveFrame().setSize (Integer.parseInt (sz[0]), Integer.parseInt (sz[1]));
					this.getActiveFrame().setLocationRelativeTo (null);
					}
				catch (final NumberFormatException | ArrayIndexOutOfBoundsException t)
					{
					t.printStackTrace();
					}
				}
			else if (initFile == null && !arg.startsWith ("-"))
				{
				// A non-dash argument naming a missing or unreadable file is dropped silently and
				// does not block a later argument from becoming the initial file.
				final File f = new File (arg);
				if (f.exists() && f.canRead())
					{
					initFile = f;
					}
				}
			else
				System.out.println ("Unused Parameter: " + arg);
			}
		return initFile;
		}


	/**
	 * Builds the menu structure first as a GroupedSequence tree keyed by ids such as "file" and
	 * "edit", so feature components can insert items by id and sequence number. The tree is
	 * converted into real menus only after every contributor has run.
	 */
	private JMenuBar createMainMenuBar()
		{
		// create the root node of hierarchy
		GroupedSequence root = new GroupedSequence ("", 0, new JMenuBar());
		// create and configure the top-level application menu
		root.add ("file", 0, new guiMenu (Intl.intl ("&File")))
			.addAll (0, New.UI_HOOK.getMenuItem(),
				 Open.UI_HOOK.getMenuItem())
			.addAll (10, new JPopupMenu.Separator(),
				 Save.UI_HOOK.getMenuItem(),
				 SaveAs.UI_HOOK.getMenuItem())
			.addAll (20, new JPopupMenu.Separator(),
				 EditPreferences.UI_HOOK.getMenuItem())
			.addAll (30, new JPopupMenu.Separator(),
				 Import.UI_HOOK.getMenuItem());
		// The Export submenu starts empty so that features can fill it; it is dropped during the
		// traversal below if nothing was added.
		root.getNode ("file").add ("export", new guiMenu (Intl.intl ("Export")));
		root.getNode ("file").addAll (root.seq, Screenshot.UI_HOOK.getMenuItem())
			.addAll (40, new JPopupMenu.Separator(),
				 d_recentFilesAction.getMenu())
			.addAll (50, new JPopupMenu.Separator(),
				 Exit.UI_HOOK.getMenuItem());
		root.add ("edit", 10, new guiMenu (Intl.intl ("&Edit")))
			.addAll (0, d_recentUndosAction.getMenu(),
				 Undo.UI_HOOK_UNDO_MAJOR.getMenuItem(),
				 d_recentRedosAction.getMenu(),
				 Undo.UI_HOOK_REDO_MAJOR.getMenuItem())
			.addAll (10, new JPopupMenu.Separator(),
				 Copy.UI_HOOK.getMenuItem(),
				 Paste.UI_HOOK.getMenuItem())
			.addAll (20, new JPopupMenu.Separator(),
				 Delete.UI_HOOK.getMenuItem())
			.addAll (30, new JPopupMenu.Separator(),
				 FindAction.UI_HOOK.getMenuItem())
			.addAll (40, new JPopupMenu.Separator(),
				 Hide.UI_HOOK.getMenuItem(),
				 Show.UI_HOOK.getMenuItem(),
				 FilterVisible.UI_HOOK.getMenuItem(),
				 ShowAll.UI_HOOK.getMenuItem());
		root.add ("model", 20, new guiMenu (Intl.intl ("&Model")))
			.addAll (0, ManageMaterials.UI_HOOK.getMenuItem(),
				 new JPopupMenu.Separator())
			.addAll (35, new JPopupMenu.Separator())
			.addAll (60, AddBGImage.UI_HOOK.getMenuItem())
			.addAll (70, new JPopupMenu.Separator())
			.addAll (80, new JPopupMenu.Separator(),
				 MergeGeom.UI_HOOK.getMenuItem(),
				 SeparateGeom.UI_HOOK.getMenuItem());
		root.add ("simulation", 30, new guiMenu (Intl.intl ("&Analysis")));
		root.add ("results", 40, new guiMenu (Intl.intl ("&Results")));
		root.add (d_mv.getMainMenu());
		root.add (this.createHelpMenu());
		// The OBJ export item is added only in development runs.
		if (Application.isDev())
			root.getNode ("file").add (35, ExportObj.UI_HOOK.getMenuItem());
		this.getComponents (IAppMenuItem.class).forEach (obj -> obj.addMenuItems (root));
		final JFrame frame = this.getMainFrame();
		// Each crash-test keystroke is bound through the input map to an action key and through
		// the action map to the action itself; the action object serves as its own key.
		frame.getRootPane().getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (AWT_CRASH_ACCEL, AWT_CRASH_EVDATOR);
		frame.getRootPane().getActionMap().put (AWT_CRASH_EVDATOR, AWT_CRASH_EVDATOR);
		frame.getRootPane().getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
		frame.getRootPane().getActionMap().put (WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);
		frame.getRootPane().getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
		frame.getRootPane().getActionMap().put (WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);
		// now build the component hierarchy from the data stored in the tree
		root.traverse (obj ->
			{
			// skip the export menu if it has no items
			if ((obj.current.id.equals ("export") && obj.current.getChildNodes().isEmpty()))
				return;
			// Each child's Swing object is attached to its parent's; the root's data is the
			// JMenuBar, so top-level menus go onto the bar.
			if (obj.parent != null)
				guiUtil.add (obj.parent.data, obj.current.data);
			});
		final JMenuBar menuBar = (JMenuBar)root.data;
		frame.setJMenuBar (menuBar);
		return menuBar;
		}


	/**
	 * Public so the Help group can be built separately; it is inserted at sequence 60, after the
	 * other top-level menus.
	 */
	public GroupedSequence createHelpMenu()
		{
		GroupedSequence helpGroup = new GroupedSequence ("help", 60, new guiMenu (Intl.intl ("&Help")));
		helpGroup.addAll (10, new JPopupMenu.Separator(),
			License.UI_HOOK.getMenuItem(),
			CheckForUpdatesAction.UI_HOOK.getMenuItem(),
			ClearLicensesAction.UI_HOOK.getMenuItem())
			.addAll (20, new JPopupMenu.Separator(),
				SaveOutputLogAction.UI_HOOK.getMenuItem(),
				AboutAction.UI_HOOK.getMenuItem());
		return helpGroup;
		}


	/**
	 * Follows the same tree-then-traverse pattern as the menu bar, with the guiToolBar as the
	 * root's data. The zero minimum size lets the toolbar shrink with the frame.
	 */
	private JToolBar createMainToolbar()
		{
		final JToolBar toolbar = new guiToolBar();
		toolbar.setFloatable (false);
		toolbar.setMinimumSize (new Dimension (0, 0));
		GroupedSequence root = new GroupedSequence ("", 0, toolbar);
		root.addAll (0, New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, Import.UI_HOOK)
			.addAll (10, new JToolBar.Separator (null),
				 new Undo.UndoDropdownButton (d_data),
				 new Undo.RedoDropdownButton (d_data));
		root.add (20, new JToolBar.Separator (null));
		// The SI and English unit buttons are appended as separate items after the separator at
		// sequence 20.
		List<?> buttons = guiUtil.createMEToolbarItems (UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
		buttons.forEach (obj -> root.add (obj));
		this.getComponents (IAppToolbarButton.class).forEach (obj -> obj.addToolbarButtons (root));
		root.traverse (obj ->
		{
			if (obj.parent != null)
				guiUtil.add (obj.parent.data, obj.current.data);
		});
		Utils.noToolBarFocus (toolbar);
		return (JToolBar) root.data;
		}


	/**
	 * Adds the hook only while it reports itself enabled.
	 */
	private static void addHook (List<UIHook> hooks, UIHook hook)
		{
		if (hook.isEnabled())
			hooks.add (hook);
		}


	/**
	 * A null entry marks a separator; it is added only after a non-null entry, so separators never
	 * lead or repeat.
	 */
	private static void addSeparatorHook (List<UIHook> hooks)
		{
		// For example, [a] becomes [a, null], while [] and [a, null] stay unchanged.
		if ((hooks.size() > 0) && (hooks.get (hooks.size() - 1) != null))
			hooks.add (null);
		}


	/**
	 * Built fresh on every call from the current enabled state of each hook. Groups are collected
	 * into a flat item list where null marks a group break. The list is then turned into a popup,
	 * and the tree view's double-click action is shown in bold.
	 */
	public JPopupMenu getContextMenu()
		{
		GroupedSequence root = new GroupedSequence ("", 0, null);
		// Nodes with a sequence number are inserted at that position; the others are appended.
		Function<ContextMenuUtils.ContextMenuNode, GroupedSequence> addToRoot = node ->
			{
			if (node.seq != null)
				return root.add (node.id, node.seq, node.initData);
			else return root.add (node.id, node.initData);
			};
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.RESULTS);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.ENABLE_SELECT)
			.addAll (0, EnableAction.UI_ENABLE_HOOK,
				EnableAction.UI_DISABLE_HOOK,
				AddBackgroundQuad.UI_HOOK,
				SelectSubitems.UI_HOOK,
				SelectInvalidObjs.CRITICAL_HOOK,
				SelectInvalidObjs.MODERATE_HOOK,
				SelectConflictingComps.UI_HOOK,
				SelectReferencing.UI_HOOK,
				ShowReferencingObjects.UI_HOOK)
				.addAll (new GroupedSequence (ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id, ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.seq, new JMenu ((String)ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.initData)),
					new GroupedSequence (ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id, ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.seq, new JMenu ((String)ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.initData)));
		// The zone and level submenus are JMenu nodes inside the selection group, and each gets
		// one hook.
		root.getNode (ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
			.getNode (ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id)
			.add (SelectSchematicCompsForZone.UI_HOOK);
		root.getNode (ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
			.getNode (ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id)
			.add (SelectSchematicCompsForLevel.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.ADMIN)
			.addAll (0, SetActiveFloor.UI_HOOK,
				ChangeGroupAction.UI_HOOK,
				Delete.UI_HOOK,
				RenameAction.UI_HOOK,
				SortAlphaAction.UI_HOOK,
				SortByFloor.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.COPY_PASTE)
			.addAll (0, Copy.UI_HOOK,
				Paste.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY)
			.addAll (0, SelectByColor.UI_HOOK,
				SelectByMaterial.UI_HOOK,
				SelectNonGroupDescendents.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.IMPORTED_GEOM_EDIT)
			.addAll (0, RemoveImportedUVAction.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.CREATE);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.MODIFY)
			.addAll (0, MergeGeom.UI_HOOK,
				MergeImportedGeomAction.UI_HOOK,
				SeparateGeom.UI_HOOK,
				CleanupRooms.UI_HOOK,
				CloseGapsAction.UI_HOOK,
				SetZAction.UI_HOOK,
				SetVolumeAction.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.VISIBILITY)
			.addAll (0, Hide.UI_HOOK,
				Show.UI_HOOK,
				FilterVisible.UI_HOOK,
				ShowAll.UI_HOOK);
		addToRoot.apply (ContextMenuUtils.ContextMenuNode.EDIT)
			.addAll (0, EditProps.UI_HOOK);
		// Feature components add their own entries by node id before the tree is flattened.
		this.getComponents (IContextMenuItem.class).forEach (obj -> obj.addContextMenuItem (root));
		// Root-level entries land in this list, while entries under a JMenu are added straight
		// into that menu during traversal.
		List<Object> items = new ArrayList<>();
		root.traverse (obj -> traverseSequence (obj, items));
		// A trailing group break is dropped so the popup does not end in a separator; this reads
		// the last element, so at least one item must have been collected.
		if (items.get (items.size() - 1) == null)
			items.remove (items.size() - 1);
		JPopupMenu menu = new JPopupMenu();
		// A submenu with no items after traversal is omitted. A null becomes a separator only when
		// the popup already has items and its last one is not a separator, which collapses runs of
		// breaks.
		for (Object item : items)
			{
			if (item instanceof UIHook uiHook)
				menu.add (uiHook);
			else if (item instanceof JMenu submenu)
				{
				if (submenu.getItemCount() > 0)
					menu.add (submenu);
				}
			else if (item instanceof JMenuItem menuItem)
				menu.add (menuItem);
			else if (item != null)
				assert false : "Unexpected type: " + item.getClass().getName();
			else if (menu.getComponentCount() > 0 && !(menu.getComponent (menu.getComponentCount() - 1) instanceof JPopupMenu.Separator))
				menu.addSeparator();
			}
		// The double-click action can appear as a popup item; matching is by action identity, and
		// only the first match is made bold.
		UIHook defaultAction = d_tv.getCurrentDoubleClickAction();
		// if default action is visible in popup menu, make it bold
		if (defaultAction != null)
			{
			// this is a hack to determine if menu item is visible without actually displaying the popup menu
			for (Component comp : menu.getComponents())
				if (comp instanceof JMenuItem mi)
					if (mi.getAction() == defaultAction)
						{
						mi.setFont (mi.getFont().deriveFont (Font.BOLD));
						break;
						}
			}
		return menu;
		}


	/**
	 * Called once per tree node during traversal. A child of a JMenu is added directly to that
	 * menu, and other nodes are appended to items. A null data node means a group break, which is
	 * emitted only when items is non-empty and its last entry is not already a break. Disabled
	 * hooks and disabled menu items are skipped in both cases.
	 */
	public void traverseSequence (GroupedSequence.Triplet obj, List<Object> items)
		{
		// The separator test for submenu children also reads the shared items list rather than the
		// submenu's own contents.
		if ((obj.parent != null) && (obj.parent.data instanceof JMenu parentMenu))
			{
			// data not being associated with an item indicates that a separator is needed
			if ((obj.current.data == null) && !items.isEmpty() && (items.getLast() != null))
				parentMenu.add (new JSeparator());
			else if (obj.current.data instanceof UIHook hook)
				{
				if (hook.isEnabled())
					parentMenu.add (hook);
				}
			else if (obj.current.data instanceof JMenuItem submenu)
				{
				if (submenu.isEnabled())
					parentMenu.add (submenu);
				}
			}
		else // root node
			{
			// Root-level group nodes with null data become null break markers in items.
			if ((obj.current.data == null) && !items.isEmpty() && (items.getLast() != null))
				items.add (null);
			else if (obj.current.data instanceof UIHook hook)
				{
				if (hook.isEnabled())
					items.add (hook);
				}
			else if (obj.current.data instanceof JMenuItem submenu)
				{
				if (submenu.isEnabled())
					items.add (submenu);
				}
			}
		}


	/**
	 * Property display uses an object's name for IMerlinObj values. IFunction1d values are
	 * formatted with the current display units, and null shows as UNDEFINED.
	 */
	private static void registerDefaultValueFormatters()
		{
		TeciDisplayProps.registerValFormatter (IMerlinObj.class, (src, val) -> MerlinUtil.getName ((IMerlinObj) val));
		TeciDisplayProps.registerValFormatter (IFunction1d.class, (src, val) -> val == null ? TeciDisplayProps.UNDEFINED : ((IFunction1d) val).format (MerlinUtil.getDisplayUnitSupplier()));
		}


	/**
	 * Registers each listed hook with the given panel via registerUIComponent. It also registers
	 * the UIHook operator of every hotkey component marked headless, skipping shortcuts whose
	 * operator is not a UIHook.
	 */
	public void registerHeadlessUIHooks (JPanel comp)
		{
		Stream.of (EnableAction.UI_ENABLE_HOOK, EnableAction.UI_DISABLE_HOOK, AddBackgroundQuad.UI_HOOK, SelectSubitems.UI_HOOK, SelectInvalidObjs.CRITICAL_HOOK, SelectInvalidObjs.MODERATE_HOOK, SelectConflictingComps.UI_HOOK, SelectReferencing.UI_HOOK, ShowReferencingObjects.UI_HOOK, SetActiveFloor.UI_HOOK, NewGroup.CONTEXT_HOOK, ChangeGroupAction.UI_HOOK, Delete.UI_HOOK, RenameAction.UI_HOOK, SelectNonGroupDescendents.UI_HOOK, SortAlphaAction.UI_HOOK, SortByFloor.UI_HOOK, SelectByColor.UI_HOOK, SelectByMaterial.UI_HOOK, SelectSchematicCompsForLevel.UI_HOOK, SelectSchematicCompsForZone.UI_HOOK, RemoveImportedUVAction.UI_HOOK, MergeGeom.UI_HOOK, SeparateGeom.UI_HOOK, CleanupRooms.UI_HOOK, SetZAction.UI_HOOK, MergeImportedGeomAction.UI_HOOK, Hide.UI_HOOK, Show.UI_HOOK, FilterVisible.UI_HOOK, ShowAll.UI_HOOK, EditProps.UI_HOOK, NewFloor.UI_HOOK, ShowAllFloors.UI_HOOK, ShowLowerActiveLevel.UI_HOOK, ClearSelection.UI_HOOK).forEach (hook -> hook.registerUIComponent (comp));
		EvdatorApp.getApp().getComponents (IHotkey.class).stream().filter (IHotkey::isHeadless).map (IHotkey::getKeyboardShortcut).filter (shortcut -> shortcut.getOperator() instanceof UIHook).map (shortcut -> (UIHook) shortcut.getOperator()).forEach (hook -> hook.registerUIComponent (comp));
		}


	/** Rethrows object depending on Error or RuntimeException types. Must only be run as the finish*Worker function */
	public static void crash (Throwable t)
		{
		// Errors and RuntimeExceptions are rethrown unchanged. Any other throwable is unwrapped to
		// its innermost cause and wrapped, so a checked exception A caused by B caused by C
		// becomes RuntimeException(C).
		if (t instanceof Error)
			throw (Error) t;
		else if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		else
			{
			while (t.getCause() != null)
				t = t.getCause();
			throw new RuntimeException (t);
			}
		}


	/** waits on EvdatorApp instance for EvdatorApp.notifyAwaiting() called from another Runnable */
	@SuppressWarnings ("java:S2276")	// exclusively wait on EvdatorApp instance
	public static boolean waitOn()
		{
		// Blocks on the app instance's monitor until notifyAwaiting calls notifyAll on the same
		// instance; it returns true when woken and false if the thread is interrupted.
		synchronized (EvdatorApp.getApp())
			{
			try
				{
				EvdatorApp.getApp().wait();
				return true;
				}
			catch (final InterruptedException e)
				{
				e.printStackTrace();
				return false;
				}
			}
		}


	/** notifies EvdatorApp instance currently being waited on in EvdatorApp.waitOn() */
	@SuppressWarnings ("java:S2276")	// exclusively wait on EvdatorApp instance
	public static void notifyAwaiting() {
		synchronized (EvdatorApp.getApp())
			{
			EvdatorApp.getApp().notifyAll();
			}
		}


	/**
	 * Narrows the base class's application instance; the result is null when there is none or it
	 * is another Application subclass.
	 */
	public static EvdatorApp getApp() {
		Application app = Application.getApp();
		// Returns null when there is no application or it is not a EvdatorApp.
		return app instanceof EvdatorApp ? (EvdatorApp) app : null;
		}


	public static Optional<EvdatorApp> getAppOpt() {
		return Optional.ofNullable (EvdatorApp.getApp());
		}


	/**
	 * Returns null rather than throwing when no EvdatorApp exists.
	 */
	public static EvdatorData getAppData()
		{
		EvdatorApp app = EvdatorApp.getApp();
		return app != null ? app.getData() : null;
		}

	
	public EvdatorData getData() {
		return d_data;
		}


	public ModelView getModelView() {
		return d_mv;
		}


	public TreeView getTreeView() {
		return d_tv;
		}


	/** Returns AMerlinOp that quits the application */
	public AMerlinOp getQuitOp (final boolean allowCancel)
		{
		// The simulation prompts are guarded by a count that starts at zero. The save prompt
		// always runs and the recent-file list is always stored, even when the user cancels. The
		// license manager is closed and the base quit runs on the UI thread when the user did not
		// cancel, or when cancelling is not allowed.
		return new AMerlinOp()
			{
			@Override
			public void run (EvdatorApp app, EvdatorData md)
				{
				int numSims = 0;
				if (numSims > 0)
					{
					if (!allowCancel)
						{
						final String msg = String.format (Intl.intl ("%d simulation(s) will terminate."), numSims);
						JOptionPane.showMessageDialog (EvdatorApp.this.getMainFrame(), msg, Intl.intl ("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
						}
					else
						{
						final int sel = JOptionPane.showConfirmDialog (EvdatorApp.this.getMainFrame(),
								 String.format (Intl.intl ("Exit and terminate %d simulation(s)?"), numSims), Intl.intl ("Simulation(s) in Progress"),
								 JOptionPane.OK_CANCEL_OPTION);
						if (sel != JOptionPane.OK_OPTION && allowCancel)
							return;
						}
					}
				final boolean cancelled = !EvdatorApp.this.promptSaveIfModified();
				EvdatorApp.this.d_recentFilesAction.store (EvdatorApp.this.d_props);
				if (!cancelled || !allowCancel)
					{
					md.ui (() ->
						{
						// close the license manager
						EvdatorLM.getInstance().closeLM();
						// Calls the base class's quit directly, because this class's quit only
						// schedules this operation again.
						EvdatorApp.super.quit (allowCancel);
						});
					}
				}
			};
		}


	/**
	 * Runs the quit operation through UIHook instead of quitting at once, so the save prompt and
	 * cleanup in getQuitOp happen first.
	 */
	@Override
	public void quit (boolean allowCancel)
		{
		final AMerlinOp op = this.getQuitOp (allowCancel);
		UIHook.run (null, "quit", op, 0);
		}


	/**
	 * If data model is modified, user is prompted to save modified data
	 *
	 * @return true unless user pressed cancel
	 */
	public boolean promptSaveIfModified()
		{
		// An unmodified model returns true without a dialog. With changes, Yes returns the outcome
		// of the save, No returns true, and Cancel or closing the dialog returns false.
		if (d_data.modified)
			{
			final String msg = Intl.intl ("Save changes to current model?");
			final String title = Intl.intl ("Save Changes");
			final int opts = JOptionPane.YES_NO_CANCEL_OPTION;
			final int result = JOptionPane.showConfirmDialog (this.getActiveFrame(), msg, title, opts);
			switch (result)
				{
			case JOptionPane.YES_OPTION:
				return Save.saveToFile (this, d_data, false);
			case JOptionPane.NO_OPTION:
				return true;
			case JOptionPane.CANCEL_OPTION:
				return false;
			default:
				return false;
				}
			}
		return true;
		}


	@Override
	public void savePreferences()
		{
		// The model view's and colour manager's settings and the current unit-system name are put
		// into the prefs before the base class's savePreferences runs. The name written here is
		// the one the GUI constructor compares against on the next start.
		d_mv.savePreferences();
		// store model unit system in preferences
		this.getPrefs().set (MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
		d_colorMgr.store (d_props);
		super.savePreferences();
		}


	@Override
	public void savePrefsToDisk()
		{
		// Stamps the current preference version before writing, so the version checks in
		// readPreferences and the constructor treat the saved file as up to date.
		MerlinPrefs.updateVersion();
		super.savePrefsToDisk();
		}


	@Override
	public void readPreferences()
		{
		// Migrates preferences saved before VER_0004: an anisotropic filtering value of exactly 16
		// is reset to its declared default, and any other value is kept.
		super.readPreferences();
		MerlinPrefs.Version ver = MerlinPrefs.getVersion();
		if (ver.ordinal() < MerlinPrefs.Version.VER_0004.ordinal())
			{
			// Reset 16x anisotropic filtering to the default value
			if ((Double) d_props.get (RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16.0)
				d_props.set (RenderPrefs.PREF_ANISOTROPIC_FILTERING, (Double) RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
			}
		}


	/** This unit system is used for unit conversions as opposed to nominal value storage. */
	public UnitSystem getUnitSystem() { return d_data.getUnitSystem(); }


	/**
	 * Used to save colours in savePreferences; its colour-change listener is registered in the GUI
	 * constructor.
	 */
	public MerlinColors getColorManager() { return d_colorMgr; }


	/**
	 * Null for the headless constructor.
	 */
	public MerlinActionMap getHotkeys() { return d_hotkeys; }


	/**
	 * Gathers matching components in feature order, then in each feature's own order. The
	 * LinkedHashSet keeps that order and drops duplicates by equals.
	 */
	public <T> SequencedSet<T> getComponents (Class<T> type) {
		return d_features.stream()
			.flatMap (f -> f.getComponents (type).stream())
			.collect (Collectors.toCollection (LinkedHashSet::new));
		}


	public <T> T getComponent (Class<T> type)
		{
		// Returns any component of the type. When none exists, the assertion fails if assertions
		// are on; otherwise Optional.get throws NoSuchElementException.
		Optional<T> comp = d_features.stream().flatMap (f -> f.getComponents (type).stream()).findAny();
		assert comp.isPresent();		// ensures a component is found
		return comp.get();
		}


	/**
	 * The returned view cannot be modified, and the list itself is fixed-size because it was built
	 * with Arrays.asList.
	 */
	public Collection<Feature> getFeatures()
		{
		return Collections.unmodifiableCollection (d_features);
		}


	/**
	 * Bound to AWT_CRASH_ACCEL; its action throws a RuntimeException on the event dispatch thread.
	 */
	private static class AWTCrashAction extends guiAction
		{
		private static final long serialVersionUID = -2960229483197444995L;

		public AWTCrashAction()
			{
			super ("x_x");
			}


		@Override
		public void actionPerformed (final ActionEvent e)
			{
			throw new RuntimeException();
			}
		}


	/**
	 * Reached through WORKER_CRASH_ACCEL; its operation throws from inside a UIHook operation
	 * instead of on the event thread.
	 */
	private static class WorkerCrashAction extends AMerlinOp
		{
		private static final UIHook UI_HOOK = new UIHook (new WorkerCrashAction(), "Worker Crash Test");

		@Override
		public void run (final EvdatorApp app, final EvdatorData md)
			{
			throw new RuntimeException();
			}
		}


	/**
	 * Bound to WORKER_AWT_CRASH_ACCEL and behaves like the worker crash action, throwing from a
	 * UIHook operation.
	 */
	private static class WorkerAWTCrashAction extends AMerlinOp
		{
		private static final UIHook UI_HOOK = new UIHook (new WorkerAWTCrashAction(), "Worker AWT Crash Test");

		@Override
		public void run (final EvdatorApp app, final EvdatorData md)
			{
			throw new RuntimeException();
			}
		}


	/** Title of frame will reflect model modification state */
	private class TitleUpdater implements IEventObserver
		{
		/**
		 * Rebuilds the frame title on every model event from the file name and the modified flag.
		 * For example, "C:\models\a.prj" while modified gives the suffix " - *a.prj", and no file
		 * name gives " - untitled".
		 */
		@Override
		public void update (final Events e)
			{
			final String filename;
			String f = EvdatorApp.this.d_data.filename;
			// A null file name, or the literal string "null", is shown as untitled.
			if (f == null || f.compareTo ("null") == 0)
				filename = "untitled";
			else {
				// strip the directory part of the path
				for (int i = f.length() - 2; i >= 0; --i)
					if (f.charAt (i) == File.separatorChar)
						{
						// The scan starts at the second-to-last character, so a trailing separator
						// is not treated as the cut point; for "dir\" the whole string is kept.
						f = f.substring (i + 1);
						break;
						}
				filename = f;
				}
			// The asterisk marks unsaved changes and is placed before the name.
			String modded = filename;
			if (EvdatorApp.this.d_data.modified)
				modded = "*" + modded;
			modded = " - " + modded;
			EvdatorApp.this.getMainFrame().setTitle ("Evdator 2026.2.0715" + modded);
			}
		}
	
	}
