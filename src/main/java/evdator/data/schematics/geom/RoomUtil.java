package evdator.data.schematics.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.geom.Geometry;

/**
 * Operations on room floor models: faces on a level plane, edges of group 1 being the room's
 * boundary (the bottoms of its walls).
 */
public class RoomUtil {
	/** cleanup: delete edges bounding no face */
	public static final int CLEAN_DANGLING_EDGES = 1;
	/** cleanup: delete faces without area */
	public static final int CLEAN_EMPTY_FACES = 2;
	/** cleanup: delete edges lying inside one face */
	public static final int CLEAN_INTERNAL_EDGES = 4;
	/** cleanup: join the two straight edges at a vertex where they continue in a straight line */
	public static final int CLEAN_SURPLUS_VERTICES = 8;
	/** cleanup: turn faces to face up */
	public static final int CLEAN_ORIENT = 16;

	private static final double TOL = 1e-9;

	/**
	 * The model cleaned as the options (CLEAN_* bits) say; edges accepted by inUse are kept. The
	 * model itself when nothing needs cleaning, else a cleaned copy.
	 */
	public static Model cleanup(Model model, int options, Predicate<? super Edge> inUse) {
		if(model == null || !needsCleanup(model, options, inUse))
			return model;
		Model m = model.clone();
		if((options & CLEAN_EMPTY_FACES) != 0)
			for(Face f : new ArrayList<>(m.getFaces(f -> f.getArea() < TOL)))
				m.deleteFace(f, false, false);
		if((options & CLEAN_INTERNAL_EDGES) != 0)
			for(Face f : new ArrayList<>(m.getFaces()))
				for(Edge e : f.getInternalEdges())
					if(!inUse.test(e))
						m.removeEdgeFromFace(e);
		if((options & (CLEAN_DANGLING_EDGES | CLEAN_INTERNAL_EDGES)) != 0)
			for(Edge e : new ArrayList<>(m.getEdges(e -> e.faces.isEmpty() && !inUse.test(e))))
				m.deleteEdge(e, true);
		if((options & CLEAN_SURPLUS_VERTICES) != 0)
			for(thunderheadeng.geometry.nmt.Vertex v : new ArrayList<>(m.getVerts()))
				if(isSurplus(v, inUse))
					m.removeVertex(v);
		if((options & CLEAN_ORIENT) != 0)
			ensureProperFaceOrient(m);
		return m;
	}

	private static boolean needsCleanup(Model m, int options, Predicate<? super Edge> inUse) {
		return (options & CLEAN_EMPTY_FACES) != 0 && !m.getFaces(f -> f.getArea() < TOL).isEmpty()
				|| (options & CLEAN_INTERNAL_EDGES) != 0 && m.getFaces().stream().anyMatch(f -> f.getInternalEdges().stream().anyMatch(inUse.negate()))
				|| (options & CLEAN_DANGLING_EDGES) != 0 && !m.getEdges(e -> e.faces.isEmpty() && !inUse.test(e)).isEmpty()
				|| (options & CLEAN_SURPLUS_VERTICES) != 0 && m.getVerts().stream().anyMatch(v -> isSurplus(v, inUse))
				|| (options & CLEAN_ORIENT) != 0 && m.getFaces().stream().anyMatch(f -> f.plane.c < 0);
	}

	/** A vertex joining just two straight edges of the same groups and faces that continue in line. */
	private static boolean isSurplus(thunderheadeng.geometry.nmt.Vertex v, Predicate<? super Edge> inUse) {
		List<Edge> edges = v.getEdges();
		if(edges.size() != 2)
			return false;
		Edge e1 = edges.get(0), e2 = edges.get(1);
		if(e1 == e2 || inUse.test(e1) || inUse.test(e2) || !java.util.Arrays.equals(e1.groups, e2.groups)
				|| !new java.util.HashSet<>(e1.faces).equals(new java.util.HashSet<>(e2.faces)))
			return false;
		Point3d a = e1.v1 == v ? e1.v2.loc : e1.v1.loc, b = e2.v1 == v ? e2.v2.loc : e2.v1.loc;
		Vector3d ab = Util3D.vector(a, b), av = Util3D.vector(a, v.loc);
		double len = ab.length();
		return len > TOL && Util3D.cross(ab, av).length() / len < 1e-6 && av.dot(ab) > 0 && av.length() < len;
	}

	/** Turns every face whose normal points down to point up. */
	public static void ensureProperFaceOrient(Model model) {
		for(Face f : model.getFaces())
			if(f.plane.c < 0)
				f.reverse();
	}

	/**
	 * The model split into its pieces: faces joined by an inner edge (not of boundary group 1) stay
	 * together, a boundary edge between two faces (e.g. one closing a gap) parts them. Just the
	 * model when it is one piece.
	 */
	public static List<Model> separate(Model model) {
		List<Set<Face>> pieces = new ArrayList<>();
		Set<Face> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for(Face start : model.getFaces()) {
			if(!seen.add(start))
				continue;
			Set<Face> piece = Collections.newSetFromMap(new IdentityHashMap<>());
			Deque<Face> open = new ArrayDeque<>(List.of(start));
			piece.add(start);
			while(!open.isEmpty())
				for(Edge e : edgesOf(open.removeFirst()))
					for(Face f : e.partOfGroup(1) ? List.<Face>of() : e.faces)
						if(seen.add(f)) {
							piece.add(f);
							open.add(f);
						}
			pieces.add(piece);
		}
		if(pieces.size() <= 1)
			return List.of(model);
		List<Model> result = new ArrayList<>();
		for(Set<Face> piece : pieces)
			result.add(model.clone(v -> piece.stream().anyMatch(v::isAdjacent), e -> e.faces.stream().anyMatch(piece::contains), piece::contains));
		return result;
	}

	private static List<Edge> edgesOf(Face f) {
		List<Edge> edges = new ArrayList<>();
		f.edgeLoops.forEach(l -> l.edges.forEach(eu -> edges.add(eu.edge)));
		return edges;
	}

	/** True when faces of the model overlap one another (seen from above). */
	public static boolean overlapsSelf(Model model) {
		List<Face> faces = new ArrayList<>(model.getFaces());
		for(int i = 0; i < faces.size(); i++)
			for(int j = i + 1; j < faces.size(); j++)
				if(overlap(model, faces.get(i), faces.get(j)))
					return true;
		return false;
	}

	private static boolean overlap(Model model, Face f1, Face f2) {
		AABox b1 = f1.getBounds(), b2 = f2.getBounds();
		if(b1.getMinX() >= b2.getMaxX() - TOL || b2.getMinX() >= b1.getMaxX() - TOL
				|| b1.getMinY() >= b2.getMaxY() - TOL || b2.getMinY() >= b1.getMaxY() - TOL)
			return false;
		Point3d p1 = model.findPointInFace(f1), p2 = model.findPointInFace(f2);
		if(p1 != null && model.testPointOnFace(f2, p1).inside || p2 != null && model.testPointOnFace(f1, p2).inside)
			return true;
		for(Edge e1 : edgesOf(f1))
			for(Edge e2 : edgesOf(f2))
				if(crosses(e1.v1.loc, e1.v2.loc, e2.v1.loc, e2.v2.loc))
					return true;
		return false;
	}

	/** Proper crossing of two segments in XY (touching at ends or overlapping in line does not count). */
	private static boolean crosses(Point3d a, Point3d b, Point3d c, Point3d d) {
		double d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
		return d1 * d2 < -TOL && d3 * d4 < -TOL;
	}

	private static double side(Point3d p, Point3d q, Point3d r) {
		return (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x);
	}

	/** The corners of the wall standing on the edge use: bottom start, bottom end, top end, top start. */
	private static Point3d[] wallCorners(EdgeUse eu, UnitDouble height) {
		Vector3d up = new Vector3d(0, 0, height.getValue(Geometry.LENGTH_UNIT));
		Point3d p1 = eu.v1().loc, p2 = eu.v2().loc;
		return new Point3d[] {new Point3d(p1), new Point3d(p2), Util3D.add(p2, up), Util3D.add(p1, up)};
	}

	public static IPolygon getWallPoly(EdgeUse eu, UnitDouble height) {
		return PolyUtil.newPoly(new Point3d[][] {wallCorners(eu, height)});
	}

	/** The wall as a model of one face; null when the wall has no area. */
	public static Pair<Model, Face> getWallNmtGeom(EdgeUse eu, UnitDouble height) {
		Point3d[] corners = wallCorners(eu, height);
		Plane3d plane = Util3D.simplePolygonPlane(List.of(corners), true, 1e-12);
		Model model = new Model();
		if(plane == null || !model.addPolygonFace(0, plane, corners) || model.getFaces().isEmpty())
			return null;
		return new Pair<>(model, model.getFaces().iterator().next());
	}

	public static Optional<ISchematicRoom.IWallComponent> getWall(IPrimElements elements) {
		return getComponent(elements, ISchematicRoom.IWallComponent.class);
	}

	/** The room component of a primitive, if it is of the type. */
	public static <T extends ISchematicRoom.IComponent> Optional<T> getComponent(IPrimElements elements, Class<T> type) {
		if(elements == null)
			return Optional.empty();
		return elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).filter(type::isInstance).map(type::cast);
	}
}
