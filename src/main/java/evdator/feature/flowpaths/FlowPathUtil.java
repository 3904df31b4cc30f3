/*
 * Finds where airflow paths meet walls, ceilings and floors of schematic rooms, and measures the
 * openings those paths use. Wall faces are turned into NMT models in which each face, edge and
 * vertex carries integer group ids. A slicing polygon is then merged in, and the edges that share
 * group ids become WallSegment pieces. adjustElevation chains getVerticalSlicingQuad, sliceWalls,
 * filterOtherRooms and findBestPoints to move a pair of connection points to a requested height.
 * The remaining helpers cover line-of-sight checks between walls, extrusion of models for area and
 * length measures, and a breadth-first walk of rooms linked by flow paths.
 */
package evdator.feature.flowpaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.IGeomNode.FoundPrimitive;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.RoomUtil;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.mv.tools.RoomSnapConstraint;

/**
 * Most methods fetch a progress validator from theUtil and run it between steps and inside loops,
 * callbacks and comparators, so it is checked repeatedly during long geometric searches.
 */
public class FlowPathUtil {
    private static final Logger LOGGER = Logger.getLogger(FlowPathUtil.class.getSimpleName());

    /**
     * Shared one-element group array that marks every face, edge and vertex of a wall model as
     * group 0, so a slice added as group 1 can be told apart from it.
     */
    protected static final int[] GROUPS_0 = { 0 };

    /**
     * Returns a connection on the nearest wall of a different room found around pos1, or null when
     * no other room's wall is found there.
     */
    public static FlowPath.Connection findSharedWallLocation(EvdatorData vd,
                                                             ISchematicRoom room1, Point3d pos1)
    {
        Runnable validateProgress = theUtil.getProgressValidator();

        List<GeomUtil.FindResult> veryNearRooms = new ArrayList<>();
        // Each search hit is kept only if it belongs to a room other than room1 and resolves to a
        // wall; hits from room1 itself are dropped.
        GeomUtil.findRooms(vd, pos1, 1, false,
                () -> {}, loc -> {
            validateProgress.run();
            if (loc.room != room1 && loc.getWall().isPresent())
                veryNearRooms.add(loc);
        });

        // The candidate whose hit point lies closest to pos1 wins; squared distances give the same
        // order as true distances, and an empty list yields null.
        GeomUtil.FindResult nearRoom = veryNearRooms.stream().min((near1, near2) -> {
            validateProgress.run();
            return Double.compare(near1.p.distanceSquared(pos1), near2.p.distanceSquared(pos1));
        }).orElse(null);
        if (nearRoom != null)
            return new FlowPath.Connection(nearRoom.p, nearRoom.faceNormal, nearRoom.room,
                    nearRoom.getWall().get());
        else
            return null;
    }

    //TODO - filter holes too
    public static List<WallSegment> filterOtherRooms(List<WallSegment> segs,
                                                     ISchematicRoom allowedRoom1, ISchematicRoom allowedRoom2)
    {
        Predicate<ISchematicRoom> badRoomFilter = Filters.reject(allowedRoom1, allowedRoom2);
        Predicate<WallSegment> wallSegFilter = seg -> seg.rooms().keySet().stream()
                .noneMatch(badRoomFilter);
        return segs.stream().filter(wallSegFilter).toList();
    }

    /**
     * Distance from the plane to the point of the segment nearest it, as chosen by
     * getNearestPtToPlane.
     */
    public static double getNearestDistToPlane(LineSeg ls, Plane3d plane) {
        Point3d nearPt = getNearestPtToPlane(ls, plane);
        return plane.distance(nearPt);
    }

    /**
     * Finds where the segment's infinite line crosses the plane and clamps that parameter to the
     * segment; the tolerance scales with segment length, so long and short segments are treated
     * alike.
     */
    public static Point3d getNearestPtToPlane(LineSeg ls, Plane3d plane) {
        double tol = ls.length() * 1e-9;
        double isectT = Inter3D.linePlaneIntersectionT(ls.p1, Util3D.vector(ls.p1, ls.p2),
                plane, tol);
        // A NaN parameter means the line never crosses the plane, as when it runs parallel to it,
        // so the midpoint stands in as the nearest point.
        if (Double.isNaN(isectT))
            return ls.get(0.5);
        // Clamping keeps the point on the segment: a segment running from z=0 to z=2 against the
        // plane z=3 gives t=1.5, which is clamped to 1, so the point is the z=2 end and the
        // distance is 1.
        isectT = Math.clamp(isectT, 0, 1);
        return ls.get(isectT);
    }

    /**
     * Picks the pair of segments, one from each list, that best joins room1 and room2, and returns
     * a connection point on each; both lists must be non-empty, otherwise the final get throws.
     */
    public static Pair<FlowPath.Connection,FlowPath.Connection> findBestPoints(
            ISchematicRoom room1, List<WallSegment> filteredSegs1,
            ISchematicRoom room2, List<WallSegment> filteredSegs2,
            double desiredZ, boolean matchZ)
    {
        Runnable validateProgress = theUtil.getProgressValidator();

        assert !filteredSegs1.isEmpty() && !filteredSegs2.isEmpty();
        // Builds every cross pairing of the two lists, so the work grows as the product of their
        // sizes.
        List<Pair<WallSegment,WallSegment>> segPairs = filteredSegs1.stream()
                .flatMap(seg1 -> filteredSegs2.stream()
                        .map(seg2 -> new Pair<>(seg1, seg2)))
                .toList();

        validateProgress.run();

        // Horizontal plane z = desiredZ, written as normal (0,0,1) and offset -desiredZ, used by
        // the fallback measure of distance to the requested height.
        Plane3d desiredZPlane = new Plane3d(0, 0, 1, -desiredZ);

        // Squared gap between the two segments of a pair. When the nearest-point solver reports
        // failure, it falls back to the smaller distance from the first segment's start point to
        // either end of the second segment.
        ToDoubleFunction<Pair<WallSegment,WallSegment>> getSegsDistSq = pair -> {
            var nearest1 = new Point3d(); var nearest2 = new Point3d();
            if (Inter3D.getNearestPointsLinesegLineseg(
                    pair.v1.lineSeg().p1, pair.v1.lineSeg().p2,
                    Util3D.vector(pair.v1.lineSeg().p1, pair.v1.lineSeg().p2),
                    pair.v2.lineSeg().p1, pair.v2.lineSeg().p2,
                    Util3D.vector(pair.v2.lineSeg().p1, pair.v2.lineSeg().p2),
                    nearest1, nearest2))
                return nearest1.distanceSquared(nearest2);
            else {
                return Math.min(pair.v1.lineSeg().p1.distanceSquared(pair.v2.lineSeg().p1),
                        pair.v1.lineSeg().p1.distanceSquared(pair.v2.lineSeg().p2));
            }
        };

        // Fallback height score for pairs that share no Z range: the sum of each segment's nearest
        // distance to the desiredZ plane.
        ToDoubleFunction<Pair<WallSegment,WallSegment>> getSegsDistToPlane = pair -> {
            double dist1 = getNearestDistToPlane(pair.v1.lineSeg(), desiredZPlane);
            double dist2 = getNearestDistToPlane(pair.v2.lineSeg(), desiredZPlane);
            return dist1 + dist2;
        };

        ToDoubleFunction<Pair<WallSegment,WallSegment>> getSegsLength = pair -> {
            return pair.v1.lineSeg().length() + pair.v2.lineSeg().length();
        };

        // Common Z span of the two segments, or null when they do not overlap in height; spans
        // that touch within 1e-9 give a single-height range.
        Function<Pair<WallSegment,WallSegment>,VRange> getZOverlap = pair -> {
            VRange zRange1 = pair.v1.getZRange();
            VRange zRange2 = pair.v2.getZRange();
            return zRange1.intersect(zRange2, 1e-9);
        };

        // How far the range is from desiredZ: zero when desiredZ lies inside it, otherwise the
        // distance to the nearer end.
        ToDoubleFunction<VRange> getZRangeDistToPlane = zrange -> {
            double clamped = zrange.clamp(desiredZ);
            return Math.abs(clamped - desiredZ);
        };

        return segPairs.stream()
                .min((pair1, pair2) -> {
                    validateProgress.run();

                    VRange overlap1 = getZOverlap.apply(pair1);
                    VRange overlap2 = getZOverlap.apply(pair2);
                    //Prioritize pairs that overlap in Z-range
                    if (overlap1 != null && overlap2 == null)
                        return -1;
                    if (overlap1 == null && overlap2 != null)
                        return 1;

                    //Calculate minimum distance to desired Z (with overlap taken into consideration)
                    double distToPlane1, distToPlane2;
                    // Z-range distances are compared only when both pairs overlap; in a mixed case
                    // the earlier checks have already decided, so the fallback branch here only
                    // runs when neither pair overlaps.
                    if (overlap1 != null && overlap2 != null) { //use ZRanges as 1st priority
                        distToPlane1 = getZRangeDistToPlane.applyAsDouble(overlap1);
                        distToPlane2 = getZRangeDistToPlane.applyAsDouble(overlap2);
                    }
                    else { //use Line Segments as fall back.
                        distToPlane1 = getSegsDistToPlane.applyAsDouble(pair1);
                        distToPlane2 = getSegsDistToPlane.applyAsDouble(pair2);
                    }
                    int comp = theUtil.compare(distToPlane1, distToPlane2, 1e-6);
                    if (comp != 0)
                        return comp;

                    //Calculate minimum distance between segs (don't take ZRange into consideration)
                    double distSq1 = getSegsDistSq.applyAsDouble(pair1);
                    double distSq2 = getSegsDistSq.applyAsDouble(pair2);
                    comp = theUtil.compare(distSq1, distSq2, 1e-12);
                    if (comp != 0)
                        return comp;

                    //Finally, pick the pair that has the longest range
                    double length1, length2;
                    if (overlap1 != null && overlap2 != null) {
                        length1 = overlap1.length();
                        length2 = overlap2.length();
                    }
                    else {
                        length1 = getSegsLength.applyAsDouble(pair1);
                        length2 = getSegsLength.applyAsDouble(pair2);
                    }

                    // The comparison is negated so that the longer span sorts as smaller and min
                    // picks it.
                    return -Double.compare(length1, length2);
                }).map(pair -> {
                    VRange zRange1 = pair.v1.getZRange();
                    VRange zRange2 = pair.v2.getZRange();

                    VRange zIsect = zRange1.intersect(zRange2, 1e-9);
                    double z1, z2;
                    // With overlap, both points share one height: desiredZ clamped into the
                    // overlap when matchZ is set, else the overlap's midpoint. For example, ranges
                    // [0,3] and [1,4] with desiredZ 5 give overlap [1,3] and z=3 on both segments.
                    if (zIsect != null) {
                        double z;
                        if (matchZ)
                            z = zIsect.clamp(desiredZ);
                        else
                            z = (zIsect.min() + zIsect.max()) * 0.5;

                        z1 = zRange1.clamp(z);
                        z2 = zRange2.clamp(z);
                    }
                    else if (zRange1.max() < zRange2.min()) {
                        z1 = zRange1.max();
                        z2 = zRange2.min();
                    }
                    else {
                        z1 = zRange1.min();
                        z2 = zRange2.max();
                    }

                    // getZT maps each height to a parameter along its own segment, so each point
                    // lies on its segment's line at the chosen z.
                    Point3d pt1 = pair.v1.lineSeg().get(pair.v1.getZT(z1));
                    Point3d pt2 = pair.v2.lineSeg().get(pair.v2.getZT(z2));

                    // Each connection takes the wall recorded for its own room in its segment's
                    // room map, along with that wall's normal.
                    IWallComponent wall1 = pair.v1.rooms().get(room1);
                    IWallComponent wall2 = pair.v2.rooms().get(room2);

                    return new Pair<>(
                            new FlowPath.Connection(pt1, wall1.getNormal(), room1, wall1),
                            new FlowPath.Connection(pt2, wall2.getNormal(), room2, wall2));
                }).get();
    }

    /**
     * Cuts the slice polygon through the wall patch of room/wall and passes to the consumer one
     * WallSegment per cut edge, listing the rooms whose walls border that edge. Nothing is emitted
     * when no patch model can be built.
     */
    public static void sliceWalls(EvdatorData vd, IPolygon slice,
                                  ISchematicRoom room, IWallComponent wall,
                                  Consumer<? super WallSegment> segments)
    {
        Runnable validateProgress = theUtil.getProgressValidator();
        WallPatchModel wallPatchModel = generateWallPatchModel(vd, room, wall);
        if (wallPatchModel == null)
            return;

        validateProgress.run();

        int roomId = wallPatchModel.originatingId();
        Map<Integer,RoomWall> idWallMap = wallPatchModel.walls();

        Model model = wallPatchModel.model();

        // The slice gets an id one above the largest wall id, so it never collides with a wall
        // group; ids {0,1,2} give a slice id of 3.
        int sliceId = wallPatchModel.walls().keySet().stream()
                .mapToInt(i -> i)
                .max()
                .orElse(0) + 1;

        validateProgress.run();

        //Add the slicing polygon in the model.
        model.addPolygonFace(sliceId, slice.getPlane(true), PolyUtil.getLoop(slice, 0, false));
        validateProgress.run();
        //Grab all edges that are part of both the slicing polygon and an existing wall.
        //These edges are where the slicing polygon intersects any rooms with walls.
        model.getEdges(edge -> edge.groups.length > 1
                && edge.partOfGroup(sliceId) && edge.partOfGroup(roomId)).stream()
                .map(edge -> {
                    validateProgress.run();

                    var line = new LineSeg(edge.v1.loc, edge.v2.loc);
                    var walls = new LinkedHashMap<ISchematicRoom, IWallComponent>();
                    // Group ids are mapped back to walls. The slice id has no entry and is
                    // skipped, and the LinkedHashMap keeps rooms in the order of the edge's group
                    // list.
                    for (int id : edge.groups) {
                        RoomWall entry = idWallMap.get(id);
                        if (entry != null)
                            walls.put(entry.room(), entry.wall());
                    }

                    return new WallSegment(line, walls);
                }).filter(seg -> !seg.rooms().isEmpty())
                .forEach(segments);
    }

    //TODO - pass in VRange to filter out edges
    public static List<WallSegment> sliceWalls(IPolygon slice, ISchematicRoom room,
                                               IWallComponent wall)
    {
        EvdatorData vd = room.getDomain();
        if (vd == null)
            return List.of();

        List<WallSegment> result = new ArrayList<>();
        sliceWalls(vd, slice, room, wall, result::add);
        return result;
    }

    /**
     * Reports each wall polygon crossed by the segment p1 to p2, among rooms whose type has walls,
     * that passes the filter. The consumer receives the room, the wall and the crossing point.
     */
    public static void findWallsBetweenPoints(EvdatorData vd, boolean includeHidden, Point3d p1, Point3d p2,
                                              BiPredicate<ISchematicRoom,IWallComponent> filter,
                                              Consumer<? super WallIntersection> walls)
    {
        Runnable validateProgress = theUtil.getProgressValidator();
        //Get line seg parameters
        Vector3d lineDir = Util3D.vector(p1, p2);
        // lineDir is normalised in place, and its former length bounds the ray test later; a
        // zero-length segment returns without any callback.
        double lineLen = Util3D.safeNormalize(lineDir, 1e-9);
        if (lineLen == 0)
            return;

        EvdatorData md = Objects.requireNonNull(vd);
        ITest<AABox> test = new LineSegRTreeTest(p1, p2);
        md.geomLocation.getLocator().find(new LineSegRTreeTest(p1, p2),
                ISchematicRoom.class, r -> r.getType().hasWalls, includeHidden ? 1 : 0, room -> {
                    room.getGeom().find(test, (FoundPrimitive prim, Containment containment) -> {
                        validateProgress.run();

                        // Primitives that are not part of a wall are skipped, and the filter is
                        // tested before the polygon is built, so excluded walls cost no geometry
                        // work.
                        var wall = RoomUtil.getWall(prim.elements);
                        if (wall.isEmpty())
                            return;

                        if (!filter.test(room, wall.get()))
                            return;

                        IPolygon poly = wall.get().toPoly(room);
                        // Walls whose polygon has no valid plane, such as a degenerate polygon,
                        // cannot be ray-tested and are skipped.
                        Plane3d plane = poly.getPlaneIfValid(true);
                        if (plane == null)
                            return;

                        // The ray from p1 along the unit direction is limited to lineLen, so only
                        // crossings between the two endpoints count.
                        Point3d isect = PolyUtil.isectPolyRay(poly, plane, p1, lineDir, lineLen);
                        if (isect != null)
                            walls.accept(new WallIntersection(room, wall.get(), isect));
                    });
                });
    }

    /**
     * Returns the two connections when a flow path may join them, or null when it may not. Both on
     * one wall is allowed only with ambientAllowed, in which case conn2 is replaced by conn1.
     */
    public static Pair<FlowPath.Connection,FlowPath.Connection> validateConnection(EvdatorData vd,
                                                                                   FlowPath.Connection conn1, FlowPath.Connection conn2,
                                                                                   boolean ambientAllowed)
    {
        // The same-room test happens only for different walls, so two points on one shared wall
        // skip it.
        if (conn1.wall().equals(conn2.wall())) {
            //handle the case where conn1 and conn2 are the same wall.
            if (!ambientAllowed)
                return null;
            conn2 = conn1;
        }
        else {
            //If conn1 and conn2 are in the same zone, they are invalid
            if (conn1.comp() == conn2.comp())
                return null;
        }

        try {
            var c1 = conn1;
            var c2 = conn2;
            // The two end walls are excluded from the search, and the consumer throws at the first
            // other wall found. That stops the search early and turns into a null result below.
            findWallsBetweenPoints(vd, true, conn1.p(), conn2.p(),
                    (room, w) -> !w.equals(c1.wall()) && !w.equals(c2.wall()),
                    intersection -> { throw new CancellationException();} );
        }
        catch (CancellationException e) {
            return null; //another wall lies in between (don't allow a free path through walls)
        }

        return new Pair<>(conn1, conn2);
    }

    /**
     * Lists the valid flow paths of the room whose recorded wall for this room equals the given
     * wall. Paths that give no connection data for the room are logged and skipped.
     */
    public static List<FlowPath> getWallFlowPaths(ISchematicRoom comp, IWallComponent wall) {
        List<FlowPath> result = new ArrayList<>();
        for (FlowPath path : comp.getConnections(FlowPath.class)) {
            if (!path.isValid())
                continue;
            FlowPath.ConnectionProps props = path.getConnection(comp);
            if (props == null) {
                TeciLogging.log(LOGGER, Level.WARNING, "%s does not report a connection to %s. " +
                        "This is only allowable in unit tests.", path.getName(), comp.getName());
                continue;
            }

            if (wall.equals(path.get(props.wall)))
                result.add(path);
        }
        return result;
    }

    /**
     * Valid vertical flow paths connected to the room whose start component is this exact room
     * object; paths that only end here are left out.
     */
    public static List<? extends FlowPath> getFloorFlowPaths(ISchematicRoom comp) {
        return comp.getConnections(FlowPath.class).stream()
                .filter(FlowPath::isValid)
                .filter(FlowPath::isVerticalPath)
                .filter(fp -> fp.get(FlowPath.START_COMP) == comp)
                .toList();
    }

    /**
     * Returns the longest edge along which the slice polygon cuts the wall's own model, or null
     * when they do not meet.
     */
    public static LineSeg sliceInterWall(IPolygon slice, ISchematicRoom room, IWallComponent wall) {
        //Convert wall to NMT
        Pair<Model,Face> nmt = wall.toNmt(room, true);

        Model model = nmt.v1;
        //set all faces, edges, and verts to group ID 0.
        model.getFaces().forEach(f -> f.groups = GROUPS_0);
        model.getEdges().forEach(e -> e.groups = GROUPS_0);
        model.getVerts().forEach(v -> v.groups = GROUPS_0);

        //Add the slicing polygon in the model.
        model.addPolygonFace(1, slice.getPlane(true), PolyUtil.getLoop(slice, 0, false));
        //Grab all edges that are part of both the slicing polygon and the existing wall.
        //Return the edge that is the longest.
        return model.getEdges(e -> e.partOfGroup(0) && e.partOfGroup(1)).stream()
                .max((e1, e2) -> Double.compare(e1.curve.length(), e2.curve.length()))
                .map(e -> new LineSeg(e.v1.loc, e.v2.loc)).orElse(null);
    }

    /**
     * Largest absolute value among the arguments; at least one value is required, or vals[0]
     * throws. For example, absMax(-3, 2) gives 3.
     */
    public static double absMax(double... vals) {
        double max = Math.abs(vals[0]);
        for (int i = 1; i < vals.length; ++i)
            if (Math.abs(vals[i]) > max)
                max = Math.abs(vals[i]);
        return max;
    }

    /**
     * Component-wise product, not a dot or cross product: (1,2,3) times (4,5,6) gives (4,10,18).
     */
    public static Vector3d multiply(Vector3d a, Vector3d b) {
        return new Vector3d(a.x * b.x, a.y * b.y, a.z * b.z);
    }

    /**
     * Builds a new single-face model from the face's edge curves moved by xform, and returns that
     * face, or null if the model ends up with no face.
     */
    public static Face transformFace(Face original, Matrix4d xform) {
        List<IParametric3D> boundary = new ArrayList<>();
        Set<Edge> closedEdges = new IdentityHashSet<>();
        for (FaceLoop loop : original.edgeLoops) {
            // Loops that hold a single vertex have no edges to carry over, so they are skipped.
            if (loop.vert != null)
                continue;
            for (EdgeUse eu : loop.edges) {
                // The identity set ensures that an edge used by more than one loop, or used twice
                // in one loop, adds its curve only once.
                if (!closedEdges.add(eu.edge)) //add this edge to a set to avoid adding it twice
                    continue;
                boundary.add(eu.edge.curve.transform(xform));
            }
        }
        Model m = new Model();
        m.addFace(original.plane.transformBy(xform), boundary, 0);
        return m.getFaces().stream().findFirst().orElse(null);
    }

    /**
     * Turns each face of m0 into its own slab model, with a copy moved by -extV, a copy moved by
     * +extV and side quads between them, so each slab is twice as thick as extV is long. Faces
     * whose copies fail are skipped, so the list can be shorter than the face count.
     */
    public static List<Model> extrudeModel(Model m0, Function<Face,Vector3d> getExtrudeVec) {
        List<Model> result = new ArrayList<>(m0.getFaces().size());
        for (Face face : m0.getFaces()) {
            Model model = new Model();

            Vector3d extV = getExtrudeVec.apply(face);

            TransformInfo bottomInfo = TransformUtil.translate(-extV.x, -extV.y, -extV.z).getInfo();
            TransformInfo topInfo = TransformUtil.translate(extV.x, extV.y, extV.z).getInfo();
            Face bottomFace = transformFace(face, bottomInfo.getMatrix());
            Face topFace = transformFace(face, topInfo.getMatrix());
            if (bottomFace == null || topFace == null)
                continue;

            model.addFace(bottomFace, 0);
            model.addFace(topFace, 0);

            for (FaceLoop edgeLoop : face.edgeLoops) {
                for (EdgeUse edgeUse : edgeLoop.edges) {
                    //Calculate points for edge if edge is either: internal, or has 1 face.
                    if (!face.isInternalEdge(edgeUse.edge) && edgeUse.edge.faces.size() != 1)
                        continue;

                    // The quad runs p1 to p2 along the lower edge, up to p3 and back along the
                    // upper edge to p4, so consecutive corners form a closed loop for the plane
                    // and the four sides.
                    Point3d p1 = Util3D.sub(edgeUse.v1().loc, extV);
                    Point3d p2 = Util3D.sub(edgeUse.v2().loc, extV);
                    Point3d p3 = Util3D.add(edgeUse.v2().loc, extV);
                    Point3d p4 = Util3D.add(edgeUse.v1().loc, extV);

                    LineSeg3D ls1 = new LineSeg3D(p1, p2);
                    LineSeg3D ls2 = new LineSeg3D(p2, p3);
                    LineSeg3D ls3 = new LineSeg3D(p3, p4);
                    LineSeg3D ls4 = new LineSeg3D(p4, p1);

                    model.addFace(0, new Plane3d(true, p1, p2, p3, p4), Arrays.asList(ls1, ls2, ls3, ls4));
                }
            }

            result.add(model);
        }
        return result;
    }

    /**
     * Plain Euclidean distance; (0,0,0) to (3,4,0) gives 5.
     */
    public static double pointDistance(Point3d p1, Point3d p2) {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2) + Math.pow(p2.z - p1.z, 2));
    }

    /**
     * Largest distance between any min or max corner of the first bounding box and any min or max
     * corner of the second. For boxes from (0,0,0) to (1,1,1) and from (3,0,0) to (4,1,1), the
     * candidates are 3, 3, sqrt6 and sqrt18, so the result is about 4.243.
     */
    public static double modelDistance(Model m1, Model m2) {
        AABox b1 = m1.getBoundingBox();
        AABox b2 = m2.getBoundingBox();

        double mmDist = pointDistance(b1.getMin(), b2.getMin());
        double mMDist = pointDistance(b1.getMin(), b2.getMax());
        double MmDist = pointDistance(b1.getMax(), b2.getMin());
        double MMDist = pointDistance(b1.getMax(), b2.getMax());

        return absMax(mmDist, MMDist, mMDist, MmDist);
    }

    /**
     * Extrudes each model by its modelDistance to toward: along extrudeDir scaled by that
     * distance, or, when extrudeDir is null, along each face's own normal. Returns an empty list
     * when toward is null or there are no models.
     */
    public static List<Model> extrudeModelsTowards(Model toward, List<Model> models, Vector3d extrudeDir) {
        if (toward == null || models.isEmpty())
            return Collections.emptyList();
        List<Model> extrudedModels = new ArrayList<>();
        for (Model m : models) {
            double dist = Math.abs(modelDistance(toward, m));
            Function<Face,Vector3d> getExtrusion;
            if (extrudeDir != null) {
                // The vector is computed once per model, so all faces of that model move by the
                // same amount.
                Vector3d vec = Util3D.scale(extrudeDir, dist);
                getExtrusion = face -> vec;
            }
            else
                getExtrusion = f -> Util3D.scale(f.plane.getNormal(), dist);
            extrudedModels.addAll(extrudeModel(m, getExtrusion));
        }
        return extrudedModels;
    }

    /**
     * Area and outline of the face chosen by getFaceForLengthandAreaCalc; with no face, the result
     * is zero area and empty geometry.
     */
    public static Pair<Double, IGeom> getAreaInfo(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
        Face resultFace = getFaceForLengthandAreaCalc(m0, models, loc, projectionDir);
        if (resultFace == null)
            return new Pair<>(0.0, EmptyGeom.INSTANCE);
        else
            return new Pair<>(resultFace.getArea(), resultFace.toGeomFace());
    }

    /**
     * Length measured as the horizontal diagonal of the chosen face's bounding box, taken at its
     * mid height; bounds x 0..4, y 0..3, z 0..2 give a segment from (0,0,1) to (4,3,1) of length
     * 5.
     */
    public static Pair<Double, IGeom> getLengthInfo(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
        Face resultFace = getFaceForLengthandAreaCalc(m0, models, loc, projectionDir);
        if (resultFace == null)
            return new Pair<>(0.0, EmptyGeom.INSTANCE);
        else {
            AABox bounds = resultFace.getBounds();
            double midZ = (bounds.getMinZ() + bounds.getMaxZ()) * 0.5;
            var ls = new LineSeg(new Point3d(bounds.getMinX(), bounds.getMinY(), midZ),
                    new Point3d(bounds.getMaxX(), bounds.getMaxY(), midZ));
            return new Pair<>(ls.length(), ls);
        }
    }

    /**
     * Picks the face of m0 to measure. Faces lying inside the extrusion of the other models are
     * preferred, then the larger face. Without other models, the method uses the face at loc, or
     * the largest face when loc is null.
     */
    private static Face getFaceForLengthandAreaCalc(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
        if (models.isEmpty())
            //No other models: return the face at the given point, or the largest face without a point
            return loc != null ?
                    m0.findFace(loc) :
                    m0.getFaces().stream().max((f1, f2) -> Double.compare(f1.getArea(), f2.getArea())).orElse(null);

        List<Model> extModels = FlowPathUtil.extrudeModelsTowards(m0, models, projectionDir);
        Model collModel = m0.clone();
        // The copy of m0 is marked group 1 and extruded faces are added as group 0, so only faces
        // that come from m0 are candidates later.
        int[] id1 = new int[] { 1 };
        collModel.getFaces().forEach(f -> f.groups = id1);
        AABox m0Bounds = m0.getBoundingBox();
        for (Model extModel : extModels) {
            AABox extBounds = extModel.getBoundingBox();
            // Extrusions whose bounding box misses m0's box, within 1e-6, cannot cut it and are
            // not merged.
            if (!m0Bounds.intersects(extBounds, 1e-6))
                continue;

            for (Face face : extModel.getFaces())
                collModel.addFace(face, 0);
        }

        //If no point is specified, get the faces that are currently in the model
        //If a point is specified, get any faces that touch the point.
        Collection<Face> touchingFaces;
        if (loc == null)
            touchingFaces = collModel.getFaces(1);
        else {
            touchingFaces = new ArrayList<>();
            collModel.findFaces(loc, NmtUtil.acceptPointsOnFace(), (face, classify) -> {
                if (face.partOfGroup(1))
                    touchingFaces.add(face);
            });
        }

        if (touchingFaces.isEmpty())
            return null;
        else {
            Map<Face,Boolean> faceInExtrusion = new IdentityHashMap<>();
            // A face counts as inside the extrusion if some interior point of it lies inside any
            // extruded model; faces without such a point count as outside.
            Function<Face,Boolean> testFaceInExtrusion = face -> {
                //is this face inside the bounds of any extruded model?
                Point3d testPoint = collModel.findPointInFace(face);
                if (testPoint == null)
                    return false;
                return extModels.stream().anyMatch(m -> m.contains(testPoint));
            };

            // The IdentityHashMap caches each face's test, so repeated comparisons do not redo
            // containment checks; get cannot fail because the list is not empty here.
            Face resultFace = touchingFaces.stream().max((f1, f2) -> {
                //is f1 or f2 inside of the extrusion bounds?
                boolean inExtrusion1 = faceInExtrusion.computeIfAbsent(f1, testFaceInExtrusion);
                boolean inExtrusion2 = faceInExtrusion.computeIfAbsent(f2, testFaceInExtrusion);
                if (inExtrusion1 != inExtrusion2) {
                    if (inExtrusion1)
                        return 1;
                    else
                        return -1;
                }
                else {
                    //Otherwise prefer the larger face.
                    double area1 = f1.getArea();
                    double area2 = f2.getArea();
                    return Double.compare(area1, area2);
                }
            }).get();
            return resultFace;
        }
    }

    /**
     * Looks straight down from point1, up to maxSearchDist, for a ceiling of another ZONE room
     * accepted by roomFilter, and returns the first hit in the order the search returns them, or
     * null.
     */
    public static GeomUtil.FindResult findRoomBelow(EvdatorData vd, ISchematicRoom room1, Point3d point1,
                                                    Predicate<? super ISchematicRoom> roomFilter,
                                                    double maxSearchDist)
    {
        Runnable validateProgress = theUtil.getProgressValidator();
        Objects.requireNonNull(vd);

        Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(vd, validateProgress,
                point1, Util3D.VEC3D_ZNEG, maxSearchDist, 1, true,
                (r, c) -> r != room1 &&
                        r.getType() == ISchematicRoom.Type.ZONE &&
                        c instanceof ISchematicRoom.ICeilingComponent
                        && roomFilter.test(r));
        if (rooms.isEmpty())
            return null;
        else
            return rooms.iterator().next();
    }

    /**
     * New pair with the two values swapped; the input is left as it is.
     */
    public static <T> Pair<T,T> reverse(Pair<T,T> pair) {
        return new Pair<>(pair.v2, pair.v1);
    }

    //Return the azimuth of the wall normal in degrees, measured from +Y.
    public static double getWallAzimuth(ISchematicRoom room, IWallComponent wall) {
        if (wall == null)
            return 0;
        Vector3d wallNormal = wall.getNormal();
        if (wallNormal.lengthSquared() == 0)
            return 0;
        return Math.toDegrees(Util3D.angle0To2PI(Util3D.VEC3D_YPOS, wallNormal, Util3D.VEC3D_ZNEG));
    }

    /**
     * Collects root and every room reachable from it through flow paths whose element type is in
     * connectionTypes.
     */
    public static Set<ISchematicRoom> findConnectedZones(ISchematicRoom root, Set<FlowElement> connectionTypes) {
        Set<ISchematicRoom> linkedZones = new HashSet<>();
        findConnectedZones(root, linkedZones, connectionTypes);
        return linkedZones;
    }


    /**
     * Union of the flow paths of the given zones whose element type is in validTypes; a path
     * shared by two zones appears once in the set.
     */
    public static Set<FlowPath> findConnectedFlowPathsOfTypes(Set<ISchematicRoom> zones, Set<FlowElement> validTypes) {
        Set<FlowPath> connectedPaths = new HashSet<>();
        for (ISchematicRoom zone : zones) {
            connectedPaths.addAll(zone.getConnections(FlowPath.class).stream()
                    .filter(path -> validTypes.contains(path.getFlowElement()))
                    .collect(Collectors.toSet()));
        }

        return connectedPaths;
    }

    /**
     * Breadth-first walk in which linkedRooms is both the visited set and the result. A root
     * already in the set returns at once, so repeated calls with one set add only new regions.
     */
    public static void findConnectedZones(ISchematicRoom root, Set<ISchematicRoom> linkedRooms,
                                          Set<FlowElement> connectionTypes)
    {
        //if this room has already been visited, skip it
        if (linkedRooms.contains(root))
            return;

        Deque<ISchematicRoom> open = new ArrayDeque<>();
        open.add(root);
        linkedRooms.add(root);
        while (!open.isEmpty()) {
            ISchematicRoom room = open.removeFirst();

            //find all flow paths for this room, filtering by type first
            Collection<? extends FlowPath> paths = room.getConnections(FlowPath.class).stream()
                    .filter(path -> connectionTypes.contains(path.getFlowElement())).toList();
            //queue the start and end zones of each path that have not been visited yet
            for (FlowPath path : paths) {
                Pair<ISchematicRoom,ISchematicRoom> pathZones = path.getZones();
                // Set.add returning true means the zone was unseen, so each zone is queued at most
                // once; the ambient zone is never added or walked.
                if (pathZones.v1 != FlowPath.AMBIENT_ZONE && linkedRooms.add(pathZones.v1))
                    open.add(pathZones.v1);
                if (pathZones.v2 != FlowPath.AMBIENT_ZONE && linkedRooms.add(pathZones.v2))
                    open.add(pathZones.v2);
            }
        }
    }

    /**
     * Pair of connections produced by adjustElevation, possibly the unchanged inputs.
     */
    public record AdjustedElevation(FlowPath.Connection c1, FlowPath.Connection c2) {}

    /**
     * Moves the two connection points as close as their walls allow to the absolute elevation. Any
     * step that finds nothing usable returns the original connections.
     */
    public static AdjustedElevation adjustElevation(UnitDouble absElevation, FlowPath.Connection c1, FlowPath.Connection c2)
    {
        Runnable validateProgress = theUtil.getProgressValidator();
        Supplier<AdjustedElevation> unadjusted = () -> new AdjustedElevation(c1, c2);

        if (c1.wall() == null || c2.wall() == null)
            return unadjusted.get();

        Quad slice1 = getVerticalSlicingQuad(c1);
        if (slice1 == null)
            return unadjusted.get();

        validateProgress.run();

        List<WallSegment> segs1 = sliceWalls(slice1, c1.comp(), c1.wall());
        if (segs1.isEmpty())
            return unadjusted.get();

        validateProgress.run();
        // The elevation is read in the geometry length unit so it can be compared with model z
        // values.
        double elev = absElevation.get(Geometry.LENGTH_UNIT);

        //Same room
        if (c1.comp() == c2.comp() && c1.wall().equals(c2.wall())) {
            Function<WallSegment,Point3d> getNearestPt = seg -> {
                VRange zrange = seg.getZRange();
                double zclamped = zrange.clamp(elev);
                double zt = seg.getZT(zclamped);
                return seg.lineSeg().get(zt);
            };

            ToDoubleFunction<WallSegment> getNearestDist = seg -> {
                Point3d nearPt = getNearestPt.apply(seg);
                return Math.abs(nearPt.z - elev);
            };

            return segs1.stream()
                    .filter(seg -> seg.rooms.size() == 1 && seg.rooms.containsKey(c1.comp()))
                    .min((seg1, seg2) -> {
                        validateProgress.run();
                        double dist1 = getNearestDist.applyAsDouble(seg1);
                        double dist2 = getNearestDist.applyAsDouble(seg2);
                        return Double.compare(dist1, dist2);
                    }).map(seg -> {
                        Point3d pt = getNearestPt.apply(seg);
                        FlowPath.Connection conn = new FlowPath.Connection(pt, c1.normal(), c1.comp(), c1.wall());
                        return new AdjustedElevation(conn, conn);
                    }).orElseGet(unadjusted);
        }

        Quad slice2 = getVerticalSlicingQuad(c2);
        if (slice2 == null)
            return unadjusted.get();

        validateProgress.run();

        List<WallSegment> segs2 = sliceWalls(slice2, c2.comp(), c2.wall());
        if (segs2.isEmpty())
            return unadjusted.get();

        validateProgress.run();
        // Both segment lists are filtered against the same two rooms, so only segments between
        // c1's and c2's rooms remain for pairing.
        List<WallSegment> filteredSegs1 = filterOtherRooms(segs1, c1.comp(), c2.comp());
        if (filteredSegs1.isEmpty())
            return unadjusted.get();

        validateProgress.run();
        List<WallSegment> filteredSegs2 = filterOtherRooms(segs2, c1.comp(), c2.comp());
        if (filteredSegs2.isEmpty())
            return unadjusted.get();

        validateProgress.run();

        // matchZ is true, so findBestPoints places both points at elev when their ranges overlap
        // and it is reachable.
        Pair<FlowPath.Connection,FlowPath.Connection> bestPair = findBestPoints(
                c1.comp(), filteredSegs1, c2.comp(), filteredSegs2, elev, true);

        return new AdjustedElevation(bestPair.v1, bestPair.v2);
    }

    /**
     * Builds a vertical quad through the connection point that cuts across its wall. It extends
     * one normal-length to each side of the point and spans from 10% below the wall's bounds to
     * 10% above them. Returns null for unusable bounds, a missing normal or a degenerate quad.
     */
    public static Quad getVerticalSlicingQuad(FlowPath.Connection conn) {
        assert conn.wall() != null;
        AABox bounds = conn.wall().getBounds(conn.comp());
        if (!bounds.isValid() || bounds.isInfinite())
            return null;

        Vector3d normal = conn.normal();
        if (normal == null) {
            assert false;
            return null;
        }

        // Starting below the wall's minimum z makes the quad fully cover the wall's height; bounds
        // from z 0 to 3 give a quad from z -0.3 to 3.3.
        Point3d projPt = new Point3d(conn.p().x, conn.p().y, bounds.getMinZ() - bounds.getHeight() * 0.1);
        Point3d pt1 = Util3D.sub(projPt, normal);
        Point3d pt2 = Util3D.add(projPt, normal);
        Vector3d plusZ = new Vector3d(0, 0, bounds.getHeight() * 1.2);
        Point3d pt3 = Util3D.add(pt2, plusZ);
        Point3d pt4 = Util3D.add(pt1, plusZ);
        Quad result = new Quad(pt1, pt2, pt3, pt4);
        if (result.getNormalIfValid(true) == null)
            return null;
        else
            return result;
    }

    /**
     * Walks the iterator from its current position while entries sit at loc1's location, within
     * 1e-9, and returns the first one that is on a wall of another room. The walk stops at the
     * first entry at a different location, so matching entries must come consecutively.
     */
    public static RoomSnapConstraint.Location findSharedWallLocation(RoomSnapConstraint.Location loc1,
                                                                     Iterator<? extends RoomSnapConstraint.Location> it)
    {
        if (!loc1.isOnWall())
            return null;

        while (it.hasNext()) {
            RoomSnapConstraint.Location loc2 = it.next();
            if (!loc2.loc.epsilonEquals(loc1.loc, 1e-9))
                break;
            if (loc2.room != loc1.room && loc2.isOnWall())
                return loc2;
        }

        return null;
    }

    /**
     * Closed height interval with min no greater than max, used for the Z extent of wall segments.
     */
    public record VRange(double min, double max) {
        /**
         * Overlap of two ranges, or null if they are apart. Touching ends within tol give a
         * zero-length range: [0,2] with [2,5] gives [2,2], [0,3] with [2,5] gives [2,3], and [0,1]
         * with [2,5] gives null.
         */
        public VRange intersect(VRange range2, double tol) {
            var range1 = this;
            if (theUtil.eq(range1.max, range2.min, tol))
                return new VRange(range1.max, range1.max);
            else if (theUtil.eq(range1.min, range2.max, tol))
                return new VRange(range2.max, range2.max);
            else if (range1.max < range2.min || range1.min > range2.max)
                return null;

            return new VRange(Math.max(range1.min, range2.min), Math.min(range1.max, range2.max));
        }

        public double clamp(double v) {
            return Math.clamp(v, min, max);
        }

        public double length() {
            return max - min;
        }
    }

    /**
     * A wall crossed by a line test, with the crossing point.
     */
    public record WallIntersection(ISchematicRoom room, IWallComponent wall, Point3d isect) {}

    /**
     * A cut line on a wall together with each room whose wall borders it.
     */
    public record WallSegment(LineSeg lineSeg, Map<ISchematicRoom,IWallComponent> rooms)
    {
        public VRange getZRange() {
            return new VRange(Math.min(lineSeg().p1.z, lineSeg().p2.z),
                    Math.max(lineSeg().p1.z, lineSeg().p2.z));
        }

        /**
         * Parameter along the segment at height z, not clamped; p1.z=1, p2.z=3 and z=2 give 0.5. A
         * level segment returns 0, which is its p1 end.
         */
        public double getZT(double z) {
            double z1 = lineSeg().p1.z;
            double z2 = lineSeg().p2.z;
            double zdiff = z2 - z1;
            if (zdiff == 0)
                return 0;
            else
                return (z - z1) / zdiff;
        }
    }

    /**
     * A room with one of its walls, the value stored per group id in a wall patch model.
     */
    public record RoomWall(ISchematicRoom room, IWallComponent wall) {}
    /**
     * Merged model of one wall, the group id of that wall, and the map from every group id in the
     * model to its room and wall.
     */
    public record WallPatchModel(RoomWall originatingWall, Model model, int originatingId, Map<Integer,RoomWall> walls)
    {}

    /**
     * Builds the originating wall's model as group 0 and merges in every other room's wall in the
     * same plane, facing either way, whose bounds touch it; each merged wall gets the next id.
     * Returns null when the wall has no valid plane or no model.
     */
    public static WallPatchModel generateWallPatchModel(EvdatorData vd,
                                                        ISchematicRoom room, IWallComponent wall)
    {
        Runnable validateProgress = theUtil.getProgressValidator();

        // Converts a wall to a model and tags all its faces, edges and vertices with one id, so
        // later group tests can tell which wall a piece came from.
        var toModel = (TriFunction<ISchematicRoom,IWallComponent,Integer, Model>)(r, w, id) -> {
            Pair<Model, Face> nmt = w.toNmt(r, true);
            if (nmt == null)
                return null;

            int[] ids = new int[] { id };
            Model model = nmt.v1;
            model.getFaces().forEach(f -> f.groups = ids);
            model.getEdges().forEach(e -> e.groups = ids);
            model.getVerts().forEach(v -> v.groups = ids);
            return model;
        };

        MutableInt nextId = new MutableInt(0);
        // The originating wall always takes id 0, and nextId then starts handing out ids from 1.
        int roomId = nextId.val++;
        Plane3d wallPlane = wall.getPlane();
        if (!wallPlane.isValid())
            return null;

        Model model = toModel.apply(room, wall, roomId);
        if (model == null)
            return null;

        validateProgress.run();

        Map<Integer,RoomWall> idWallMap = new HashMap<>();
        RoomWall firstRoomWall = new RoomWall(room, wall);
        idWallMap.put(roomId, firstRoomWall);

        AABoxTest wallBounds = new AABoxTest(wall.getBounds(room), 1e-6);

        vd.geomLocation.getLocator().find(wallBounds, ISchematicRoom.class, 1, room2 -> {
            if (room2 == room)
                return;

            validateProgress.run();
            room2.getGeom().find(wallBounds, (FoundPrimitive prim, Containment containment) -> {
                validateProgress.run();

                IWallComponent wall2 = RoomUtil.getWall(prim.elements).orElse(null);
                if (wall2 == null)
                    return;

                //Check that boundaries of room are still intersecting
                if (wallBounds.test(wall2.getBounds(room2)).negative)
                    return;

                //Plane must be the same... face-to-face only
                Plane3d wall2Plane = wall2.getPlane();
                if (!wall2Plane.isValid())
                    return;

                // Planes must match within 1e-4, either directly or with reversed orientation, so
                // walls facing each other across a shared partition are included.
                if (!wall2Plane.epsilonEquals(wallPlane, 1e-4)
                        && !wall2Plane.epsilonEquals(wallPlane.negate(), 1e-4))
                    return;

                Model nextModel = toModel.apply(room2, wall2, nextId.val);
                if (nextModel == null)
                    return;

                validateProgress.run();
                //These two models overlap, and have valid planes.
                //Now add the other model to the basic model.
                model.merge(nextModel);
                // The id is recorded and then advanced only after a successful merge, so ids in
                // the map stay consecutive without gaps.
                idWallMap.put(nextId.val, new RoomWall(room2, wall2));
                ++nextId.val;
            });
        });

        validateProgress.run();
        //Delete anything that isn't originating from the original wall.
        List<Face> facesToRemove = model.getFaces().stream()
                .filter(f -> !NmtUtil.findGroup(f.groups, roomId)).toList();
        facesToRemove.forEach(f -> {
            validateProgress.run();
            model.deleteFace(f, true, true);
        });

        return new WallPatchModel(firstRoomWall, model, roomId, idWallMap);
    }
}
