/* Stand-in for the 3D scene framework's kind of picked primitive (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

public enum GeomType
	{
	VERTEX (false), EDGE (false), FACE (true), INFINITE (false);

	/** True when the hit lies on a face. */
	public final boolean fromFace;

	GeomType (boolean fromFace) { this.fromFace = fromFace; }
	}
