/* Stand-in for the 3D scene framework's mesh simplifier (thunderheadeng.scene3d.geom). The renderer's mesh reduction is not
   rebuilt: simplifyAll counts the primitives it was given and hands back no simplified geometry. */
package thunderheadeng.scene3d.geom;

import java.util.Collection;
import java.util.Map;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;

public final class SharedGeomSimplifier
	{
	private SharedGeomSimplifier() { }

	/** tolerance: largest allowed move of a surface (model length); maxAngle: largest normal change (degrees). */
	public record Params (double tolerance, double maxAngle, boolean keepBoundaries)
		{
		public static Params getDefault() { return new Params (0.01, 5, true); }
		}

	public record InputGeom (Object obj, IGeomNode node, IPropsSrc props, ITransform xform) { }

	public record OutputGeom (IGeomNode node, IPropsSrc props) { }

	public record SimplifyGeometryResults (Map<InputGeom, OutputGeom> simplifiedGeoms, int inputPrims, int outputPrims)
		{
		public boolean wasSimplified() { return !simplifiedGeoms.isEmpty(); }
		}

	public static SimplifyGeometryResults simplifyAll (Collection<InputGeom> geoms, Params params)
		{
		int prims = 0;
		for (InputGeom g : geoms)
			prims += g.node().getNumPrims (7);
		return new SimplifyGeometryResults (Map.of(), prims, prims);
		}
	}
