/*
 * Collects the endpoints of a flow path being drawn and turns them into a new FlowPath added to
 * the model's flow path root. The builder owns one FlowPath, d_comp, and sends every property that
 * FlowPath recognizes to it; the mode, the view supplier and the two picked points stay in the
 * builder's own property set. In one-point mode, callers set start and end locations directly. In
 * two-point mode, callers set LOC1 and LOC2, and create2Pt turns them into wall connections by
 * slicing room walls with vertical or view-aligned quads and ranking the resulting segments.
 * create checks validity, builds the path, can reset, and fires COMPLETED; the nested Display
 * draws a preview circle or a line between the picked points.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.RoomUtil;
import evdator.feature.flowpaths.FlowPath.Connection;
import evdator.feature.props.DisplayProps;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

public class FlowPathBuilder extends MerlinProps implements IEventObserver {
    /**
     * Builders made by onePt and twoPt always set this explicitly, so the ONE_POINT default only
     * applies to a raw property lookup.
     */
    public static final TypedProp<Mode> MODE = TypedProps.newProp("FlowPathBuilder.MODE", Mode.class, Mode.ONE_POINT);
    public static final Object COMPLETED = new Object(); //when a FlowPath component is finished being built
    public static final Object CANCELLED = new Object(); //when the create operation is canceled
    public static final Object RESET = new Object(); //when the builder is reset
    /**
     * The path under construction, built with an empty name and the default flow element.
     * createFromComp clones it, so this instance stays with the builder and is reused for every
     * later path.
     */
    private final FlowPath d_comp = new FlowPath("", getDefaultElement());
    /**
     * Static, so every builder shares one lazily built unit circle geometry; getUnitCircle fills
     * it on first use.
     */
    private static final CachedValue<IGeom> d_unitCircle = new CachedValue<>();
    //-----------------------------------------------------------------------------------------------------------------
    private FlowPathBuilder(Mode mode) {
        set(MODE, mode);
        // Registration happens at construction, so update can swap out a flow element as soon as
        // it is deleted.
        EvdatorApp.getAppData().getEvents().addObserver(this);
    }
    public static FlowPathBuilder onePt() { return new FlowPathBuilder(Mode.ONE_POINT); }
    /**
     * The view supplier is only read by getViewAlignedSlicingQuad on the two-point path; onePt
     * builders keep the default supplier, which yields null.
     */
    public static FlowPathBuilder twoPt(Supplier<View> getView) {
        FlowPathBuilder builder = new FlowPathBuilder(Mode.TWO_POINT);
        builder.set(TwoPt.GET_VIEW, getView);
        return builder;
    }
    /**
     * Falls back to a fresh FlowElement with an empty name when the flow element component data is
     * absent from the app data.
     */
    private FlowElement getDefaultElement() {
        EvdatorData vd = EvdatorApp.getAppData();
        FlowElementRoot flowElementRoot = vd.getComponentData(FlowElementData.GUID);
        return flowElementRoot != null ? flowElementRoot.getDefault() : new FlowElement("");
    }
    @Override public void update(Events events) {
        //If the flow element we're using is deleted, replace it with the default and stop using it
        IEventRecord<FlowElement> rec = events.getEvents(FlowElement.class);
        // Writes to d_comp directly instead of through this.set, so no property change is fired
        // from the builder for this swap.
        if (rec.getRemovedObjs().contains(d_comp.get(FlowPath.FLOW_ELEMENT))) { d_comp.set(FlowPath.FLOW_ELEMENT, getDefaultElement()); }
    }
    public FlowPath comp() { return d_comp; }
    /**
     * Non-TypedProp properties are silently ignored. Properties known to FlowPath are stored on
     * d_comp under the lock and announced with firePropChanged. All others go to the superclass.
     * When lock() returns false, the value is dropped without notice.
     */
    @Override public <T> void set(IPropertySet.Prop<T> prop, T val) {
        if (!(prop instanceof TypedProp<T> tprop)) { return; }
        if (!FlowPath.has(tprop)) { super.set(prop, val); return; }
        if (!lock()) { return; }
        try {
            d_comp.set(tprop, val);
            firePropChanged(prop);
        } finally { release(); }
    }
    @Override public <T> T get(IPropertySet.Prop<T> prop) {
        // Mirrors set: non-TypedProp lookups return null, and FlowPath properties are read from
        // d_comp rather than the builder's own store.
        if (!(prop instanceof TypedProp<T> tprop)) { return null; }
        return FlowPath.has(tprop) ? d_comp.get(tprop) : super.get(prop);
    }
    //-----------------------------------------------------------------------------------------------------------------
    private static IGeom getUnitCircle() {
        // Builds 13 vertices: the center at index 0 and 12 rim points at 30-degree steps on a
        // radius-1 circle in the z=0 plane. Triangles fan out from the center; for example, i=0
        // gives (0,1,2), and the loop stops at (0,11,12).
        return d_unitCircle.get(() -> {
            int wedges = 12;
            List<Point3d> verts = new ArrayList<>();
            verts.add(new Point3d(0, 0, 0)); //center point (same z)
            for (int i = 0; i < wedges; ++i) {
                double theta = ((double) i / (double) wedges) * Math.PI * 2;
                Point3d pt = new Point3d(Math.cos(theta), Math.sin(theta), 0);
                verts.add(pt);
            }

            int ic = 0;
            int i0 = 1;
            List<Integer> triFaceIndices = new ArrayList<>();
            List<Integer> edgeSegIndices = new ArrayList<>();
            for (int i = 0; i < wedges - 1; ++i) {
                triFaceIndices.addAll(Arrays.asList(ic,                  i0 + i, i0 + i + 1));
                edgeSegIndices.addAll(Arrays.asList(         i0 + i, i0 + i + 1));
            }
            // Closes the fan with (0, 12, 1), since the loop above only runs to wedges - 1. That
            // gives 12 triangles and 12 rim segments in total.
            triFaceIndices.addAll(Arrays.asList(ic, verts.size() - 1,      1));
            edgeSegIndices.addAll(Arrays.asList(    verts.size() - 1,      1));
            Mesh circle = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(triFaceIndices), (byte) 2, 0);
            Mesh creases = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(edgeSegIndices), (byte) 1, 0);

            // The filled fan and the outline segments share the same vertex array and are returned
            // together as one group.
            return new GeomGroup(Arrays.asList(circle, creases));
        });
    }
    private static DisplayGeom displayAsCircle(Point3d loc, Vector3d normal, UnitDouble fpSize, Color color) {
        // The unit circle has radius 1, so the drawn radius is 0.4 times the flow path size; a 1 m
        // path size gives a 0.4 m circle.
        double size = fpSize.get(Geometry.LENGTH_UNIT) * 0.4;
        ITransform xform = TransformUtil.translate(loc);
        // Combines placement at loc, orientation to the plane through the origin with the given
        // normal, and uniform scaling, so the flat unit circle ends up facing along normal at the
        // picked point.
        xform = xform.concatenate(new MatrixXform(Util.getLocalToWorldXform(new Plane3d(normal, GeomConstants.PNT3D_ORIGIN))));
        xform = xform.concatenate(TransformUtil.scale(size, size, size));
        IGeom toolGeom = getUnitCircle().transform(xform.getInfo(), 0);
        PropsBuilder pb = new PropsBuilder();
        // Prop counts are taken from the transformed geometry so that the face and edge property
        // runs match its primitive counts; edges use a darker shade of the same color.
        int faces = toolGeom.getNumPrims(1);
        int edges = toolGeom.getNumPrims(2);
        pb.add(new IPrimProps.Face(color, null, 0), faces);
        pb.add(new IPrimProps.Edge(color.darker(), 1.0, IPrimProps.DEF_STIPPLE, 0), edges);
        return new DisplayGeom(GeomNodeUtil.newNode(toolGeom), pb.finalizeProps());
    }
    /**
     * Puts start and end at the same point, giving a single-point path in the given room and wall.
     */
    public void setLocation(ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) {
        setStartLocation(comp, normal, location, wall);
        setEndLocation(comp, normal, location, wall);
    }
    public boolean is2Pt() { return get(MODE) == Mode.TWO_POINT; }
    /**
     * Two-point mode needs both picks and at least one of them inside a room. When both picks can
     * connect to a second point, the pair is valid. Otherwise it is valid only when the two picks
     * are equal, as when one shared or non-walled point was picked. One-point mode only needs
     * start and end rooms and locations to be set.
     */
    public boolean isValid() {
        if (is2Pt()) {
            ConnectionPoint loc1 = get(TwoPt.LOC1);
            ConnectionPoint loc2 = get(TwoPt.LOC2);
            if (loc1 == null || loc2 == null || (loc1.room == null && loc2.room == null)) { return false; }
            if (loc1.canConnectToSecondPoint() && loc2.canConnectToSecondPoint()) { return true; }
            return loc1.equals(loc2);
        } else {
            Point3d startLocation = get(FlowPath.START_LOCATION);
            Point3d endLocation = get(FlowPath.END_LOCATION);
            ISchematicRoom startComp = get(FlowPath.START_COMP);
            ISchematicRoom endComp = get(FlowPath.END_COMP);
            return startComp != null && endComp != null && startLocation != null && endLocation != null;
        }
    }
    /**
     * Only applies when the start lies in a room but not on a wall; otherwise it returns null.
     */
    public FlowPath.Connection findVerticalConnection() {
        FlowPath.Connection start = d_comp.getConnection(FlowPath.ConnectionProps.START);
        if (start.comp() == null || start.wall() != null) { return null; }
        EvdatorData vd = start.comp().getDomain()   ;
        if (vd == null) { return null; }
        // When no room is found below, the start connection itself is returned unchanged and
        // serves as the ambient end.
        Supplier<FlowPath.Connection> getAmbientConn = () -> start;
        Function<GeomUtil.FindResult, FlowPath.Connection> toVerticalConnection = result -> {
            if (result == null) { return null; }
            // A vertical connection has no wall: it sits on the found room's face, using that
            // face's normal.
            return new FlowPath.Connection(result.p, result.faceNormal, result.room, null);
        };

        // Walled rooms limit the downward search to VERTICAL_SEARCH_DIST (1 m by default). Rooms
        // without walls search without limit.
        double searchDist = start.comp().getType().hasWalls ? get(OnePt.VERTICAL_SEARCH_DIST).get(Geometry.LENGTH_UNIT) : Double.MAX_VALUE;
        GeomUtil.FindResult zoneBeneath = FlowPathUtil.findRoomBelow(vd, start.comp(), start.p(), Predicates.alwaysTrue(), searchDist);
        return zoneBeneath != null ? toVerticalConnection.apply(zoneBeneath) : getAmbientConn.get();
    }
    //-----------------------------------------------------------------------------------------------------------------
    public void reset(boolean fullReset) {
        // Clears only the location-related properties. MODE, DIRECTION, size, color and the flow
        // element are kept for the next path. RESET is fired after the values have been cleared.
        pause();
        resetProp(FlowPath.START_COMP);
        resetProp(FlowPath.END_COMP);
        resetProp(FlowPath.START_LOCATION);
        resetProp(FlowPath.END_LOCATION);
        resetProp(FlowPath.START_NORMAL);
        resetProp(FlowPath.END_NORMAL);
        resetProp(TwoPt.LOC1);
        resetProp(TwoPt.LOC2);
        firePropChanged(RESET);
        resume();
    }
    private <T> void resetProp(TypedProp<T> prop) {
        set(prop, prop.defVal);
    }
    public void cancel() {
        // reset fires RESET before CANCELLED is fired here, so observers of a cancel see both
        // markers in that order.
        pause();
        try {
            reset(true);
            firePropChanged(CANCELLED);
        } finally {
            resume();
        }
    }
    //-----------------------------------------------------------------------------------------------------------------
    public void setLocation(ISchematicRoom startComp, ISchematicRoom endComp, ISchematicRoom.IWallComponent startWall, ISchematicRoom.IWallComponent endWall, Vector3d startNormal, Vector3d endNormal, Point3d startLocation, Point3d endLocation) {
        setStartLocation(startComp, startNormal, startLocation, startWall);
        setEndLocation(endComp, endNormal, endLocation, endWall);
        // Compared by identity: when the rooms differ, DIRECTION is forced to true. When they are
        // the same room, DIRECTION keeps its current value.
        if (endComp != startComp) { set(FlowPath.DIRECTION, true); }
    }
    public void setLocation(FlowPath.ConnectionProps conn, ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) {
        // Each set goes through this.set, which routes these FlowPath properties to d_comp and
        // fires a change for each one, all between pause and resume.
        pause();
        set(conn.comp, comp);
        set(conn.normal, normal);
        set(conn.location, location);
        set(conn.wall, wall);
        resume();
    }
    public void setStartLocation(ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) { setLocation(FlowPath.ConnectionProps.START, comp, normal, location, wall); }
    public void setEndLocation(ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) { setLocation(FlowPath.ConnectionProps.END, comp, normal, location, wall); }
    //-----------------------------------------------------------------------------------------------------------------
    public boolean create(boolean reset) {
        // When reset is true, the builder is reset even if creation failed. COMPLETED is fired
        // only on success, and it comes after any reset, so listeners see cleared locations by
        // then.
        pause();
        try {
            boolean created = isValid() ?
                    is2Pt() ? create2Pt() : create1Pt()
                    :
                    false;
            if (reset) { reset(true); }
            if (!created) { return false; }
            firePropChanged(COMPLETED);
            return true;
        } finally {
            resume();
        }
    }
    private boolean createFromComp() {
        // Cloning snapshots the builder's path, so later edits to the builder do not reach the
        // path queued for adding. The start and end rooms are copied onto the clone explicitly
        // before its connection type is computed.
        FlowPath path = comp().clone();
        path.set(FlowPath.START_COMP, comp().get(FlowPath.START_COMP));
        path.set(FlowPath.END_COMP, comp().get(FlowPath.END_COMP));
        path.updateInitialConnectionType(true);
        AMerlinOp op = new AMerlinOp() {
            @Override public void run(EvdatorApp app, EvdatorData md) {
                FlowPathRoot dataRoot = md.getComponentData(FlowPathsFeature.GUID);
                // With no flow path root nothing is added, yet createFromComp has already returned
                // true to its caller.
                if (dataRoot == null) { return; }
                try (EvdatorData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Create Flow Path"));
                    // An empty name gets the root's next generated name. Otherwise the given name
                    // is run through the name generator to produce a valid one.
                    String nextName = path.getName().equals("") ? dataRoot.nextName() : dataRoot.getNameGenerator().generateValidName(path.getName());
                    path.setName(nextName);
                    // Appends the new path after the root's existing children, inside a single
                    // undo step.
                    AddObject.add(md, dataRoot, dataRoot.getChildren().size(), path);
                    Undo.end(md);
                }
            }
        };
        UIHook.run(null, "FlowPathBuilder.create", op, 4);
        // Always true once the operation is handed to UIHook; whether the path is actually added
        // is decided later, inside the operation.
        return true;
    }
    private boolean create1Pt() {
        return createFromComp();
    }
    /**
     * LOC2 that is ambient or connectable goes through full pair resolution. Otherwise LOC2 is
     * either shared or in a non-walled room, and the path is built from that one pick alone.
     */
    private boolean create2Pt() {
        ConnectionPoint last = get(TwoPt.LOC2);
        if (last.room == null || last.canConnectToSecondPoint()) {
            Pair<Connection, Connection> connInfo = findConnectionInfo();
            if (connInfo == null) { return false; }
            EvdatorData vd = connInfo.v1.comp().getDomain();
            assert vd != null;
            Pair<Connection, Connection> conn = new Pair<>(connInfo.v1, connInfo.v2);
            // Only when the two ends differ by more than 1e-6: the code first looks for a shared
            // wall location from v1's room, which replaces v2; failing that, it looks from v2's
            // room, which replaces v1.
            if (!conn.v1.p().epsilonEquals(conn.v2.p(), 1e-6)) {
                //Try to include the wallpoint as much as possible

                {   Connection sharedLoc1 = FlowPathUtil.findSharedWallLocation(vd, conn.v1.comp(), conn.v1.p());
                    if (sharedLoc1 != null) {
                        conn = new Pair<>(conn.v1, sharedLoc1);
                    } else {
                        Connection sharedLoc2 = FlowPathUtil.findSharedWallLocation(vd, conn.v2.comp(), conn.v2.p());
                        if (sharedLoc2 != null) { conn = new Pair<>(sharedLoc2, conn.v2); }
                    }

                }
            }
            {   //Last check for closest points
                // A null result from validation aborts creation, so create returns false and fires
                // no COMPLETED.
                Pair<Connection, Connection> validated = FlowPathUtil.validateConnection(vd, conn.v1, conn.v2, true);
                if (validated == null) { return false; }
                conn = validated;
            }

            Connection conn1 = conn.v1;
            Connection conn2 = conn.v2;
            pause();
            try {
                // Writes the resolved pair into start and end; DIRECTION is set to true whenever
                // the two rooms differ.
                setLocation(conn1.comp(), conn2.comp(),
                        conn1.wall(), conn2.wall(),
                        conn1.normal(), conn2.normal(),
                        conn1.p(), conn2.p());
                return createFromComp();
            } finally {
                resume();
            }
        } else {
            pause();
            try {
                // A shared pick spans two rooms: the start is the pick itself and the end is its
                // matching connection on the other side of the shared wall.
                Connection sharedLoc = last.shared();
                if (sharedLoc != null) {
                    setStartLocation(last.room, last.normal, last.loc, last.wall);
                    setEndLocation(sharedLoc.comp(), sharedLoc.normal(), sharedLoc.p(), sharedLoc.wall());
                    return createFromComp();
                } else {
                    setLocation(last.room, last.normal, last.loc, last.wall);
                    return createFromComp();
                }
            } finally {
                resume();
            }
        }
    }
    /**
     * Returns the start and end connections for a two-point pick, or null when they cannot be
     * resolved. Two picks on walls are aligned through vertical slices. Any other combination is
     * resolved through a slice along the view direction.
     */
    private Pair<Connection, Connection> findConnectionInfo() {
        ConnectionPoint conn1 = get(TwoPt.LOC1);
        ConnectionPoint conn2 = get(TwoPt.LOC2);
        if (conn1 == null || conn2 == null) { return null; }
        assert conn1.canConnectToSecondPoint();
        assert conn2.canConnectToSecondPoint();

        if (conn1.isOnWall() && conn2.isOnWall()) {
            // Two wall picks in the same room collapse to conn1 at both ends, and conn2's location
            // is dropped.
            if (conn1.room == conn2.room) { return new Pair<>(conn1.asConnection(), conn1.asConnection()); }

            Supplier<Pair<Connection, Connection>> originalPts = () -> new Pair<>(conn1.asConnection(), conn2.asConnection());
            // Picks at the same height (within 1e-6) are kept as they are. Any failure in the
            // slicing steps below also falls back to the original picks.
            if (theUtil.eq(conn1.loc.z, conn2.loc.z, 1e-6)) { return originalPts.get(); }

            //Build the slicing quad in the z direction
            Quad sliceQuad1 = getVerticalSlicingQuad(conn1); if (sliceQuad1 == null) { return originalPts.get(); }
            Quad sliceQuad2 = getVerticalSlicingQuad(conn2); if (sliceQuad2 == null) { return originalPts.get(); }

            //Get slicings of walls with the quad. Include metadata.
            List<FlowPathUtil.WallSegment> segs1 = FlowPathUtil.sliceWalls(sliceQuad1, conn1.room, conn1.wall);
            List<FlowPathUtil.WallSegment> segs2 = FlowPathUtil.sliceWalls(sliceQuad2, conn2.room, conn2.wall);
            if (segs1.isEmpty() || segs2.isEmpty()) { return originalPts.get(); }

            //Filter out segments that are from an unrelated room
            List<FlowPathUtil.WallSegment> filteredSegs1 = FlowPathUtil.filterOtherRooms(segs1, conn1.room, conn2.room);
            List<FlowPathUtil.WallSegment> filteredSegs2 = FlowPathUtil.filterOtherRooms(segs2, conn1.room, conn2.room);
            if (filteredSegs1.isEmpty() || filteredSegs2.isEmpty()) { return originalPts.get(); }

            // The first pick's height guides findBestPoints; for example, picks at z=1.2 and z=2.0
            // are matched around z=1.2.
            double desiredZ = conn1.loc.z;
            return findBestPoints(conn1.room, filteredSegs1, conn2.room, filteredSegs2, desiredZ);
        } else {
            Supplier<Pair<Connection, Connection>> finalizeConnections = () -> {
                //View-aligned segmentation method
                //-------------------------------------------------------------------------------------------------------------------------------------------
                //Use a quad perpendicular to the view
                Quad slice = getViewAlignedSlicingQuad(conn1, conn2);
                if (slice == null) { return null; }

                //Build a conservative bounding box of the slicing quad, for searching walls
                AABox sliceBounds = slice.getBoundingBox(new AABox());

                //Build wall segments for points inside a room but not on a wall
                Function<ConnectionPoint, List<FlowPathUtil.WallSegment>> getWallSegments = conn3 -> {
                    // Null means no segments are needed, because the pick is on a wall or outside
                    // any room. An empty list means the room has no domain or no walls were
                    // sliced. The callers below treat these two cases differently.
                    if (conn3.isOnWall() || conn3.room == null) { return null; }
                    EvdatorData vd = conn3.room.getDomain();
                    if (vd == null) { return List.of(); }
                    return sliceWalls(vd, conn3.room, sliceBounds, slice);
                };

                List<FlowPathUtil.WallSegment> segs1 = getWallSegments.apply(conn1);
                // An empty slice for either pick collapses the result to conn2 at both ends, even
                // when it is conn1 that had no walls.
                if (segs1 != null && segs1.isEmpty()) { return new Pair<>(conn2.asConnection(), conn2.asConnection()); } //Couldn't find walls
                List<FlowPathUtil.WallSegment> segs2 = getWallSegments.apply(conn2);
                if (segs2 != null && segs2.isEmpty()) { return new Pair<>(conn2.asConnection(), conn2.asConnection()); } //Couldn't find walls
                if (segs1 == null && segs2 == null) { return new Pair<>(conn1.asConnection(), conn2.asConnection()); } //Neither point is inside a room away from a wall

                // Keeps only segments that belong to roomPt's room alone, which are walls with no
                // neighbouring room. It picks the one whose nearest point is closest to the
                // mid-height plane (within 1e-6), with ties going to the longer segment. The
                // connection sits at that nearest point with the wall's normal and is used for
                // both ends. With no such segment, the room pick itself is used.
                BiFunction<ConnectionPoint, List<FlowPathUtil.WallSegment>, Pair<Connection, Connection>> pickBestToAmbient = (roomPt, wallSegs) -> {
                    double desiredZ = getMidZ(wallSegs);
                    // Plane coefficients (0,0,1,-z) describe the horizontal plane at height z; for
                    // example, desiredZ = 1.5 gives z - 1.5 = 0.
                    Plane3d desiredZPlane = new Plane3d(0, 0, 1, -desiredZ);
                    Connection best = wallSegs.stream()
                            .filter(seg -> seg.rooms().size() == 1 && seg.rooms().containsKey(roomPt.room))
                            .min((seg1, seg2) -> {
                                Point3d nearPt1 = FlowPathUtil.getNearestPtToPlane(seg1.lineSeg(), desiredZPlane);
                                Point3d nearPt2 = FlowPathUtil.getNearestPtToPlane(seg2.lineSeg(), desiredZPlane);
                                double dist1 = desiredZPlane.distance(nearPt1);
                                double dist2 = desiredZPlane.distance(nearPt2);
                                int comp = theUtil.compare(dist1, dist2, 1e-6);
                                if (comp != 0) { return comp; }
                                // Negated so that, at equal distance, the longer segment sorts
                                // first and wins min.
                                comp = -Double.compare(seg1.lineSeg().lengthSq(), seg2.lineSeg().lengthSq());
                                return comp;
                            })
                            .map(seg -> {
                                //If we got it, generate the corresponding flowpath connection
                                IWallComponent wall = (IWallComponent) seg.rooms().get(roomPt.room);
                                Vector3d normal = wall.getNormal();
                                Point3d loc = FlowPathUtil.getNearestPtToPlane(seg.lineSeg(), desiredZPlane);
                                return new Connection(loc, normal, roomPt.room(), wall);
                            })
                            .orElseGet(() -> roomPt.asConnection());
                    return new Pair<>(best, best);
                };
                if (conn1.room == null) { //conn1 is ambient, conn2 is inside a room
                    assert segs1 == null;
                    assert segs2 != null;
                    return pickBestToAmbient.apply(conn2, segs2);
                }
                if (conn2.room == null) { //conn2 is ambient, conn1 is inside a room
                    assert segs2 == null;
                    assert segs1 != null;
                    return pickBestToAmbient.apply(conn1, segs1);
                }

                // Same room: the wall pick is used for both ends. Otherwise the wall pick's wall
                // is cut vertically, and segments from both sides are matched at the wall pick's
                // height.
                TriFunction<ConnectionPoint, List<FlowPathUtil.WallSegment>, ConnectionPoint, Pair<Connection, Connection>> pickBestToWallPt = (roomPt, wallSegs, wallPt) -> {
                    if (roomPt.room == wallPt.room) {
                        Connection conn = wallPt.asConnection();
                        return new Pair<>(conn, conn);
                    }

                    Quad sliceQuad2 = getVerticalSlicingQuad(wallPt); if (sliceQuad2 == null) { return null; }
                    List<FlowPathUtil.WallSegment> wallSegs2 = FlowPathUtil.sliceWalls(sliceQuad2, wallPt.room, wallPt.wall);
                    if (wallSegs2.isEmpty()) { return null; }

                    //Filter out segments that are from an unrelated room
                    List<FlowPathUtil.WallSegment> filteredWallSegs1 = FlowPathUtil.filterOtherRooms(wallSegs, roomPt.room, wallPt.room);
                    List<FlowPathUtil.WallSegment> filteredWallSegs2 = FlowPathUtil.filterOtherRooms(wallSegs2, roomPt.room, wallPt.room);
                    return findBestPoints(roomPt.room, filteredWallSegs1, wallPt.room, filteredWallSegs2, wallPt.loc.z);
                };

                if (conn1.isOnWall()) {
                    assert segs1 == null;
                    assert segs2 != null;
                    Pair<Connection, Connection> invResult = pickBestToWallPt.apply(conn2, segs2, conn1);
                    // The room pick was passed first, so the pair is swapped back to conn1, conn2
                    // order.
                    return invResult != null ? invResult.swap() : null;
                }
                if (conn2.isOnWall()) {
                    assert segs2 == null;
                    assert segs1 != null;
                    return pickBestToWallPt.apply(conn1, segs1, conn2);
                }
                //Both points are inside rooms at this point.
                assert segs1 != null && segs2 != null;

                //Filter out segments that are from an unrelated room
                List<FlowPathUtil.WallSegment> filteredSegs1 = FlowPathUtil.filterOtherRooms(segs1, conn1.room, conn2.room);
                List<FlowPathUtil.WallSegment> filteredSegs2 = FlowPathUtil.filterOtherRooms(segs2, conn1.room, conn2.room);

                // Looks for a segment that belongs to both rooms, nearest by squared distance to
                // the given pick, with longer segments winning ties. Both connections share the
                // segment's midpoint but each keeps its own room's wall and normal, one on each
                // side of that wall.
                BiFunction<ConnectionPoint, List<FlowPathUtil.WallSegment>, Pair<Connection, Connection>> findSharedPoint = (origPt, filteredSegs) -> {
                    Predicate<FlowPathUtil.WallSegment> isSharedSeg = seg -> seg.rooms().containsKey(conn1.room) && seg.rooms().containsKey(conn2.room);
                    return filteredSegs.stream()
                            .filter(isSharedSeg)
                            .min((seg1, seg2) -> {
                                double distSq1 = Inter3D.distSqToNearestPtOnLineSeg(seg1.lineSeg().p1, seg1.lineSeg().p2, origPt.loc);
                                double distSq2 = Inter3D.distSqToNearestPtOnLineSeg(seg2.lineSeg().p1, seg2.lineSeg().p2, origPt.loc);
                                int comp = Double.compare(distSq1, distSq2);
                                if (comp != 0) { return comp; }
                                return -Double.compare(seg1.lineSeg().length(), seg2.lineSeg().length()); //prefer longer segment
                            })
                            .map(seg -> {
                                IWallComponent wall1 = (IWallComponent) seg.rooms().get(conn1.room);
                                IWallComponent wall2 = (IWallComponent) seg.rooms().get(conn2.room);
                                Point3d loc = seg.lineSeg().get(0.5);
                                Connection c1 = new Connection(loc, wall1.getNormal(), conn1.room, wall1);
                                Connection c2 = new Connection(loc, wall2.getNormal(), conn2.room, wall2);
                                return new Pair<>(c1, c2);
                            })
                            .orElse(null);
                };

                // conn1's slice is tried before conn2's, so a shared wall near the first pick
                // takes precedence.
                Pair<Connection, Connection> sharedPt1 = findSharedPoint.apply(conn1, filteredSegs1);
                if (sharedPt1 != null) { return sharedPt1; } //a wall segment shared by both rooms
                Pair<Connection, Connection> sharedPt2 = findSharedPoint.apply(conn2, filteredSegs2);
                if (sharedPt2 != null) { return sharedPt2; } //a wall segment shared by both rooms

                if (!filteredSegs1.isEmpty() && !filteredSegs2.isEmpty()) {
                    //Both rooms have segments; pick points using a Z-based heuristic
                    double desiredZ = getMidZ(segs1);
                    Pair<Connection, Connection> best = findBestPoints(conn1.room, filteredSegs1, conn2.room, filteredSegs2, desiredZ);
                    return best;
                } else { return new Pair<>(conn2.asConnection(), conn2.asConnection()); }
            };
            Pair<Connection, Connection> finalConns = finalizeConnections.get();
            if (finalConns == null) { return null; }
            Connection fconn1 = finalConns.v1;
            Connection fconn2 = finalConns.v2;
            // At least one end must lie on a wall. An off-wall end is replaced by the wall end,
            // and a pair with neither end on a wall yields null, which makes create2Pt fail.
            if (fconn1.isOnWall() || fconn2.isOnWall()) {
                if (!fconn1.isOnWall()) { fconn1 = fconn2; }
                else if (!fconn2.isOnWall()) { fconn2 = fconn1; }
            } else { return null; } //neither point aligned with a wall

            return new Pair<>(fconn1, fconn2);
        }
    }
    private Quad getViewAlignedSlicingQuad(ConnectionPoint conn1, ConnectionPoint conn2) {
        // Relies on the supplier given to twoPt; the default supplier returns null.
        View view = get(TwoPt.GET_VIEW).get();
        assert view != null;
        Point3d screen = view.worldToScreen(conn1.loc);
        // Each pick is projected to the screen and then unprojected at depths 0 and 1, giving the
        // near and far points of the view ray through it.
        Point3d p0Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0));
        Point3d p0Far = view.screenToWorld(new Point3d(screen.x, screen.y, 1));
        screen = view.worldToScreen(conn2.loc);
        Point3d p1Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0));
        Point3d p1Far = view.screenToWorld(new Point3d(screen.x, screen.y, 1));

        Quad slice = new Quad(p0Near, p1Near, p1Far, p0Far);
        // When the quad does not give a valid plane, no slice is returned; for example, two picks
        // on the same screen position give coincident rays and a collapsed quad.
        if (slice.getPlaneIfValid(true) == null) { return null; }
        return slice;
    }
    private static Quad getVerticalSlicingQuad(ConnectionPoint conn) { return FlowPathUtil.getVerticalSlicingQuad(conn.asConnection()); }
    /**
     * Returns the midpoint between the lowest and highest segment endpoints; for example, segments
     * spanning 0 to 3 and 1 to 4 give 2.0. An empty list gives (MAX + -MAX) * 0.5, which is 0.
     */
    private static double getMidZ(List<FlowPathUtil.WallSegment> segs) {
        double minz = Double.MAX_VALUE;
        double maxz = -Double.MAX_VALUE;
        for (FlowPathUtil.WallSegment seg : segs) {
            double z1 = seg.lineSeg().p1.z;
            double z2 = seg.lineSeg().p2.z;
            if (z1 < minz) { minz = z1; }
            if (z2 < minz) { minz = z2; }
            if (z1 > maxz) { maxz = z1; }
            if (z2 > maxz) { maxz = z2; }
        }
        return (minz + maxz) * 0.5;
    }
    private static Pair<Connection, Connection> findBestPoints(ISchematicRoom room1, List<FlowPathUtil.WallSegment> filteredSegs1, ISchematicRoom room2, List<FlowPathUtil.WallSegment> filteredSegs2, double desiredZ) {
        // The trailing false is fixed for every call made from this builder.
        return FlowPathUtil.findBestPoints(room1, filteredSegs1, room2, filteredSegs2, desiredZ, false);
    }
    private static List<FlowPathUtil.WallSegment> sliceWalls(EvdatorData vd, ISchematicRoom room, AABox bounds, IPolygon slice) {
        // Rooms without walls produce no segments, which the view-aligned path treats the same as
        // finding no walls.
        if (!room.getType().hasWalls) { return List.of(); }
        List<FlowPathUtil.WallSegment> result = new ArrayList<>();
        Runnable validateProgress = theUtil.getProgressValidator();
        AABoxTest sliceSearch = new AABoxTest(bounds, 1e-6);
        // The search uses the quad's bounding box. Primitives that do not belong to a wall are
        // skipped, and each matched wall is sliced, with its segments appended to result.
        room.getGeom().find(sliceSearch, (IGeomNode.FoundPrimitive fprim, Containment containment) -> {
            IWallComponent wall = RoomUtil.getWall(fprim.elements).orElse(null);
            if (wall == null) { return; }
            // Discards a wall whose own bounds lie outside the slice box, since a primitive hit
            // does not guarantee the whole wall is relevant.
            if (sliceSearch.test(wall.getBounds(room)).negative) { return; } //not on the wall (the search used the encompassing AABox, so check it against each wall's AABox)
            FlowPathUtil.sliceWalls(vd, slice, room, wall, result::add);
            validateProgress.run();
        });
        return result;
    }
    //-----------------------------------------------------------------------------------------------------------------
    public enum Mode { ONE_POINT, TWO_POINT }
    public static class OnePt {
        /**
         * Used by findVerticalConnection, and only for rooms that have walls.
         */
        public static final DisplayProp<UnitDouble> VERTICAL_SEARCH_DIST = DisplayProps.build("VERTICAL_SEARCH_DIST", new UnitDouble(1, SI.METER), Intl.intl("Vertical Search Distance"), Intl.intl("The distance to search vertically downward from the selected point to find a connecting zone."), 0)
                .attrToProp();
    }
    public static class TwoPt {
        /**
         * Private, and set only by twoPt. Its default supplier returns null.
         */
        private static final TypedProp<Supplier<View>> GET_VIEW = TypedProps.newProp("FlowPathBuilder.TwoPt.GET_VIEW", theUtil.<Supplier<View>> makeGeneric(Supplier.class), () -> null);
        /**
         * No default, so both picks read as null until set; isValid and Display check for that.
         */
        public static final TypedProp<ConnectionPoint> LOC1 = TypedProps.newProp("FlowPathBuilder.TwoPt.LOC1", ConnectionPoint.class);
        public static final TypedProp<ConnectionPoint> LOC2 = TypedProps.newProp("FlowPathBuilder.TwoPt.LOC2", ConnectionPoint.class);
    }
    /**
     * Draws the in-progress pick: in one-point mode and for a standalone pick, a filled circle;
     * otherwise, blue points joined by a white line.
     */
    public static class Display extends APropsDisplay<FlowPathBuilder> {
        public static final int POINT_SIZE = 5;
        public static final int LINE_WIDTH = 2;
        //-------------------------------------------------------------------------------------------------------------
        public Display(ModelView mv) {
            super(mv);
        }
        @Override protected IMerlinGeomSrc constructGeom(FlowPathBuilder builder) {
            if (!builder.is2Pt()) {
                // Nothing is drawn until all four one-point start and end values are set.
                if (!builder.isValid()) { return null; }
                FlowPath fp = builder.comp();
                Vector3d normal = fp.get(FlowPath.START_NORMAL);
                Point3d loc = fp.get(FlowPath.START_LOCATION);
                return new ToolGeomSrc(displayAsCircle(loc, normal, fp.get(FlowPath.SIZE), fp.get(FlowPath.COLOR)), true);
            }

            ConnectionPoint first = builder.get(TwoPt.LOC1);
            if (first == null) { return null; }
            ConnectionPoint last = builder.get(TwoPt.LOC2);
            // The most recent pick: LOC2 when present, otherwise LOC1.
            ConnectionPoint lastSet = last != null ? last : first;
            // A shared or non-walled pick completes a path on its own, so it is shown as the final
            // circle instead of a line start.
            if (!lastSet.canConnectToSecondPoint()) {
                FlowPath fp = builder.comp();
                return new ToolGeomSrc(displayAsCircle(lastSet.loc, lastSet.normal, fp.get(FlowPath.SIZE), fp.get(FlowPath.COLOR)), true);
            }
            List<IGeom> geoms = new ArrayList<>();
            PropsBuilder props = new PropsBuilder();

            geoms.add(new Point(first.loc));
            props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
            // The line and second point are only added when the two picks are more than 1e-6
            // apart.
            if (last != null && !first.loc.epsilonEquals(last.loc, 1e-6)) {
                geoms.add(new LineSeg(first.loc, last.loc));
                props.add(new IPrimProps.Edge(Color.WHITE, LINE_WIDTH, IPrimProps.DEF_STIPPLE, 0));
                geoms.add(new Point(last.loc));
                props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
            }

            DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
            return new ToolGeomSrc(dg, true);
        }
        /**
         * Declares no changes of interest.
         */
        @Override protected Object[] getInterestingChanges() { return new Object[] { }; }
    }
    /**
     * Wraps a fixed display geometry for the preview. Visibility comes from the valid flag, the
     * two setters throw UnsupportedOperationException, and getGeom returns null.
     */
    private record ToolGeomSrc(DisplayGeom dg, boolean valid) implements IMerlinGeomSrc {
        @Override public DisplayGeom getDisplayGeom(IDisplayProps props) { return dg; }
        @Override public boolean isVisible() { return valid; }
        public void setVisible(boolean visible) { throw new UnsupportedOperationException(); }
        @Override public void setGeom(IGeomNode geom) { throw new UnsupportedOperationException(); }
        @Override public IGeomNode getGeom() { return null; }
        @Override public Object clone() { return new ToolGeomSrc(dg, valid); }
    }
    /**
     * One user pick. A null room means the point is outside any room, and a null wall means it is
     * inside a room but off its walls. shared holds the matching connection on the other side of a
     * shared wall at the same point.
     */
    public record ConnectionPoint(ISchematicRoom room, IWallComponent wall, Vector3d normal, Point3d loc, Connection shared) {
        public ConnectionPoint(Point3d pt) { this(null, null, null, pt, null); }
        public ConnectionPoint(Connection conn, Connection shared) { this(conn.comp(), conn.wall(), conn.normal(), conn.p(), shared); }
        public ConnectionPoint {
            // A shared pick must be on a wall of a room and sit exactly at its shared connection's
            // location.
            assert shared == null || (room != null && wall != null && loc.equals(shared.p()));
        }
        public boolean isShared() { return shared != null; }
        public Connection asConnection() { return new Connection(loc, normal, room, wall); }
        public boolean isOnWall() { return room != null && wall != null; }
        public boolean isOnNonWalledRoom() { return room != null && !room.getType().hasWalls; }
        /**
         * Shared picks and picks in rooms without walls end the picking on their own; every other
         * pick waits for a second point.
         */
        public boolean canConnectToSecondPoint() { return shared == null && !isOnNonWalledRoom(); }
        public double getDesiredElevation() {
            // Half the room's final height; for example, a 3 m room gives 1.5 m. It needs a
            // non-null room.
            return room.getFinalHeight().get(Geometry.LENGTH_UNIT) * 0.5;
        }
        /**
         * Returns a new pick raised to half the room height above the room's z-projection of loc.
         * If the projection is null, this same pick is returned unchanged.
         */
        public ConnectionPoint adjustToElevation() {
            assert isOnWall();
            double elevation = getDesiredElevation();
            Point3d projected = room.getZProjectedLoc(loc);
            if (projected != null) {
                Point3d newLoc = new Point3d(projected.x, projected.y, projected.z + elevation);
                return new ConnectionPoint(room, wall, normal, newLoc, shared);
            }
            return this;
        }
    }
}
