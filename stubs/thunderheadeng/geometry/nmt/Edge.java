/* Stand-in for the framework's non-manifold topology edge (thunderheadeng.geometry.nmt): a straight
 * curve between two vertices, with the faces it bounds. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.IParametric3D;

public class Edge implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public Vertex v1, v2;
	public IParametric3D curve;
	public int[] groups;
	/** Faces that use the edge, each once (rebuilt by the model when read from a stream). */
	public transient List<Face> faces = new ArrayList<> ();

	Edge (Vertex v1, Vertex v2, IParametric3D curve, int[] groups)
		{
		this.v1 = v1;
		this.v2 = v2;
		this.curve = curve;
		this.groups = groups;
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
