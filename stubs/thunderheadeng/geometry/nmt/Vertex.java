/* Stand-in for the framework's non-manifold topology vertex (thunderheadeng.geometry.nmt). */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

public class Vertex implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public Point3d loc;
	public int[] groups = {};
	transient List<Edge> edges = new ArrayList<> ();

	Vertex (Point3d loc, int[] groups)
		{
		this.loc = loc;
		this.groups = groups;
		}

	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
		{
		in.defaultReadObject ();
		edges = new ArrayList<> ();
		}

	/** Edges that end here. */
	public List<Edge> getEdges ()
		{
		return Collections.unmodifiableList (edges);
		}

	/** True when one of the vertex's edges bounds the face. */
	public boolean isAdjacent (Face face)
		{
		for (Edge e : edges)
			if (e.faces.contains (face))
				return true;
		return false;
		}

	public boolean partOfGroup (int id)
		{
		return NmtUtil.findGroup (groups, id);
		}
	}
