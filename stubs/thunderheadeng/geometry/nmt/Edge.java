/* Stand-in for the framework's non-manifold topology edge (thunderheadeng.geometry.nmt): a straight
 * curve between two vertices, with the faces it bounds. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;

public class Edge implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public Vertex v1, v2;
	/** The straight curve from v1 to v2, following the vertices when they move. */
	public IParametric3D curve = new Curve ();
	public int[] groups;
	/** Faces that use the edge, each once (rebuilt by the model when read from a stream). */
	public transient List<Face> faces = new ArrayList<> ();

	Edge (Vertex v1, Vertex v2, int[] groups)
		{
		this.v1 = v1;
		this.v2 = v2;
		this.groups = groups;
		}

	private class Curve implements IParametric3D, Serializable
		{
		private static final long serialVersionUID = 1L;

		private LineSeg3D seg ()
			{
			return new LineSeg3D (v1.loc, v2.loc);
			}

		@Override
		public Point3d get (double t)
			{
			return seg ().get (t);
			}

		@Override
		public boolean isLinear ()
			{
			return true;
			}

		@Override
		public double length ()
			{
			return v1.loc.distance (v2.loc);
			}

		@Override
		public IParametric3D transform (Matrix4d m)
			{
			return seg ().transform (m);
			}

		@Override
		public IParametric3D reverse ()
			{
			return seg ().reverse ();
			}

		@Override
		public IParametric2D projectToPlane (Plane3d plane, Matrix4d wlXform)
			{
			return seg ().projectToPlane (plane, wlXform);
			}
		}

	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
		{
		in.defaultReadObject ();
		faces = new ArrayList<> ();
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
	}
