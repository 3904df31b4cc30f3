package evdator.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/** Intersections of lines with shapes in the plane. */
public class Inter2D {
	/** A curve that is not straight is followed through this many chords. */
	private static final int CURVE_STEPS = 32;

	/**
	 * Cuts the line p + t·dir with the closed polygon bounded by the given curves (in any order).
	 * Returns the parameter intervals {t0, t1} of the line that lie inside the polygon, in
	 * increasing t. A point where the line only touches the boundary gives an interval of length
	 * zero; hits closer than tol (in length) count as one.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d p, Vector2d dir, double tol) {
		List<double[]> result = new ArrayList<>();
		double dirLen = dir.length();
		if (dirLen == 0.0)
			return result;
		List<Point2d[]> edges = toEdges(poly);

		List<Double> ts = new ArrayList<>();
		for (Point2d[] e : edges)
			addHits(p, dir, e[0], e[1], tol, ts);
		ts.sort(null);
		double tTol = tol / dirLen;
		List<Double> hits = new ArrayList<>();
		for (double t : ts)
			if (hits.isEmpty() || t - hits.get(hits.size() - 1) > tTol)
				hits.add(t);

		boolean[] touched = new boolean[hits.size()];
		for (int m = 0; m + 1 < hits.size(); ++m) {
			double t0 = hits.get(m), t1 = hits.get(m + 1);
			double mid = 0.5 * (t0 + t1);
			if (!contains(edges, new Point2d(p.x + mid * dir.x, p.y + mid * dir.y)))
				continue;
			// An inside stretch that follows another one is joined to it.
			if (!result.isEmpty() && result.get(result.size() - 1)[1] == t0)
				result.get(result.size() - 1)[1] = t1;
			else
				result.add(new double[] { t0, t1 });
			touched[m] = touched[m + 1] = true;
		}
		for (int m = 0; m < hits.size(); ++m)
			if (!touched[m]) {
				double t = hits.get(m);
				int at = 0;
				while (at < result.size() && result.get(at)[0] < t)
					++at;
				result.add(at, new double[] { t, t });
			}
		return result;
	}

	/** The boundary as straight segments. */
	private static List<Point2d[]> toEdges(List<? extends IParametric2D> poly) {
		List<Point2d[]> edges = new ArrayList<>();
		for (IParametric2D c : poly) {
			int steps = c.isLinear() ? 1 : CURVE_STEPS;
			Point2d prev = c.get(0.0);
			for (int m = 1; m <= steps; ++m) {
				Point2d next = c.get((double) m / steps);
				edges.add(new Point2d[] { prev, next });
				prev = next;
			}
		}
		return edges;
	}

	/** Adds the line parameters where p + t·d meets the segment a-b. */
	private static void addHits(Point2d p, Vector2d d, Point2d a, Point2d b, double tol, List<Double> ts) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double apx = a.x - p.x, apy = a.y - p.y;
		double denom = d.x * ey - d.y * ex;
		double dd = d.x * d.x + d.y * d.y;
		double eLen = Math.sqrt(ex * ex + ey * ey);
		if (Math.abs(denom) <= 1e-12 * Math.sqrt(dd) * Math.max(eLen, 1e-300)) {
			// parallel: only a segment on the line itself is hit, at both of its ends
			double off = Math.abs(apx * d.y - apy * d.x) / Math.sqrt(dd);
			if (off <= tol) {
				ts.add((apx * d.x + apy * d.y) / dd);
				ts.add(((b.x - p.x) * d.x + (b.y - p.y) * d.y) / dd);
			}
			return;
		}
		double t = (apx * ey - apy * ex) / denom;
		double s = (apx * d.y - apy * d.x) / denom;
		double sTol = eLen > 0 ? tol / eLen : 0;
		if (s >= -sTol && s <= 1.0 + sTol)
			ts.add(t);
	}

	/** Even-odd test of a point against the boundary segments. */
	private static boolean contains(List<Point2d[]> edges, Point2d q) {
		boolean inside = false;
		for (Point2d[] e : edges) {
			Point2d a = e[0], b = e[1];
			if ((a.y > q.y) != (b.y > q.y)) {
				double x = a.x + (q.y - a.y) * (b.x - a.x) / (b.y - a.y);
				if (x > q.x)
					inside = !inside;
			}
		}
		return inside;
	}
}
