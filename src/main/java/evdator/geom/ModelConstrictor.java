package evdator.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;

/**
 * Finds the narrow places (constrictions) of a region: where a corner of its boundary comes closer
 * than a gap size to another part of the boundary across the region. Cutting the region there
 * closes the gaps.
 */
public class ModelConstrictor {
	/** Tells what an edge of the model is. */
	public interface IEdgeClassifier {
		/** An edge of the region's outline. */
		boolean isBoundary(Edge edge);

		/** An edge inside the region. */
		boolean isInternal(Edge edge);

		/** Whether the edge may be split by a new edge ending on it. */
		boolean canSplit(Edge edge);

		/** Whether new edges may end on this edge. */
		boolean isSplitTarget(Edge edge);
	}

	private static final double TOL = 1e-6;

	/**
	 * The cuts closing the gaps narrower than gapSize, each a polyline (here two points): from a
	 * boundary corner to the nearest point of another split target edge, where the cut runs
	 * through the region.
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier ecfr, double gapSize) {
		List<List<Point3d>> cuts = new ArrayList<>();
		List<Edge> targets = new ArrayList<>(model.getEdges(ecfr::isSplitTarget));
		for(Vertex v : model.getVerts()) {
			List<Edge> vEdges = v.getEdges();
			if(vEdges.stream().noneMatch(ecfr::isBoundary))
				continue;
			Point3d best = null;
			double bestDist = gapSize;
			for(Edge t : targets) {
				if(t.v1 == v || t.v2 == v || vEdges.stream().anyMatch(e -> e.v1 == t.v1 || e.v1 == t.v2 || e.v2 == t.v1 || e.v2 == t.v2))
					continue;
				Point3d q = closestOnSegment(t.v1.loc, t.v2.loc, v.loc);
				double d = q.distance(v.loc);
				boolean atEnd = q.distance(t.v1.loc) < TOL || q.distance(t.v2.loc) < TOL;
				if(d > TOL && d < bestDist && (atEnd || ecfr.canSplit(t)) && crossesRegion(model, v.loc, q)) {
					best = q;
					bestDist = d;
				}
			}
			if(best != null && !isDuplicate(cuts, v.loc, best))
				cuts.add(List.of(new Point3d(v.loc), best));
		}
		return cuts;
	}

	private static Point3d closestOnSegment(Point3d a, Point3d b, Point3d p) {
		Vector3d ab = Util3D.vector(a, b);
		double len2 = ab.lengthSquared();
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, Util3D.vector(a, p).dot(ab) / len2));
		return new Point3d(a.x + ab.x * t, a.y + ab.y * t, a.z + ab.z * t);
	}

	/** Whether the cut runs inside the region (its middle lies on a face). */
	private static boolean crossesRegion(Model model, Point3d a, Point3d b) {
		Point3d mid = new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
		return model.findFace(mid) != null;
	}

	private static boolean isDuplicate(List<List<Point3d>> cuts, Point3d a, Point3d b) {
		for(List<Point3d> c : cuts)
			if(c.get(0).distance(a) < TOL && c.get(1).distance(b) < TOL || c.get(0).distance(b) < TOL && c.get(1).distance(a) < TOL)
				return true;
		return false;
	}
}
