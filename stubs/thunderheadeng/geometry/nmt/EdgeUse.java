/* Stand-in for the framework's edge use (thunderheadeng.geometry.nmt): an edge as walked by a face
 * loop, forwards (orient true, v1 to v2) or backwards. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import thunderheadeng.geometry.IParametric3D;

public class EdgeUse implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse (Edge edge, boolean orient)
		{
		this.edge = edge;
		this.orient = orient;
		}

	public Vertex v1 ()
		{
		return orient ? edge.v1 : edge.v2;
		}

	public Vertex v2 ()
		{
		return orient ? edge.v2 : edge.v1;
		}

	/** The curve in walking direction. */
	public IParametric3D curve ()
		{
		return orient ? edge.curve : edge.curve.reverse ();
		}
	}
