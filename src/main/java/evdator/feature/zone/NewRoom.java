/*
 * Rect and Poly each plug a builder, a panel and a mouse function into one shared Tool; init
 * creates all of them, so it must run before any getter. init wraps a RoomGeomBuilder carrying the
 * boolean op in the subclass's builder and registers a model observer that keeps the tool on the
 * active level. The mouse function turns snapped clicks into 2D points on the builder. The Tool
 * keeps the builder at the active level's working Z and default height, and it clears a half-drawn
 * shape when the tool is left or cancelled.
 */
package evdator.feature.zone;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.builders.PlanarGeomBuilder;
import evdator.builders.PolyBuilder;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.RoomGeomBuilder.BooleanOp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.PlanarGeomBuilderDisplay;
import evdator.mv.gui.NewPlanarGeomPanel;
import evdator.mv.gui.NewPolyPanel;
import evdator.mv.gui.NewRectPanel;
import evdator.mv.gui.RoomTypePanel;
import evdator.mv.snappers.GridSnapper;
import evdator.mv.tools.EvdatorTool;
import evdator.mv.tools.IConditionallyEnabledTool;

/**
 * Tool of the model view that draws a room on the active level (ADD), or cuts an area out of the
 * rooms (SUBTRACT), as a rectangle or a polygon: with clicks in the view, or with the panel's
 * coordinates and its Create / Close Polygon button. The shape goes to a {@link RoomGeomBuilder}.
 */
public abstract class NewRoom<B extends PlanarGeomBuilder> implements evdator.feature.comps.ITool<B> {
	/**
	 * ADD or SUBTRACT, fixed per instance; it picks the name, tooltip, extra panel and whether the
	 * tool is enabled.
	 */
	protected final BooleanOp d_op;
	/**
	 * Position in the toolbar's "create" group: Rect ADD 1, Poly ADD 2, Rect SUBTRACT 3, Poly
	 * SUBTRACT 4, all ahead of Extract Floor at 6.
	 */
	private final int d_seq;
	private ModelView d_mv;
	private B d_builder;
	private PlanarGeomBuilderDisplay d_display;
	private NewPlanarGeomPanel<B> d_panel;
	private Tool<B> d_tool;

	protected NewRoom(BooleanOp op, int seq) {
		d_op = op;
		d_seq = seq;
	}

	protected abstract B newBuilder(RoomGeomBuilder geomBuilder);

	protected abstract NewPlanarGeomPanel<B> newPanel(EvdatorData md, guiPanel... others);

	protected abstract AToolFunction<? extends CursorTool> newFunction();

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		// The same RoomGeomBuilder carries d_op, so the drawing code is shared between adding and
		// cutting.
		d_builder = newBuilder(new RoomGeomBuilder(d_op, null));
		d_display = new PlanarGeomBuilderDisplay(mv);
		// Only ADD passes a RoomTypePanel as an extra panel; SUBTRACT passes none.
		d_panel = d_op == BooleanOp.ADD ? newPanel(mv.getData(), new RoomTypePanel<B>()) : newPanel(mv.getData());
		d_tool = new Tool<>(mv, newFunction(), d_op);
		EvdatorData md = mv.getData();
		// followLevel runs when the active level changes, when the active level's working Z
		// changes, or when a model is loaded or reset. With no active level, the working-Z test is
		// skipped.
		md.getEvents().addObserver(events -> {
			Floor active = md.activeFloor();
			if (events.isChanged(md.floors, FloorComposite.ACTIVE_FLOOR) || active != null && events.isChanged(active, Floor.WORKING_Z)
				|| events.isChanged(md, EvdatorData.MODEL_LOADED) || events.isChanged(md, EvdatorData.MODEL_RESET))
				d_tool.followLevel();
		});
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public NewPlanarGeomPanel<B> getPanel() {
		return d_panel;
	}

	@Override
	public B getBuilder() {
		return d_builder;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public evdator.mv.displays.APropsDisplay<B> getDisplay() {
		// Handed out through a raw, unchecked cast, so the compiler does not check that the
		// display fits B.
		return (evdator.mv.displays.APropsDisplay) d_display;
	}

	@Override
	public EvdatorTool<B> getTool() {
		return d_tool;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		root.getNode("create").add(d_seq, d_tool);
	}

	/** Draws a rectangle: a click (or press) sets the first corner, the next click (or the release of a drag) the second. */
	public static class Rect extends NewRoom<RectBuilder> {
		public Rect(BooleanOp op) {
			// For example, new Rect(SUBTRACT) sits third in the create group.
			super(op, op == BooleanOp.ADD ? 1 : 3);
		}

		@Override
		public String getName() {
			return d_op == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Rectangle");
		}

		@Override
		public String getTooltip() {
			return d_op == BooleanOp.ADD ? Intl.intl("Draw a rectangular room on the active level")
				: Intl.intl("Cut a rectangular area out of the rooms");
		}

		@Override
		protected RectBuilder newBuilder(RoomGeomBuilder geomBuilder) {
			return new RectBuilder(geomBuilder);
		}

		@Override
		protected NewPlanarGeomPanel<RectBuilder> newPanel(EvdatorData md, guiPanel... others) {
			return new NewRectPanel(md, others);
		}

		@Override
		protected AToolFunction<? extends CursorTool> newFunction() {
			return new Func<RectBuilder>() {
				// Whether this press set the first corner, so that its release can tell a drag
				// from a plain click.
				private boolean d_firstPress;

				@Override
				public void mousePressed(Tool<RectBuilder> tool, MouseEvent e) {
					// Example: a press with no corner sets P1 and marks d_firstPress. If the
					// release comes without a drag beyond tolerance, nothing completes, and the
					// next click's release completes the shape because P1 is already set. A drag
					// beyond tolerance completes the shape on the same release.
					d_firstPress = e.getButton() == MouseEvent.BUTTON1 && tool.props().getP1() == null;
					if (d_firstPress)
						tool.props().setP1(point(tool), true);
				}

				@Override
				public void mouseMoved(Tool<RectBuilder> tool, MouseEvent e) {
					// P2 follows the cursor with false and is set with true only when the shape
					// completes.
					if (tool.props().getP1() != null)
						tool.props().setP2(point(tool), false);
				}

				@Override
				public void mouseDragged(Tool<RectBuilder> tool, MouseEvent e) {
					mouseMoved(tool, e);
				}

				@Override
				public void mouseReleased(Tool<RectBuilder> tool, MouseEvent e) {
					// A right release cancels at any stage.
					if (e.getButton() == MouseEvent.BUTTON3)
						tool.props().cancel();
					else if (e.getButton() == MouseEvent.BUTTON1 && tool.props().getP1() != null
						&& (!d_firstPress || tool.dragAboveTolerance(MouseEvent.BUTTON1))) {
						tool.props().setP2(point(tool), true);
						tool.props().complete(e.getComponent());
					}
				}
			};
		}
	}

	/** Draws a polygon: each click adds a point, a double click closes it, a right click drops it. */
	public static class Poly extends NewRoom<PolyBuilder> {
		public Poly(BooleanOp op) {
			// For example, new Poly(ADD) sits second in the create group.
			super(op, op == BooleanOp.ADD ? 2 : 4);
		}

		@Override
		public String getName() {
			return d_op == BooleanOp.ADD ? Intl.intl("New Polygon Room") : Intl.intl("Subtract Polygon");
		}

		@Override
		public String getTooltip() {
			return d_op == BooleanOp.ADD ? Intl.intl("Draw a polygonal room on the active level point by point")
				: Intl.intl("Cut a polygonal area out of the rooms");
		}

		@Override
		protected PolyBuilder newBuilder(RoomGeomBuilder geomBuilder) {
			return new PolyBuilder(geomBuilder);
		}

		@Override
		protected NewPlanarGeomPanel<PolyBuilder> newPanel(EvdatorData md, guiPanel... others) {
			return new NewPolyPanel(md, NewPlanarGeomPanel.PANEL_ZLOC | NewPolyPanel.PANEL_ADD_POINT, others);
		}

		@Override
		protected AToolFunction<? extends CursorTool> newFunction() {
			return new Func<PolyBuilder>() {
				@Override
				public void mouseReleased(Tool<PolyBuilder> tool, MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						tool.props().cancel();
						return;
					}
					if (e.getButton() != MouseEvent.BUTTON1)
						return;
					// Swing reports a double click as a release with count 1 and then one with
					// count 2, so the first click adds a point at that spot before the second
					// closes the polygon.
					if (e.getClickCount() >= 2)
						tool.props().closePoly(e.getComponent());
					else
						tool.props().addPoint(point(tool));
				}
			};
		}
	}

	/** Snaps the cursor on the builder's drawing plane. */
	private abstract static class Func<B extends PlanarGeomBuilder> extends AToolFunction<Tool<B>> {
		@Override
		public ISnapConstraint getSnapConstraint(Tool<B> tool) {
			// The snap plane sits at the builder's Z in Geometry length units, which followLevel
			// keeps at the active level's working Z.
			return new GridSnapper(tool.props().getZLoc().getValue(Geometry.LENGTH_UNIT), 0);
		}

		protected static Point2d point(CursorTool tool) {
			// Falls back to the reference snap when there is no final snap. Z is dropped, because
			// the plane's height comes from the builder.
			Point3d p = tool.getP1().getFinalSnapLocation();
			if (p == null)
				p = tool.getP1().referenceSnap;
			return new Point2d(p.x, p.y);
		}
	}

	/** The drawing plane and room height follow the active level; leaving drops a half-drawn shape. */
	private static class Tool<T extends PlanarGeomBuilder> extends EvdatorTool<T> implements IConditionallyEnabledTool {
		private final ModelView d_mv;
		private final BooleanOp d_op;

		Tool(ModelView mv, AToolFunction<? extends CursorTool> func, BooleanOp op) {
			super(mv, func);
			d_mv = mv;
			d_op = op;
		}

		@Override
		public void activate() {
			// Re-aims at the active level before the base activation, so the snap plane is current
			// when drawing starts.
			followLevel();
			super.activate();
		}

		/** Draws on the active level, with its room height. */
		void followLevel() {
			Floor floor = d_mv.getData().activeFloor();
			// With no active level, or no builder yet, the previous Z and height stay.
			if (floor != null && props() != null) {
				props().pause();
				props().setZLoc(floor.getWorkingZ());
				props().set(ISchematicRoom.HEIGHT, floor.getDefaultHeight());
				props().resume();
			}
		}

		@Override
		public void deactivate() {
			// deactivate and cancel both go through dropShape before the base call.
			dropShape();
			super.deactivate();
		}

		@Override
		public boolean cancel() {
			dropShape();
			return super.cancel();
		}

		private void dropShape() {
			// Only rectangle and polygon builders are cleared; any other builder is left as it is.
			if (props() instanceof RectBuilder rect)
				rect.cancel();
			else if (props() instanceof PolyBuilder poly)
				poly.cancel();
		}

		/** Cutting needs rooms to cut from. */
		@Override
		public boolean isEnabled(EvdatorData md) {
			// ADD is always enabled; SUBTRACT is enabled only when some level holds a
			// SchematicRoom.
			return d_op == BooleanOp.ADD || !md.floors.flatten(SchematicRoom.class).isEmpty();
		}
	}
}
