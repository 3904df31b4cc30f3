/*
 * Wires four parts to one model view in init: the manip, which holds the offset and previews it,
 * the panel that edits that offset, and the cursor tool, whose function turns mouse drags into
 * offsets. Typing in the panel and dragging in the view both end in Manip.setOffset, which updates
 * the preview. A mouse release or the panel then applies or cancels the move. The getters return
 * null until init has run.
 */
package evdator.mv.tools;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.SelectionObserver;
import evdator.actions.TransformAction;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.manip.ATransformManip;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.gui.ATransformPanel;
import evdator.mv.gui.LocationPanel;
import evdator.mv.snappers.GridSnapper;

/**
 * Tool of the model view that moves (or, in copy mode, copies) the selected objects: dragging in
 * the view moves them by the drag on the active level's plane; the panel takes a typed offset and
 * its Move button applies it. The move is previewed until it is applied ({@link TransformAction}).
 */
public class MoveTool implements ITool<MoveTool.Manip> {
	private ModelView d_mv;
	private Manip d_manip;
	private Panel d_panel;
	private Tool d_tool;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_manip = new Manip(mv);
		d_panel = new Panel(mv.getData());
		d_tool = new Tool(mv);
		// Selection changes are only passed on while the tool is active, so an inactive tool never
		// rebinds the manip.
		mv.getData().getEvents().addObserver(events -> {
			if (d_tool.isActive() && SelectionObserver.isSelectionEvent(events))
				d_manip.setSelection(TransformAction.getValidObjs(mv.getData()));
		});
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public Panel getPanel() {
		return d_panel;
	}

	@Override
	public Manip getBuilder() {
		return d_manip;
	}

	@Override
	public APropsDisplay<Manip> getDisplay() {
		return null;
	}

	@Override
	public Tool getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("Move");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Move or copy the selected objects");
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		root.add(5, d_tool);
	}

	/** The move: an offset, applied once per copy (copy n moves n offsets). */
	public static class Manip extends ATransformManip {
		public static final Object OFFSET_CHANGED = "MoveTool.OFFSET_CHANGED";
		private final Vector3d d_offset = new Vector3d();

		Manip(ModelView mv) {
			super(mv, mv.getDisplayManager(), new GlobalDisplayMgr(mv.getData(), mv));
		}

		public Vector3d getOffset() {
			// Returns a copy, so callers cannot change the offset without going through setOffset
			// and its preview.
			return new Vector3d(d_offset);
		}

		/** Sets the offset (model length units) and previews it. */
		public void setOffset(Vector3d offset) {
			// Copies the values in rather than keeping the caller's vector, which the drag code
			// builds anew each time.
			d_offset.set(offset);
			// The transform for index ix is the offset scaled by ix + 1. With offset (2,0,0), ix 0
			// moves by (2,0,0) and ix 2 by (6,0,0).
			modify(ix -> {
				Vector3d v = new Vector3d(d_offset);
				v.scale(ix + 1);
				return TransformUtil.translate(v);
			});
			firePropChanged(OFFSET_CHANGED);
		}

		@Override
		protected void reset() {
			// Only zeroes the stored offset; the event lets the panel fields show 0 again.
			d_offset.set(0, 0, 0);
			firePropChanged(OFFSET_CHANGED);
		}

		@Override
		protected String getActionName() {
			return Intl.intl("Move");
		}
	}

	/** Copy mode, the offset and the Move / Cancel buttons. */
	public static class Panel extends ATransformPanel<Manip> {
		private static final long serialVersionUID = 1L;

		Panel(EvdatorData md) {
			super(md, 100);
			addSeparator();
			// Refreshes on OFFSET_CHANGED, which both setOffset and reset fire, so the fields
			// follow drags as well as typing.
			addSection(new LocationPanel<Manip>(6, Manip.OFFSET_CHANGED) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void updateFromProps(Manip props) {
					setValue(new UnitPoint3D(props.getOffset(), Geometry.LENGTH_UNIT));
				}

				@Override
				protected void updateToProps(Manip props) {
					// Empty fields count as 0 here, so clearing a field resets that axis of the
					// offset.
					props.setOffset(new Vector3d(getValue().getPoint3dValue(Geometry.LENGTH_UNIT)));
				}
			});
			addCompletionPanel();
		}

		@Override
		protected String getXformName() {
			return Intl.intl("Move");
		}
	}

	/** Takes the selection while active; a drag moves by the dragged distance and applies the move on release. */
	public static class Tool extends EvdatorTool<Manip> {
		Tool(ModelView mv) {
			super(mv, new Func(mv));
		}

		@Override
		public void activate() {
			// The manip is activated before super.activate repaints, so the first repaint already
			// shows its state.
			props().activate();
			super.activate();
		}

		@Override
		public void deactivate() {
			// Drops any preview that was never applied before the manip is deactivated.
			props().cancel();
			props().deactivate();
			super.deactivate();
		}

		@Override
		public boolean cancel() {
			props().cancel();
			return super.cancel();
		}
	}

	private static class Func extends AToolFunction<Tool> {
		private final ModelView d_mv;
		private Point3d d_start;

		Func(ModelView mv) {
			d_mv = mv;
		}

		@Override
		public ISnapConstraint getSnapConstraint(Tool tool) {
			Floor floor = d_mv.getData().activeFloor();
			// Snaps onto the active level's working height, or 0 with no level. A spacing of 0
			// skips grid rounding, so drags move smoothly.
			return new GridSnapper(floor != null ? floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : 0, 0);
		}

		private static Point3d point(Tool tool) {
			Point3d p = tool.getP1().getFinalSnapLocation();
			// Falls back to the reference snap when there is no final snap. The point is copied,
			// so d_start does not follow later changes of the tool's point.
			return new Point3d(p != null ? p : tool.getP1().referenceSnap);
		}

		@Override
		public void mousePressed(Tool tool, MouseEvent e) {
			// Only a left press starts a drag; any other button clears d_start, so the drag is
			// ignored.
			d_start = e.getButton() == MouseEvent.BUTTON1 ? point(tool) : null;
		}

		@Override
		public void mouseDragged(Tool tool, MouseEvent e) {
			if (d_start == null || !tool.dragAboveTolerance(MouseEvent.BUTTON1))
				return;
			Vector3d offset = new Vector3d();
			// The offset is the current point minus the start. From (1,1,0) to (4,3,0) it is
			// (3,2,0).
			offset.sub(point(tool), d_start);
			tool.props().setOffset(offset);
		}

		@Override
		public void mouseReleased(Tool tool, MouseEvent e) {
			// A right release cancels the preview. Otherwise the move is applied only after a left
			// press and with a valid transform.
			if (e.getButton() == MouseEvent.BUTTON3)
				tool.props().cancel();
			else if (d_start != null && tool.props().isTransformValid())
				tool.props().transform(e.getComponent(), () -> {});
			// Cleared so that the next drag needs a new press.
			d_start = null;
		}
	}
}
