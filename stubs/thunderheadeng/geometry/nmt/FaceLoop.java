/* Stand-in for the framework's face loop (thunderheadeng.geometry.nmt): a closed walk of edge
 * uses, or a lone vertex (vert) inside a face. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FaceLoop implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges = new ArrayList<> ();
	public Vertex vert;
	}
