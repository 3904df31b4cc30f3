/* Stand-in for the framework's topology face (thunderheadeng.geometry.nmt): a planar region bounded
 * by loops of edge uses, the first loop outer and counter-clockwise about the plane normal. An edge
 * walked both ways by one face lies inside it (an internal edge). */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;

public class Face implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<> ();
	public int[] groups;

	Face (Plane3d plane, int[] groups)
		{
		this.plane = plane;
		this.groups = groups;
		}

	public boolean partOfGroup (int id)
		{
		return NmtUtil.findGroup (groups, id);
		}

	public void addGroup (int id)
		{
		groups = NmtUtil.union (groups, new int[] { id });
		}

	public void removeGroups (int[] ids)
		{
		groups = NmtUtil.remove (groups, ids);
		}

	/** Edge uses of all loops. */
	List<EdgeUse> uses ()
		{
		List<EdgeUse> r = new ArrayList<> ();
		for (FaceLoop l : edgeLoops)
			r.addAll (l.edges);
		return r;
		}

	/** The loops as points (the start of each edge use). */
	Point3d[][] loopPoints ()
		{
		List<Point3d[]> r = new ArrayList<> ();
		for (FaceLoop l : edgeLoops)
			if (!l.edges.isEmpty ())
				r.add (l.edges.stream ().map (eu -> eu.v1 ().loc).toArray (Point3d[]::new));
		return r.toArray (new Point3d[0][]);
		}

	/** Edges walked both ways by this face. */
	public List<Edge> getInternalEdges ()
		{
		Map<Edge,Integer> count = new IdentityHashMap<> ();
		List<Edge> r = new ArrayList<> ();
		for (EdgeUse eu : uses ())
			if (count.merge (eu.edge, 1, Integer::sum) == 2)
				r.add (eu.edge);
		return r;
		}

	public boolean isInternalEdge (Edge edge)
		{
		int n = 0;
		for (EdgeUse eu : uses ())
			if (eu.edge == edge)
				n++;
		return n > 1;
		}

	public double getArea ()
		{
		Vector3d n = plane.getNormal ();
		double area = 0;
		for (FaceLoop l : edgeLoops)
			{
			Vector3d s = new Vector3d ();
			for (EdgeUse eu : l.edges)
				{
				Point3d p = eu.v1 ().loc, q = eu.v2 ().loc;
				s.x += (p.y - q.y) * (p.z + q.z);
				s.y += (p.z - q.z) * (p.x + q.x);
				s.z += (p.x - q.x) * (p.y + q.y);
				}
			area += s.dot (n) * 0.5;
			}
		return Math.abs (area);
		}

	public AABox getBounds ()
		{
		AABox b = new AABox ();
		for (EdgeUse eu : uses ())
			b.add (eu.v1 ().loc);
		return b;
		}

	/** The face as a polygon. */
	public IPolygon toGeomFace ()
		{
		return PolyUtil.newPoly (loopPoints ());
		}

	/** Turns the face over: the normal flips and every loop runs the other way. */
	public void reverse ()
		{
		plane = plane.negate ();
		for (FaceLoop l : edgeLoops)
			{
			List<EdgeUse> rev = new ArrayList<> ();
			for (EdgeUse eu : l.edges)
				rev.add (new EdgeUse (eu.edge, !eu.orient));
			Collections.reverse (rev);
			l.edges.clear ();
			l.edges.addAll (rev);
			}
		}
	}
