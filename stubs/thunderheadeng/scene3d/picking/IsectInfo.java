/* Stand-in for the 3D scene framework's pick/snap hit (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public class IsectInfo
	{
	/** Screen-space closeness of a hit: depth and pixel distance from the cursor. */
	public record Proximity (double zDist, double screenDist)
		{
		public double getZDist() { return zDist; }
		}

	public final GeomType searchType;
	public final Object obj;
	public final Point3d isectPoint;
	public final Supplier<?> getPrim;
	/** Null when the hit has no face normal. */
	public final Supplier<Vector3d> getFaceNormal;
	public final IPrimElements elements;
	public final IPrimProps props;
	public final Proximity prox;

	public IsectInfo (GeomType searchType, Object obj, Point3d isectPoint, Supplier<?> getPrim, Supplier<Vector3d> getFaceNormal,
		IPrimElements elements, IPrimProps props, Proximity prox)
		{
		this.searchType = searchType;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.getPrim = getPrim;
		this.getFaceNormal = getFaceNormal;
		this.elements = elements;
		this.props = props;
		this.prox = prox;
		}

	/** The same hit at another point. */
	public IsectInfo moveTo (Point3d p) { return new IsectInfo (searchType, obj, p, getPrim, getFaceNormal, elements, props, prox); }
	}
