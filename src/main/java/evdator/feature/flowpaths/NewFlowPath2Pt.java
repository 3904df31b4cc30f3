/*
 * Provides an interactive tool that creates a flow path between two points the user picks on room
 * walls in the model view. init wires one ModelView into a display, a Tool, a two-point
 * FlowPathBuilder and a settings panel, so it must run before any getter is used. The Tool relays
 * builder property changes to its Func and, when the builder reports completion, cancellation or
 * reset, schedules finish or reset on the Swing event thread. Func feeds mouse events into a
 * MouseHistory, whose pointAdded callback converts each point into a ConnectionPoint and writes it
 * to the builder's LOC1 and LOC2. The builder creates the path once the second point is committed.
 */
package evdator.feature.flowpaths;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.mv.tools.EvdatorTool;

/**
 Tool that creates a flow path between two points picked on room walls with
 the mouse.
 */
public class NewFlowPath2Pt implements ITool<FlowPathBuilder>, IHotkey<ToolName> {

    /**
     * Loaded once when the class initializes, as a 16-pixel SVG, and shared by every instance.
     */
    public static final ImageIcon icon_route_2pt =
            guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-2pt.svg"), 16);

    /**
     * Registered under NEW_FLOW_PATH_MULTI, the same tool name that getName returns.
     */
    private final Shortcut<ToolName> d_shortcut =
            new Shortcut<>(new ShortcutInfo("newFlowPathMulti", ShortcutInfo.Category.TOOL),
                           ToolName.NEW_FLOW_PATH_MULTI);

    private FlowPathBuilder d_builder;
    private FlowPathBuilder.Display d_display;
    private ModelView d_mv;
    private Tool d_tool;
    private NewFlowPathPanel d_panel;

    /**
     * The builder's view supplier reads d_tool each time it is called, so it reflects the tool's
     * current view rather than a copy taken here.
     */
    @Override
    public void init(ModelView mv) {
        d_mv = mv;
        d_display = new FlowPathBuilder.Display(mv);
        d_tool = new Tool(mv);
        d_builder = FlowPathBuilder.twoPt(() -> d_tool.getView());
        d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.TWO_POINT);
    }

    @Override
    public ModelScene getScene() {
        return d_mv.getToolScene();
    }

    @Override
    public APropEditPanel<FlowPathBuilder> getPanel() {
        return d_panel;
    }

    @Override
    public FlowPathBuilder getBuilder() {
        return d_builder;
    }

    @Override
    public FlowPathBuilder.Display getDisplay() {
        return d_display;
    }

    @Override
    public EvdatorTool<FlowPathBuilder> getTool() {
        return d_tool;
    }

    @Override
    public String getName() {
        return ToolName.NEW_FLOW_PATH_MULTI.get();
    }

    @Override
    public String getTooltip() {
        return Intl.intl("Create a flow path between two walls");
    }

    @Override
    public Icon getIcon() {
        return icon_route_2pt;
    }

    /**
     * Puts the tool at position 21 in the toolbar's "create" group.
     */
    @Override
    public void addToolbarItem(final GroupedSequence root) {
        root.getNode("create").add(21, d_tool);
    }

    public static class Tool extends EvdatorTool<FlowPathBuilder> implements IConditionallyEnabledTool {

        public final ModelView mv;

        private final Func d_func;

        /**
         * Func is built before the super call so that the same instance can both go to the base
         * class and be kept in d_func for later resets and property updates.
         */
        public Tool(final ModelView mv) {
            final Func func = new Func();
            super(mv, func);
            this.d_func = func;
            this.clearSnapInfo();
            this.mv = mv;
        }

        /**
         * Hands the new builder to Func. Until this runs, Func's d_props is null and pointAdded
         * ignores every mouse point.
         */
        @Override
        protected void propsChanged(final FlowPathBuilder newProps) {
            super.propsChanged(newProps);
            this.d_func.setProps(newProps);
        }

        /**
         * finish and reset are deferred with invokeLater so they run on a later event-thread turn,
         * not inside the builder's current change notification. Completion or cancellation takes
         * precedence over a reset flagged in the same change.
         */
        @Override
        protected void propsChanged(final FlowPathBuilder props, final Object arg) {
            super.propsChanged(props, arg);

            if (props.aPropChanged(FlowPathBuilder.COMPLETED, FlowPathBuilder.CANCELLED)) {
                SwingUtilities.invokeLater(this::finish);
            } else if (props.aPropChanged(FlowPathBuilder.RESET)) {
                SwingUtilities.invokeLater(this::reset);
            }
        }

        public ModelScene getScene() {
            return this.mv.getToolScene();
        }

        /**
         * Resets the builder before the base deactivation, so no half-picked path survives
         * switching tools.
         */
        @Override
        public void deactivate() {
            this.props().reset(true);
            super.deactivate();
        }

        /**
         * Clears the mouse history through reset before the base class finishes, so the next path
         * starts with no committed points.
         */
        @Override
        public void finish() {
            this.reset();
            super.finish();
        }

        @Override
        public void reset() {
            this.d_func.reset();
            super.reset();
        }

        /**
         * Func.cancel empties the mouse history first. The result comes from the base class
         * cancel.
         */
        @Override
        public boolean cancel() {
            this.d_func.cancel(this);
            return super.cancel();
        }

        /**
         Enabled only when the model has rooms and flow elements.
         */
        @Override
        public boolean isEnabled(final EvdatorData vd) {
            return !vd.floors.flatten(SchematicRoom.class).isEmpty() &&
                   !vd.getComponentData(FlowElementData.GUID).flatten(FlowElement.class).isEmpty();
        }

    }

    /**
     * Adapts mouse events for the tool. Presses, drags and moves go into a MouseHistory, which
     * calls back pointAdded for each recorded point.
     */
    public static class Func extends AToolFunction<Tool> implements MouseHistory.IListener {

        /**
         * Holds the picked points. Committed points are clicks, and uncommitted points track
         * hovering or dragging.
         */
        private final MouseHistory d_history = new MouseHistory();
        private FlowPathBuilder d_props;

        private Func() {
            super();
            this.d_history.addListener(this);
        }

        private void setProps(final FlowPathBuilder props) {
            this.d_props = props;
        }

        /**
         * committedSize includes the current point when it is committed. Size 0 previews LOC1
         * while hovering. At size 1, a committed point is the first click: LOC1 is set and LOC2
         * cleared, unless the point cannot take a second point, in which case both are set to it
         * and the path is created at once. At size 1, an uncommitted point makes LOC2 follow the
         * mouse. At size 2, only a committed click acts. For example, click wall A, move, then
         * click wall B gives LOC1=A and LOC2=B, then create or cancel depending on isValid. Sizes
         * above 2 change nothing.
         */
        @Override
        public void pointAdded(final MouseHistory history, final MouseHistory.Point p) {
            if (this.d_props == null) return;
            var connection = Func.toConnInfo(p);

            // resume must always happen, otherwise the flow path props stay paused
            this.d_props.pause();
            try {
                switch (history.committedSize()) {
                    case 0 -> {
                        this.d_props.set(FlowPathBuilder.TwoPt.LOC1, connection);
                    }
                    case 1 -> {
                        if (p.committed) {
                            if (connection.canConnectToSecondPoint()) {
                                this.d_props.set(FlowPathBuilder.TwoPt.LOC1, connection);
                                this.d_props.set(FlowPathBuilder.TwoPt.LOC2, null);
                            } else {
                                this.d_props.set(FlowPathBuilder.TwoPt.LOC1, connection);
                                this.d_props.set(FlowPathBuilder.TwoPt.LOC2, connection);
                                this.d_props.create(true);
                            }
                        } else {
                            // set first point only if we don't have one
                            if (this.d_props.get(FlowPathBuilder.TwoPt.LOC1) == null) {
                                this.d_props.set(FlowPathBuilder.TwoPt.LOC1, connection);
                            }
                            // the second point follows the mouse
                            this.d_props.set(FlowPathBuilder.TwoPt.LOC2, connection);
                        }
                    }
                    case 2 -> {
                        if (!p.committed) return;   // can't create on drag!

                        if (!connection.canConnectToSecondPoint()) {
                            // set only to this point and create immediately
                            this.d_props.set(FlowPathBuilder.TwoPt.LOC1, connection);
                            this.d_props.set(FlowPathBuilder.TwoPt.LOC2, connection);
                            this.d_props.create(true);
                        } else {
                            // first committed point is the start, this one the end
                            final var locs = new ArrayList<>(history.getCommittedHistory());
                            this.d_props.set(FlowPathBuilder.TwoPt.LOC1, Func.toConnInfo(locs.getFirst()));
                            this.d_props.set(FlowPathBuilder.TwoPt.LOC2, connection);
                            if (this.d_props.isValid()) {
                                this.d_props.create(true);
                            } else {
                                this.d_props.cancel();
                            }
                        }
                    }
                }
            } finally {
                this.d_props.resume();
            }
        }

        @Override
        public void mouseLost(MouseHistory history) {
        }

        /**
         * A point with no final snap becomes a free ConnectionPoint holding only its position.
         * Otherwise, any wall location shared among the snaps is attached.
         */
        private static FlowPathBuilder.ConnectionPoint toConnInfo(final MouseHistory.Point point) {
            final var snap = point.snap.getFinalSnap();
            if (snap == null) return new FlowPathBuilder.ConnectionPoint(point.p);

            final FlowPath.Connection sharedLoc = Func.getSharedConn(point);
            return Func.toConnInfo(snap, sharedLoc);
        }

        /**
         * Hits on anything other than a schematic room give a bare position. For rooms, the wall
         * component is taken from the intersected elements, and its normal is preferred over the
         * face normal.
         */
        private static FlowPathBuilder.ConnectionPoint toConnInfo(
                final IsectInfo isect,
                final FlowPath.Connection sharedLoc
        ) {
            if (!(isect.obj instanceof ISchematicRoom)) {
                return new FlowPathBuilder.ConnectionPoint(isect.isectPoint);
            }

            // Holds because the snap filter in getSnapInfo accepts only faces that provide a
            // normal.
            assert isect.getFaceNormal != null;
            final var wall = (ISchematicRoom.IWallComponent) RoomUtil.getWall(isect.elements).orElse(null);
            final var conn = new FlowPathBuilder.ConnectionPoint(
                    (ISchematicRoom) isect.obj, wall,
                    wall != null ? wall.getNormal() : (Vector3d) isect.getFaceNormal.get(),
                    isect.isectPoint, sharedLoc);
            return conn;
        }

        /**
         * Maps all snaps to room locations and searches the rest for a wall location shared with
         * the first one. The Connection takes the first location's position with the shared normal
         * and room. The component becomes null if it is not a wall. Returns null when there are no
         * locations or nothing is shared.
         */
        private static FlowPath.Connection getSharedConn(final MouseHistory.Point point) {
            final var locs = RoomSnapConstraint.mapSnapsToLocs(point.snap.snaps);
            var locsIt = locs.iterator();
            if (!locsIt.hasNext()) return null;

            var firstLoc = locsIt.next();
            var sharedLoc = FlowPathUtil.findSharedWallLocation(firstLoc, locsIt);
            return sharedLoc != null
                    ? new FlowPath.Connection(
                    firstLoc.loc, sharedLoc.normal, sharedLoc.room,
                    theUtil.cast(sharedLoc.component, ISchematicRoom.IWallComponent.class).orElse(null))
                    : null;
        }

        /**
         * Two-pass filtered snapping limited to faces of schematic rooms. The anonymous filter
         * additionally rejects faces without a normal.
         */
        @Override
        public Pair<SnapMode, IIsectFilter> getSnapInfo(final Tool tool) {
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(ISchematicRoom.class, GeomType.FACE) {
                @Override
                public boolean acceptIntersection(final IsectInfo info) {
                    // only faces that provide a normal are accepted
                    return info.getFaceNormal != null;
                }
            });
        }
        
        /**
         * Snapping is constrained to rooms whose type has walls, using the application's data and
         * the tool's default constraint.
         */
        @Override
        public ISnapConstraint getSnapConstraint(final Tool tool) {
            return new RoomSnapConstraint(
                    EvdatorApp.getAppData(), tool.getDefaultConstraint(), (room, component) -> room.getType().hasWalls);
        }

        @Override
        public Cursor getCursor(final Tool tool) {
            return null;
        }

        /**
         * Clearing the history before the base cancel keeps earlier committed points from counting
         * toward the next path.
         */
        @Override
        public boolean cancel(final Tool tool) {
            this.reset();
            return super.cancel(tool);
        }

        private void reset() {
            this.d_history.reset();
        }

        /**
         * Forwards the exit to the history after the base class handles it.
         */
        @Override
        public void mouseExited(final Tool tool, final MouseEvent e) {
            super.mouseExited(tool, e);
            this.d_history.mouseExited(e);
        }

        /**
         * Press, drag and move all pass the tool's getP1 result to the history, which decides when
         * a point is committed and reports it through pointAdded.
         */
        @Override
        public void mousePressed(final Tool tool, final MouseEvent e) {
            this.d_history.mousePressed(tool, e, tool.getP1());
        }

        /**
         * A right-button release cancels the whole tool. Returning early keeps that click out of
         * the history, so it never becomes a point.
         */
        @Override
        public void mouseReleased(final Tool tool, final MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                tool.cancel();
                return;
            }
            this.d_history.mouseReleased(tool, e, tool.getP1());
        }

        @Override
        public void mouseDragged(final Tool tool, final MouseEvent e) {
            this.d_history.mouseDragged(tool, e, tool.getP1());
        }

        @Override
        public void mouseMoved(final Tool tool, final MouseEvent e) {
            this.d_history.mouseMoved(tool, e, tool.getP1());
        }

    }

    @Override
    public Shortcut<ToolName> getKeyboardShortcut() {
        return this.d_shortcut;
    }

    /**
     * Returns false, so the tool is always reported as not headless.
     */
    @Override
    public boolean isHeadless() {
        return false;
    }

}
