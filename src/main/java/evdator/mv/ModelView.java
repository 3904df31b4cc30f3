/*
 * Builds the model view panel and holds its state: four cameras of which one is shown, the display
 * managers that redraw the scenes after each model event, the handle manager of the single
 * selected object, and the current cursor tool. Model events arrive in modelChanged, which reloads
 * or updates the displays and then refreshes filters, tool states and handles. Mouse input goes
 * first to the navigation adapter, which starts handle drags, moves the camera or turns clicks
 * into selections. The ToolMgr decides whether a feature tool or point picking takes over the
 * mouse and which ribbon card is shown.
 */
package evdator.mv;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinOp;
import evdator.actions.SubtractAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.CompositePropertyUtil;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ISceneItem;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.guiUtil;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.HandleDispMgr;
import evdator.mv.displays.LabelDispMgr;
import evdator.mv.displays.MerlinDispProps;
import evdator.mv.displays.RenderTarget;
import evdator.mv.gui.AnimationBar;
import evdator.mv.gui.HandleManipPanel;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.mv.gui.SelectionRibbonEditorPanel;
import evdator.mv.snappers.GridSnapper;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.MerlinPickRoot;
import evdator.mv.tools.MoveTool;
import evdator.mv.tools.ZPickListener;
import evdator.util.MerlinProps;
import evdator.util.MerlinSelectionLogic;
import evdator.util.MerlinUtil;

/**
 * The model view beside the tree: the render surface showing the model through one of four cameras
 * (plan from the top, front, side and perspective), its tool bar (navigation and the features'
 * drawing tools), and above it the ribbon: the editor of the selected objects, or the panel of the
 * drawing tool in use. The display managers keep the scenes in step with the model.
 * <p>
 * Without a tool, the mouse moves the camera: left drag orbits (pans in the flat views), middle or
 * right drag pans, the wheel zooms; a click selects what lies under the cursor (the right button
 * also shows the context menu). The one selected object shows its handles: dragging a handle
 * reshapes it, a click on one shows the handle panel for typing its location. Escape cancels the
 * tool in use.
 */
public class ModelView {
	/** Camera numbers of {@link #getCamera(int)}. */
	public static final int TOP = 0, FRONT = 1, SIDE = 2, PERSPECTIVE = 3;

	/**
	 * Holds the index of the camera shown; the constructor uses it only if it lies in 0..3 and
	 * otherwise falls back to PERSPECTIVE.
	 */
	private static final TypedProp<Integer> VIEW_PREF = TypedProps.newProp("ModelView.view", PERSPECTIVE);
	/**
	 * Card names in d_ribbonCards: the selection editor, or d_toolPanel holding a tool's panel or
	 * the handle panel.
	 */
	private static final String RIBBON_SELECTION = "selection", RIBBON_TOOL = "tool";

	private final EvdatorData d_data;
	private final MerlinColors d_colors;
	private final MerlinDispProps d_dispProps;
	private final RenderComponent d_renderComp;
	/**
	 * Indexed by TOP, FRONT, SIDE and PERSPECTIVE: three orthographic cameras for the flat views
	 * and one perspective camera.
	 */
	private final Camera[] d_cameras = { new OrthoCamera(), new OrthoCamera(), new OrthoCamera(), new PerspectiveCamera() };
	private final View d_mainView;
	private final SceneRenderOptions d_renderOptions = new SceneRenderOptions();
	private final GlobalDisplayMgr d_dispMgr;
	/** The handles of the one selected object; the ribbon shows the handle panel while one is moved. */
	private final HandleMgr d_handleMgr = new HandleMgr() {
		// Each override calls super first, so handleStateChanged sees the state that begin, manip
		// or end has just set.
		@Override
		public void begin(IHandle handle, Point3d loc) {
			super.begin(handle, loc);
			handleStateChanged();
		}

		@Override
		public void manip(IsectInfo constraintInfo, Point3d p) throws ManipException {
			super.manip(constraintInfo, p);
			handleStateChanged();
		}

		@Override
		public void end(boolean commit) {
			super.end(commit);
			handleStateChanged();
		}
	};
	private final HandleDispMgr d_handleDisp;
	private final HandleManipPanel d_handlePanel;
	private final MerlinPickRoot d_pickRoot;
	private final MerlinSelectionLogic d_selLogic = new MerlinSelectionLogic();
	private final ToolMgr d_tools = new ToolMgr();
	/**
	 * Feature tools found at start plus the MoveTool, in the order initTool registered them; the
	 * tool bar and the tool state updates go through this list.
	 */
	private final List<ITool<?>> d_itools = new ArrayList<>();
	/**
	 * Filled by getMainMenu, so filter check marks follow model events only after the menu has
	 * been built.
	 */
	private final List<FilterAction<?>> d_filters = new ArrayList<>();
	/**
	 * Created lazily by viewActions and shared by the tool bar and the View menu, so setView marks
	 * the same action in both.
	 */
	private final ViewAction[] d_viewActions = new ViewAction[4];
	private final JPanel d_mainPanel = new JPanel(new BorderLayout());
	private final CardLayout d_ribbonCards = new CardLayout();
	private final JPanel d_ribbon = new JPanel(d_ribbonCards);
	private final JPanel d_toolPanel = new JPanel(new BorderLayout());
	/**
	 * Index into d_cameras of the camera shown; updateRenderOptions and the fit action read it.
	 */
	private int d_camIx;
	/**
	 * Set only while points are being chosen. endPicking clears it together with d_pickListener
	 * and d_toolBeforePick.
	 */
	private CursorTool d_pickTool;
	private IPointPickListener d_pickListener;
	private CursorTool d_toolBeforePick;

	public ModelView(EvdatorData md, MerlinColors colors) {
		d_data = md;
		d_colors = colors;
		d_dispProps = new MerlinDispProps(colors);
		EvdatorApp app = EvdatorApp.getApp();
		// Without an application instance, a context request for the minimum GL version is used
		// instead of the application's default.
		d_renderComp = new RenderComponent(app != null ? app.getDefaultOpenGLContextRequest() : new RenderComponent.ContextRequest(EvdatorApp.GL_MIN_VERSION));
		d_renderComp.setBackground(colors.getColor(MerlinColors.BACKGROUND_COLOR));
		initCameras();
		d_mainView = new View(d_cameras[PERSPECTIVE], d_renderComp);
		d_dispMgr = new GlobalDisplayMgr(md, this);
		d_pickRoot = new MerlinPickRoot(md, this);
		d_mainView.setPickRoot(d_pickRoot);
		// Needs d_dispMgr first, because the handles are drawn into its handle scene.
		d_handleDisp = new HandleDispMgr(md, d_dispMgr.handleScene);
		d_handleMgr.setCommitHandler(this::commitHandle);
		// d_handlePanel is assigned only here, and handleStateChanged ignores calls made before
		// this line.
		d_handlePanel = new HandleManipPanel(d_handleMgr, d_renderComp);
		// Any colour change sets the background again and redraws every display, because the
		// display properties are built from the same colours.
		colors.addColorChangedListener(c -> {
			d_renderComp.setBackground(colors.getColor(MerlinColors.BACKGROUND_COLOR));
			d_dispMgr.updateAll();
			repaint();
		});
		// The displays must exist before setView hands them the main camera and draw properties.
		reloadDisplays();
		if (app != null)
			for (ITool<?> tool : app.getComponents(ITool.class))
				initTool(tool);
		initTool(new MoveTool());
		// Runs after every tool is registered, so each conditionally enabled tool starts in the
		// right state.
		updateToolStates();
		Integer view = MerlinPrefs.get(VIEW_PREF);
		setView(view != null && view >= 0 && view < 4 ? view : PERSPECTIVE);
		md.getEvents().addObserver(this::modelChanged);
		// The tool bar is built from d_itools, so this must come after the tools are registered;
		// the mouse handlers are attached last.
		buildPanel(app);
		initNavigation();
	}

	private void initCameras() {
		// The start poses: the top view looks down from z=100 with +y up, the front view looks
		// from -y, the side view from +x, and the perspective view from (20, -30, 20). Fitting
		// later keeps these directions and changes only the distances.
		d_cameras[TOP].lookAt(new Point3d(0, 0, 100), new Point3d(), new Vector3d(0, 1, 0));
		d_cameras[FRONT].lookAt(new Point3d(0, -100, 0), new Point3d(), new Vector3d(0, 0, 1));
		d_cameras[SIDE].lookAt(new Point3d(100, 0, 0), new Point3d(), new Vector3d(0, 0, 1));
		d_cameras[PERSPECTIVE].lookAt(new Point3d(20, -30, 20), new Point3d(), new Vector3d(0, 0, 1));
	}

	/**
	 * One builder is shared by the tool, its panel and its display, so all three read and edit the
	 * same properties.
	 */
	private <B extends MerlinProps> void initTool(ITool<B> tool) {
		tool.init(this);
		B builder = tool.getBuilder();
		tool.getTool().setProps(builder);
		if (tool.getPanel() != null)
			tool.getPanel().setProps(builder);
		if (tool.getDisplay() != null)
			tool.getDisplay().setProps(builder);
		tool.getTool().putValue(Action.NAME, tool.getName());
		tool.getTool().putValue(Action.SHORT_DESCRIPTION, tool.getTooltip());
		tool.getTool().putValue(Action.SMALL_ICON, tool.getIcon());
		d_itools.add(tool);
	}

	// ---- parts

	public EvdatorData getData() {
		return d_data;
	}

	public MerlinColors getColors() {
		return d_colors;
	}

	public MerlinDispProps getDisplayProps() {
		return d_dispProps;
	}

	public GlobalDisplayMgr getDisplayManager() {
		return d_dispMgr;
	}

	public RenderComponent getRenderComp() {
		return d_renderComp;
	}

	public JComponent getMainPanel() {
		return d_mainPanel;
	}

	public View getMainView() {
		return d_mainView;
	}

	public HandleMgr getHandleMgr() {
		return d_handleMgr;
	}

	public ToolMgr getTools() {
		return d_tools;
	}

	/** The scene tools draw into. */
	public ModelScene getToolScene() {
		return d_dispMgr.toolScene.scene;
	}

	/** The length unit of the model, then the one values are shown in. */
	public Unit[] getLengthUnits() {
		// Index 0 is the model's internal length unit and index 1 the unit of the model's unit
		// system.
		return new Unit[] { Geometry.LENGTH_UNIT, d_data.getUnitSystem().getLength() };
	}

	/** Told once, when the render surface is first shown. */
	public void addResourceInitListener(IRenderSurface.IResourceInitListener listener) {
		d_renderComp.addResourceInitListener(listener);
	}

	public void repaint() {
		d_renderComp.repaint();
	}

	public void savePreferences() {
		MerlinPrefs.set(VIEW_PREF, d_camIx);
	}

	// ---- visibility

	/** Shows or hides all objects of a type (a Class) through the model's display filter. */
	public void setVisible(Object filterType, boolean visible) {
		// Returns for non-Class arguments and when the type is already in the requested state, so
		// the filter changes only on a real switch.
		if (!(filterType instanceof Class<?> type) || visible != d_data.displayFilter.isFilteringAllOf(type))
			return;
		if (visible)
			d_data.displayFilter.filterNoneOfType(type);
		else
			d_data.displayFilter.filterAllOfType(type);
	}

	/** Whether a type (a Class) is shown, or an object is visible in the view. */
	public boolean isVisible(Object obj) {
		if (obj instanceof Class<?> type)
			return !d_data.displayFilter.isFilteringAllOf(type);
		// Objects are asked of the display manager; the display filter alone does not say whether
		// one object is drawn.
		return d_dispMgr.isVisible(d_data, obj);
	}

	// ---- displays

	private void reloadDisplays() {
		// Rebuilds every display from the flattened model tree; used at start and after a load or
		// reset.
		d_dispMgr.removeAll();
		d_dispMgr.addDisplays(MerlinUtil.flatten(d_data.getChildren()));
		d_dispMgr.updateAll();
	}

	private void modelChanged(Events events) {
		// A load reloads the displays and fits every camera to the new model. A reset reloads but
		// keeps the cameras. Any other event updates only the affected displays. Filters, tool
		// states, handles and the repaint follow in every case.
		boolean loaded = events.isChanged(d_data, EvdatorData.MODEL_LOADED);
		if (loaded || events.isChanged(d_data, EvdatorData.MODEL_RESET)) {
			reloadDisplays();
			if (loaded)
				fitAll(modelBounds());
		} else
			d_dispMgr.update(events);
		for (FilterAction<?> filter : d_filters)
			filter.update(events);
		updateToolStates();
		updateHandles();
		repaint();
	}

	/** Enables the tools that can be used with the model as it is. */
	private void updateToolStates() {
		for (ITool<?> tool : d_itools)
			if (tool.getTool() instanceof IConditionallyEnabledTool cond)
				tool.getTool().setEnabled(cond.isEnabled(d_data));
	}

	// ---- picking, selection and handles

	/** A visible object on the cursor ray and the nearest point where the ray meets it. */
	public record Hit(Object obj, Point3d p) {
	}

	/** The visible objects on the cursor ray through the view point (x, y), nearest first (pick preference breaks ties). */
	public List<Hit> pick(int x, int y) {
		return d_mainView.pick(x, y).stream().map(h -> new Hit(h.obj, h.isectPoint)).toList();
	}

	/** A click without a tool: selects what lies under the cursor (Ctrl / Shift: adds or toggles, Alt: its group); the right button also shows the context menu. */
	private void clicked(MouseEvent e) {
		EvdatorApp app = EvdatorApp.getApp();
		boolean menu = SwingUtilities.isRightMouseButton(e);
		// Clicks of other buttons, and any click while no application exists, select nothing.
		if (app == null || !(menu || SwingUtilities.isLeftMouseButton(e)))
			return;
		List<Object> hits = pick(e.getX(), e.getY()).stream().map(Hit::obj).toList();
		// The screen position is taken now, so the context menu opens where the click was.
		Point screen = new Point(e.getPoint());
		SwingUtilities.convertPointToScreen(screen, d_renderComp);
		boolean add = e.isControlDown() || e.isShiftDown();
		UIHook.run(d_renderComp, "ModelView.select", new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// The hit list is nearest first. Ctrl or Shift sets add, Alt selects the group,
				// and the right button asks for the menu.
				d_selLogic.handleSelectionSingle(app, md, d_renderComp, screen, add, e.isAltDown(), false, menu, hits);
			}
		}, UIHook.QUIET);
	}

	/** Shows the handles of the selected object when exactly one object with handles is selected. */
	private void updateHandles() {
		// While a handle is being moved, its handles stay as they are so the move in progress is
		// not replaced.
		if (d_handleMgr.isModifying())
			return;
		Set<IMerlinObj> sel = d_data.selection.getSelected(IMerlinObj.class);
		Object src = null;
		List<IHandle> handles = new ArrayList<>();
		// Handles appear only for exactly one selected geometry source that has geometry and a
		// parent in the hierarchy. If it makes no handles, src stays null.
		if (sel.size() == 1 && sel.iterator().next() instanceof IMerlinGeomSrc geom && geom.getGeom() != null
			&& d_data.hierarchy.getParent(geom) != null) {
			geom.getGeom().generateManipHandles(handles::add);
			src = handles.isEmpty() ? null : geom;
		}
		// When nothing shows handles and nothing should, the handle manager and its display are
		// left alone.
		if (src == null && d_handleMgr.getCurrentSourceObj() == null)
			return;
		d_handleMgr.setHandles(src, handles);
		d_handleDisp.removeAll();
		if (src != null)
			d_handleDisp.addDisplays(List.of(d_handleMgr.getHandleGroup()));
	}

	/** The handle drawn at the view point (x, y), within a few pixels, or null. */
	private IHandle handleAt(int x, int y) {
		for (IHandle h : d_handleMgr.getCurrentHandles()) {
			AABox b = h.getGeom().getBoundingBox(new AABox());
			// Compares only screen x and y: the point compared with takes the handle's own screen
			// depth. A handle counts when its box centre is within 6 pixels, and the first in list
			// order wins.
			if (b.isValid() && d_mainView.worldToScreen(b.getCenter()).distance(new Point3d(x, y, d_mainView.worldToScreen(b.getCenter()).z)) <= 6)
				return h;
		}
		return null;
	}

	/** Moves the handle being dragged to the cursor (on its constraint). */
	private void dragHandle(int x, int y) {
		// The cursor ray goes from the near plane (depth 0) to the far plane (depth 1) through the
		// pixel.
		Point3d near = d_mainView.screenToWorld(new Point3d(x, y, 0)), far = d_mainView.screenToWorld(new Point3d(x, y, 1));
		Vector3d dir = new Vector3d();
		dir.sub(far, near);
		// A zero-length ray has no direction to snap along, so the drag step is skipped.
		if (dir.lengthSquared() == 0)
			return;
		dir.normalize();
		ISnapConstraint c = d_handleMgr.getManipConstraint();
		if (c == null)
			c = new PlanarConstraint(new Plane3d(dir, d_handleMgr.getManipBegin()));
		Pair<Point3d, java.util.Collection<IsectInfo>> snap = c.snapRay(() -> {}, dir, near, dir);
		if (snap == null)
			return;
		// The first intersection is used when the snap gives one; otherwise the snapped point is
		// passed with no intersection info.
		IsectInfo isect = snap.v2 == null || snap.v2.isEmpty() ? null : snap.v2.iterator().next();
		try {
			d_handleMgr.manip(isect, isect != null ? isect.isectPoint : snap.v1);
		} catch (ManipException ex) {
			// A rejected position is logged and skipped; the handle stays at its last accepted
			// place.
			TeciLogging.logFlowControlException(ex);
		}
	}

	/** A handle move ended with Commit: the object takes the changed geometry (one undo step); rooms it now overlaps lose that area. */
	private void commitHandle(Object src, Object result) {
		if (!(src instanceof IMerlinGeomSrc geom) || result == null)
			return;
		// The handle result may be a geometry node or a bare geometry, which is wrapped in a new
		// node.
		IGeomNode node = result instanceof IGeomNode n ? n : GeomNodeUtil.newNode((IGeom) result);
		UIHook.run(d_renderComp, "ModelView.commitHandle", new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					// The restore entry is recorded before setGeom, so undo brings back the old
					// geometry, together with the room changes, as one step.
					Undo.begin(Intl.intl("Edit Geometry"));
					Undo.insertUndoEntry_restore(md, (IMerlinObj) geom);
					geom.setGeom(node);
					if (geom instanceof SchematicRoom room) {
						// toClean starts with the moved room; subtract adds every room it changes,
						// and cleanup then runs over all of them.
						List<SchematicRoom> toClean = new ArrayList<>(List.of(room));
						SubtractAction.subtract(app, md, 0, toClean::add, room);
						SchematicRoom.cleanup(md, toClean);
					}
					Undo.end(md);
				}
			}
		}, 0);
	}

	/** While a handle is being moved the ribbon shows the handle panel (typed location, Commit / Cancel). */
	private void handleStateChanged() {
		if (d_handlePanel == null)
			return;
		d_handlePanel.update();
		boolean show = d_handleMgr.isModifying();
		// The handle panel's parent shows whether it is displayed, so the ribbon is rebuilt only
		// when that needs to change; the panel update above runs on every call.
		if (show == (d_handlePanel.getParent() == d_toolPanel))
			return;
		d_toolPanel.removeAll();
		if (show)
			d_toolPanel.add(d_handlePanel, BorderLayout.CENTER);
		d_ribbonCards.show(d_ribbon, show ? RIBBON_TOOL : RIBBON_SELECTION);
		d_toolPanel.revalidate();
		d_toolPanel.repaint();
		// Once the move ends, the handles are built again from the new geometry.
		if (!show)
			updateHandles();
		repaint();
	}

	// ---- cameras

	public Camera getCamera(int ix) {
		return d_cameras[ix];
	}

	/** The camera of the predefined view ix (see {@link #TOP} ...). */
	public Camera getPredefCamera(int ix) {
		return d_cameras[ix];
	}

	/** Shows the view through the camera ix. */
	public void setView(int ix) {
		// d_camIx is set first because updateRenderOptions reads it to pick the 2D or 3D
		// preferences. Then the display manager, the overlay layout and the view actions follow
		// the new camera.
		d_camIx = ix;
		Camera cam = d_cameras[ix];
		d_mainView.setCamera(cam);
		d_dispProps.setView2d(ix != PERSPECTIVE);
		updateRenderOptions();
		d_dispMgr.setMainCamera(cam);
		d_dispMgr.updateDrawProps(cam, d_renderOptions);
		OverlayLayout layout = new OverlayLayout();
		if (ix == PERSPECTIVE)
			GlobalDisplayMgr.initLayout3D(layout, List.of(d_dispMgr));
		else
			GlobalDisplayMgr.initLayout2D(layout, List.of(d_dispMgr));
		d_renderComp.setOverlayLayout(layout);
		for (int i = 0; i < d_viewActions.length; i++)
			if (d_viewActions[i] != null)
				d_viewActions[i].setSelected(i == ix);
		repaint();
	}

	private void updateRenderOptions() {
		// Every camera but the perspective one counts as flat and uses the 2D display preferences.
		boolean flat = d_camIx != PERSPECTIVE;
		d_renderOptions.setDrawWireframe(MerlinPrefs.get(flat ? MerlinPrefs.DrawWireframeProp2d : MerlinPrefs.DrawWireframeProp3d));
		d_renderOptions.setDrawOutlines(MerlinPrefs.get(flat ? MerlinPrefs.ShowOutlinesProp2d : MerlinPrefs.ShowOutlinesProp3d));
		d_renderOptions.set(ISceneRenderOptions.DRAW_TEXTURES, MerlinPrefs.get(flat ? MerlinPrefs.ShowTexturesProp2d : MerlinPrefs.ShowTexturesProp3d));
		d_renderOptions.set(ISceneRenderOptions.OPACITY_FACTOR, MerlinPrefs.get(flat ? MerlinPrefs.OpacityProp2d : MerlinPrefs.OpacityProp3d));
		boolean smooth = MerlinPrefs.get(flat ? MerlinPrefs.UseSmoothLightingProp2d : MerlinPrefs.UseSmoothLightingProp3d);
		d_renderOptions.setLightModel(smooth ? ISceneRenderOptions.LightModel.SMOOTH : ISceneRenderOptions.LightModel.FLAT);
	}

	/** Shows the model through a camera in the recorded state (perspective or the plan view). */
	public void applyCamera(CameraRecord record) {
		if (record == null)
			return;
		Camera cam = Camera.fromRecord(record);
		// An orthographic record always goes to the TOP camera and any other to the perspective
		// camera; the restored camera is then shown.
		int ix = cam instanceof OrthoCamera ? TOP : PERSPECTIVE;
		d_cameras[ix].restore(record);
		setView(ix);
	}

	/** The bounds of the selected objects, or of the whole model when none is selected. */
	private AABox selectionBounds() {
		AABox box = new AABox();
		for (Object obj : d_data.selection.getSelected(Object.class))
			if (obj instanceof IMerlinGeomSrc src && src.getBounds() != null && src.getBounds().isValid())
				box.add(src.getBounds());
		// When no selected object has valid bounds, the whole model is framed instead.
		return box.isValid() ? box : modelBounds();
	}

	private AABox modelBounds() {
		AABox box = d_dispMgr.getModelSceneBounds(false, true);
		// An empty, invalid or infinite scene is framed as a 10 by 10 by 3 box at the origin.
		return box != null && box.isValid() && !box.isInfinite() ? box : new AABox(-5, -5, 0, 5, 5, 3);
	}

	/** Aims every camera at the box so that it fills the view. */
	private void fitAll(AABox box) {
		for (Camera cam : d_cameras)
			fit(cam, box);
		repaint();
	}

	/**
	 * Keeps the camera's viewing direction and sets only distance and zoom. r is half the box
	 * diagonal, at least 0.5. For a diagonal of 20, r=10: an orthographic camera sits 100 away
	 * with zoom 10/22 ≈ 0.45, and the perspective camera sits 10 / tan(32.5°) × 1.1 ≈ 17.3 away.
	 */
	private static void fit(Camera cam, AABox box) {
		Point3d c = box.getCenter();
		double r = Math.max(0.5, box.getDiagonal() / 2);
		Vector3d dir = new Vector3d();
		dir.sub(cam.getLocation(), cam.getReference());
		if (dir.lengthSquared() == 0)
			dir.set(0, 0, 1);
		dir.normalize();
		if (cam instanceof OrthoCamera) {
			dir.scale(r * 10);
			cam.setZoom(10 / (2.2 * r), new Point2d());
		} else
			dir.scale(r / Math.tan(Math.toRadians(65) / 2) * 1.1);
		Point3d loc = new Point3d(c);
		loc.add(dir);
		cam.lookAt(loc, c, cam.getUp());
	}

	/** Aims the camera shown at the selected objects (or the whole model). */
	public AMerlinOp getResetViewToSelOp() {
		return new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				fit(d_cameras[d_camIx], selectionBounds());
				repaint();
			}
		};
	}

	// ---- point picking

	/** Lets the user pick points in the view (left click) for listener, until stopped (right click or {@link #stopChoosingPoints()}). */
	public void startChoosingPoints(IPointPickListener listener) {
		// Stops any earlier picking first, so its listener is told stopPicking before the new one
		// takes over.
		stopChoosingPoints();
		d_pickListener = listener;
		d_toolBeforePick = d_tools.getCurrentTool();
		// A ZPickListener gets height picking on an upright plane; any other listener picks on the
		// level grid.
		d_pickTool = new CursorTool(new PickFunc(listener instanceof ZPickListener));
		d_tools.setCurrentTool(d_pickTool);
	}

	public void stopChoosingPoints() {
		if (d_pickTool == null)
			return;
		CursorTool restore = d_toolBeforePick;
		// The tool swap is what ends picking: setCurrentTool calls endPicking when it leaves the
		// pick tool.
		d_tools.setCurrentTool(restore == d_pickTool ? null : restore);
	}

	private void endPicking() {
		IPointPickListener listener = d_pickListener;
		// The fields are cleared before the listener is told, so stopPicking may start a new round
		// of picking.
		d_pickTool = null;
		d_pickListener = null;
		d_toolBeforePick = null;
		if (listener != null)
			listener.stopPicking();
	}

	/** Picks on the grid of the active level's working plane, or for heights on an upright plane facing the camera. */
	private class PickFunc extends AToolFunction<CursorTool> {
		private final boolean d_height;

		PickFunc(boolean height) {
			d_height = height;
		}

		@Override
		public ISnapConstraint getSnapConstraint(CursorTool tool) {
			Camera cam = d_mainView.getCamera();
			Vector3d dir = new Vector3d();
			dir.sub(cam.getReference(), cam.getLocation());
			// Only the horizontal part of the view direction counts, so the plane is upright.
			// Looking straight down leaves it near zero and falls back to the grid.
			dir.z = 0;
			if (d_height && dir.lengthSquared() > 1e-12) {
				dir.normalize();
				return new PlanarConstraint(new Plane3d(dir, cam.getReference()));
			}
			Floor floor = d_data.floors.getActive();
			// The grid lies at the active level's working height, or at 0 when no level is active.
			double z = floor != null ? floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : 0;
			return new GridSnapper(z, 0);
		}

		@Override
		public void mouseReleased(CursorTool tool, MouseEvent e) {
			// A right button release ends picking instead of picking a point.
			if (e.getButton() == MouseEvent.BUTTON3) {
				stopChoosingPoints();
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1 || d_pickListener == null)
				return;
			Point3d p = tool.getP1().getFinalSnapLocation();
			if (p == null)
				p = tool.getP1().referenceSnap;
			d_pickListener.pointPicked(null, new UnitPoint3D(p, Geometry.LENGTH_UNIT));
		}
	}

	// ---- tools

	/** The tool in use in the view (none: the mouse moves the camera). */
	public class ToolMgr {
		private CursorTool d_current;
		private final Map<CursorTool, AbstractButton> d_buttons = new IdentityHashMap<>();
		private AbstractButton d_navButton;

		public CursorTool getCurrentTool() {
			return d_current;
		}

		public void setCurrentTool(CursorTool tool) {
			// Choosing the current tool again does nothing, so the tool is not deactivated and
			// activated again.
			if (tool == d_current)
				return;
			CursorTool old = d_current;
			if (old != null) {
				old.deactivate();
				old.detach();
				showToolParts(old, false);
			}
			d_current = tool;
			// Runs after d_current is changed, so picking state is cleared only once the pick tool
			// has been detached.
			if (old != null && old == d_pickTool)
				endPicking();
			if (tool != null) {
				tool.setView(d_mainView);
				tool.attach(d_renderComp);
				tool.activate();
				showToolParts(tool, true);
				// Focus moves to the view so the Escape binding, which works only while the view
				// has focus, reaches the tool.
				d_renderComp.requestFocusInWindow();
			}
			// A null tool marks Navigate; a tool without its own button changes no button.
			AbstractButton btn = tool == null ? d_navButton : d_buttons.get(tool);
			if (btn != null)
				btn.setSelected(true);
			repaint();
		}

		/** Shows or hides the panel and display of the feature tool tool belongs to. */
		private void showToolParts(CursorTool tool, boolean show) {
			// The feature tool that owns this cursor tool is found by identity. Cursor tools with
			// no owner, such as the pick tool, only switch the ribbon.
			ITool<?> owner = d_itools.stream().filter(t -> t.getTool() == tool).findFirst().orElse(null);
			if (owner != null && owner.getDisplay() != null && owner.getScene() != null) {
				List<IDisplayable> objs = new ArrayList<>();
				owner.getDisplay().getDisplay().getDisplayObjs(RenderTarget.NORMAL, objs::add);
				if (show)
					owner.getScene().addObjects(objs);
				else
					owner.getScene().removeObjects(objs);
			}
			// The tool panel is emptied every time. The ribbon shows the tool card only when an
			// owning feature tool has a panel, and the selection editor otherwise.
			d_toolPanel.removeAll();
			if (show && owner != null && owner.getPanel() != null) {
				d_toolPanel.add(owner.getPanel(), BorderLayout.CENTER);
				owner.getPanel().activate();
				d_ribbonCards.show(d_ribbon, RIBBON_TOOL);
			} else
				d_ribbonCards.show(d_ribbon, RIBBON_SELECTION);
			d_toolPanel.revalidate();
			d_toolPanel.repaint();
		}
	}

	// ---- panel, menu, tool bar

	private void buildPanel(EvdatorApp app) {
		JScrollPane selection = new JScrollPane(new SelectionRibbonEditorPanel(d_data), ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		d_ribbon.add(selection, RIBBON_SELECTION);
		d_ribbon.add(new JScrollPane(d_toolPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			RIBBON_TOOL);
		JPanel view = new JPanel(new BorderLayout());
		view.add(buildToolBar(), BorderLayout.NORTH);
		view.add(d_renderComp, BorderLayout.CENTER);
		if (app != null) {
			// Selection tabs are ordered by their positions in the grouped sequence, not by the
			// order components are found.
			GroupedSequence root = new GroupedSequence("", 0, null);
			for (ISelectionTab tab : app.getComponents(ISelectionTab.class))
				tab.addToTabbedPane(root);
			List<ISelectionTab> tabs = new ArrayList<>();
			root.traverse(t -> {
				if (t.current.data instanceof ISelectionTab tab)
					tabs.add(tab);
			});
			JPanel south = new JPanel(new BorderLayout());
			south.add(new AnimationBar(d_data, () -> app.getComponents(IFeatureAnimator.class)), BorderLayout.NORTH);
			if (!tabs.isEmpty())
				south.add(new SelectionTabs(d_data, tabs), BorderLayout.CENTER);
			view.add(south, BorderLayout.SOUTH);
		}
		d_mainPanel.setName("ModelView.mainPanel");
		d_mainPanel.add(d_ribbon, BorderLayout.NORTH);
		d_mainPanel.add(view, BorderLayout.CENTER);
	}

	/** The tabs that apply to the selected objects (e.g. result tables), below the view; hidden while none applies. */
	private static class SelectionTabs extends SelectionEditorPanel<ISelectionTab> {
		private static final long serialVersionUID = 1L;
		private final JTabbedPane d_tabs = new JTabbedPane();

		SelectionTabs(EvdatorData md, List<ISelectionTab> tabs) {
			super(md, () -> tabs);
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension(200, 240));
			updatePanels();
			updateLayout();
		}

		@Override
		protected List<SelectionEditorPanel.EditorPanel> getActivePanels(Set<IMerlinObj> objs) {
			return loadEditorsFromRibbons(CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs),
				CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs));
		}

		@Override
		protected void updateLayout() {
			// Rebuilds the tabs later on the event thread. The selected tab is kept if it is still
			// among the active panels, and the panel hides when none applies.
			EventQueue.invokeLater(() -> {
				Component shown = d_tabs.getSelectedComponent();
				d_tabs.removeAll();
				for (SelectionEditorPanel.EditorPanel panel : d_activePanels)
					d_tabs.addTab(panel.getName(), panel);
				if (shown != null && d_tabs.indexOfComponent(shown) >= 0)
					d_tabs.setSelectedComponent(shown);
				removeAll();
				add(d_tabs, BorderLayout.CENTER);
				setVisible(!d_activePanels.isEmpty());
				revalidate();
			});
		}
	}

	private JToolBar buildToolBar() {
		JToolBar bar = new guiToolBar();
		bar.setFloatable(false);
		ButtonGroup tools = new ButtonGroup();
		JToggleButton nav = new JToggleButton(Intl.intl("Navigate"), true);
		nav.setToolTipText(Intl.intl("Move the camera with the mouse"));
		nav.addActionListener(e -> d_tools.setCurrentTool(null));
		tools.add(nav);
		bar.add(nav);
		// ToolMgr selects this button whenever no tool is current.
		d_tools.d_navButton = nav;
		bar.addSeparator();
		ButtonGroup views = new ButtonGroup();
		for (ViewAction va : viewActions()) {
			JToggleButton b = guiUtil.createToolbarToggleButton(va);
			views.add(b);
			bar.add(b);
		}
		bar.add(new JButton(new UIHook(getResetViewToSelOp(), Intl.intl("Fit,-,Fit the view to the selected objects (or the whole model)"))));
		GroupedSequence root = new GroupedSequence("", 0, bar);
		// Adds a "create" group at position 10 that feature tools can place their items in.
		root.add("create", 10, null);
		for (ITool<?> tool : d_itools)
			tool.addToolbarItem(root);
		root.traverse(t -> {
			// The root and nodes without data only group items and get no button.
			if (t.parent == null || t.current.data == null)
				return;
			// Cursor tools that are also actions become toggle buttons in the same group as
			// Navigate, so only one stays pressed; ToolMgr finds them through d_buttons. Text is
			// cleared when an icon exists.
			if (t.current.data instanceof CursorTool tool && t.current.data instanceof Action action) {
				JToggleButton b = new JToggleButton(action);
				if (action.getValue(Action.SMALL_ICON) != null)
					b.setText("");
				tools.add(b);
				d_tools.d_buttons.put(tool, b);
				bar.add(b);
			} else if (t.current.data instanceof Action action)
				bar.add(guiUtil.createToolbarButton(action));
			else if (t.current.data instanceof Component comp)
				bar.add(comp);
		});
		d_renderComp.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelTool");
		d_renderComp.getActionMap().put("cancelTool", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				CursorTool tool = d_tools.getCurrentTool();
				// Escape during point picking stops picking and brings back the earlier tool. Any
				// other tool returns to navigation only if its cancel returns true; otherwise it
				// stays in use.
				if (tool == d_pickTool && tool != null)
					stopChoosingPoints();
				else if (tool != null && tool.cancel())
					d_tools.setCurrentTool(null);
			}
		});
		return bar;
	}

	private List<ViewAction> viewActions() {
		String[] names = { Intl.intl("Top"), Intl.intl("Front"), Intl.intl("Side"), Intl.intl("3D") };
		List<ViewAction> actions = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			// Created once and reused, so the tool bar buttons and menu items share the same four
			// actions.
			if (d_viewActions[i] == null)
				d_viewActions[i] = new ViewAction(names[i], i);
			actions.add(d_viewActions[i]);
		}
		return actions;
	}

	/** Shows the view through one of the cameras. */
	private class ViewAction extends SelectableAction {
		private static final long serialVersionUID = 1L;
		private final int d_ix;

		ViewAction(String name, int ix) {
			super(name);
			d_ix = ix;
			putValue(SHORT_DESCRIPTION, String.format(Intl.intl("Show the %s view"), name));
			// Starts marked if it shows the camera in use.
			setSelected(ix == d_camIx);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignores events from a button being switched off, so only selecting a view changes
			// the camera.
			if (e.getSource() instanceof AbstractButton b && !b.isSelected())
				return;
			setView(d_ix);
		}
	}

	/**
	 * The View menu: the cameras, fitting the view, and what is shown (the features' filters and
	 * the labels).
	 */
	public GroupedSequence getMainMenu() {
		GroupedSequence menu = new GroupedSequence("view", 50, new guiMenu(Intl.intl("&View")));
		for (JMenuItem item : guiUtil.createRbMenuItemMutexGroup(viewActions()))
			menu.add(0, item);
		menu.addAll(10, new JPopupMenu.Separator(),
			new UIHook(getResetViewToSelOp(), Intl.intl("&Fit View,-,Fit the view to the selected objects (or the whole model)")).getMenuItem());
		GroupedSequence show = menu.add("show", 20, new guiMenu(Intl.intl("&Show")));
		GroupedSequence filters = new GroupedSequence("", 0, null);
		EvdatorApp app = EvdatorApp.getApp();
		if (app != null)
			for (ISceneItem item : app.getComponents(ISceneItem.class))
				item.addFilterItems(this, filters);
		filters.add(100, new JPopupMenu.Separator());
		filters.add(100, new LabelDispMgr.ToggleLabelsAction(this, Intl.intl("Show the labels of objects"), Intl.intl("Labels"), true));
		for (GroupedSequence node : filters.getChildNodes()) {
			Object data = node.data;
			// Filter actions are remembered so modelChanged can pass them model events.
			if (data instanceof FilterAction<?> filter)
				d_filters.add(filter);
			// SelectableAction is tested before Action so these actions get a selectable menu item
			// showing their state.
			if (data instanceof SelectableAction action)
				show.add(node.seq, guiUtil.createSelectableMenuItem(action));
			else if (data instanceof Action action)
				show.add(node.seq, new JMenuItem(action));
			else if (data instanceof Component)
				show.add(node.seq, data);
		}
		menu.add(30, new JPopupMenu.Separator());
		return menu;
	}

	// ---- navigation

	private void initNavigation() {
		MouseAdapter nav = new MouseAdapter() {
			private Point d_last, d_pressed;
			private boolean d_handleDrag;

			@Override
			public void mousePressed(MouseEvent e) {
				d_last = d_pressed = e.getPoint();
				d_renderComp.requestFocusInWindow();
				d_handleDrag = false;
				IHandle handle;
				// A handle drag starts only with no tool in use, the left button, no move in
				// progress and a handle within 6 pixels. The move begins at the centre of the
				// handle's box.
				if (d_tools.getCurrentTool() == null && SwingUtilities.isLeftMouseButton(e) && !d_handleMgr.isModifying()
					&& (handle = handleAt(e.getX(), e.getY())) != null) {
					d_handleMgr.begin(handle, handle.getGeom().getBoundingBox(new AABox()).getCenter());
					d_handleDrag = true;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release within the drag tolerance of the press counts as a click.
				boolean click = d_pressed != null && d_pressed.distance(e.getPoint()) <= CursorTool.getDragTolerance();
				d_pressed = null;
				if (d_handleDrag) {
					d_handleDrag = false;
					// A handle drag commits when the button is released. A click on a handle
					// leaves the move open, so the handle panel can take a typed location.
					if (!click)
						d_handleMgr.end(true);
				} else if (click && d_tools.getCurrentTool() == null)
					clicked(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (d_handleDrag) {
					dragHandle(e.getX(), e.getY());
					return;
				}
				if (d_last == null)
					return;
				boolean toolActive = d_tools.getCurrentTool() != null;
				// Movement since the previous drag event, not since the press.
				int dx = e.getX() - d_last.x, dy = e.getY() - d_last.y;
				d_last = e.getPoint();
				Camera cam = d_mainView.getCamera();
				// Left drag orbits only in the perspective view with no tool. Any other button, or
				// the left button in the flat views with no tool, pans. A left drag while a tool
				// is in use is left to the tool.
				if (SwingUtilities.isLeftMouseButton(e) && !toolActive && cam instanceof PerspectiveCamera)
					orbit(cam, dx, dy);
				else if (!SwingUtilities.isLeftMouseButton(e) || !toolActive)
					pan(cam, e.getX() - dx, e.getY() - dy, e.getX(), e.getY());
				else
					return;
				repaint();
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel step scales by 1.15. Turning up (rotation -1) gives 1.15 and zooms
				// in; turning down gives 1/1.15 ≈ 0.87 and zooms out.
				zoom(d_mainView.getCamera(), Math.pow(1.15, -e.getPreciseWheelRotation()));
				repaint();
			}
		};
		d_renderComp.addMouseListener(nav);
		d_renderComp.addMouseMotionListener(nav);
		d_renderComp.addMouseWheelListener(nav);
	}

	private static void orbit(Camera cam, int dx, int dy) {
		Point3d ref = cam.getReference();
		Vector3d v = new Vector3d();
		v.sub(cam.getLocation(), ref);
		double r = v.length();
		// Orbits in spherical coordinates about the reference point, 0.01 radian per pixel,
		// keeping the distance.
		double az = Math.atan2(v.y, v.x) - dx * 0.01;
		double el = Math.asin(Math.max(-1, Math.min(1, v.z / r))) + dy * 0.01;
		// Elevation stops at ±1.55 radians, just short of straight up or down, so the view
		// direction never lines up with the fixed +z up vector.
		el = Math.max(-1.55, Math.min(1.55, el));
		Point3d loc = new Point3d(ref.x + r * Math.cos(el) * Math.cos(az), ref.y + r * Math.cos(el) * Math.sin(az), ref.z + r * Math.sin(el));
		cam.lookAt(loc, ref, new Vector3d(0, 0, 1));
	}

	/** Moves the camera so that the model point under (x0, y0) comes under (x1, y1). */
	private void pan(Camera cam, int x0, int y0, int x1, int y1) {
		// Uses the reference point's screen depth, so points at that depth follow the cursor
		// exactly.
		double depth = d_mainView.worldToScreen(cam.getReference()).z;
		Point3d a = d_mainView.screenToWorld(new Point3d(x0, y0, depth));
		Point3d b = d_mainView.screenToWorld(new Point3d(x1, y1, depth));
		Vector3d d = new Vector3d();
		// The camera and its reference both shift by the model distance from the new cursor point
		// back to the old one, which moves the scene with the cursor.
		d.sub(a, b);
		Point3d loc = cam.getLocation(), ref = cam.getReference();
		loc.add(d);
		ref.add(d);
		cam.lookAt(loc, ref, cam.getUp());
	}

	private static void zoom(Camera cam, double factor) {
		if (cam instanceof OrthoCamera) {
			// Orthographic cameras change zoom only and keep their location.
			cam.setZoom(cam.getZoom() * factor, new Point2d());
			return;
		}
		Vector3d v = new Vector3d();
		v.sub(cam.getLocation(), cam.getReference());
		v.scale(1 / factor);
		// A zoom that would bring the camera within 0.001 of its reference is ignored.
		if (v.length() < 1e-3)
			return;
		Point3d loc = cam.getReference();
		loc.add(v);
		cam.lookAt(loc, cam.getReference(), cam.getUp());
	}
}
