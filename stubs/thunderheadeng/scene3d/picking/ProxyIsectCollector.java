/* Stand-in for the 3D scene framework's forwarding hit collector (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public class ProxyIsectCollector implements IIsectCollector
	{
	protected final IIsectCollector base;

	public ProxyIsectCollector (IIsectCollector base) { this.base = base; }

	@Override public void validate() throws CancellationException { base.validate(); }
	@Override public void addNonFace (Object obj, Point3d p, GeomType type, int primIx, IPrimElements el) { base.addNonFace (obj, p, type, primIx, el); }
	@Override public void addInfinite (Object obj, Point3d p, GeomType type, IPrimitive prim) { base.addInfinite (obj, p, type, prim); }

	@Override
	public void addFace (Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements el, IPrimProps props)
		{
		base.addFace (obj, p, primIx, getPrim, getNormal, el, props);
		}
	}
