/* Stand-in for the framework's box geometry (thunderheadeng.geometry.objs): six outward-facing
 * quads of an axis-aligned box, in the order -x, +x, -y, +y, -z, +z. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

public class AABoxGeom extends AGeom
	{
	private static final long serialVersionUID = 1L;
	/** Corner numbers (bit 0 x, bit 1 y, bit 2 z) of each face, counter-clockwise from outside. */
	private static final int[][] FACES = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 2, 3, 1 }, { 4, 5, 7, 6 } };

	private final AABox d_box;

	public AABoxGeom (AABox box)
		{
		d_box = new AABox (box);
		}

	/** Face index of each face name (-x, +x, -y, +y, -z, +z). */
	public int[] getNameToIndexFaceOrder ()
		{
		return new int[] { 0, 1, 2, 3, 4, 5 };
		}

	private Point3d corner (int i)
		{
		return new Point3d ((i & 1) == 0 ? d_box.getMinX () : d_box.getMaxX (), (i & 2) == 0 ? d_box.getMinY () : d_box.getMaxY (),
			(i & 4) == 0 ? d_box.getMinZ () : d_box.getMaxZ ());
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		if (!d_box.isValid ())
			return;
		for (int[] f : FACES)
			result.mark (new Quad (corner (f[0]), corner (f[1]), corner (f[2]), corner (f[3])), Containment.INSIDE);
		}

	@Override
	public int getNumPrims (int types)
		{
		return (types & 1) != 0 && d_box.isValid () ? 6 : 0;
		}

	@Override
	public AABox getBoundingBox (AABox aabb)
		{
		return aabb.add (d_box);
		}

	@Override
	public boolean isShell ()
		{
		return true;
		}

	@Override
	public boolean isAxisAlignedBlock (TransformInfo parentXform)
		{
		return parentXform == null || axisAligned (parentXform.getMatrix ());
		}

	private static boolean axisAligned (Matrix4d m)
		{
		double[][] r = { { m.m00, m.m01, m.m02 }, { m.m10, m.m11, m.m12 }, { m.m20, m.m21, m.m22 } };
		for (double[] row : r)
			{
			int nonzero = 0;
			for (double v : row)
				if (Math.abs (v) > 1e-12)
					nonzero++;
			if (nonzero != 1)
				return false;
			}
		return true;
		}

	/** Stays a box under scaling, translation and axis swaps; otherwise becomes a quad mesh. */
	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Matrix4d m = ti.getMatrix ();
		if (axisAligned (m))
			{
			AABox b = new AABox ();
			for (int i = 0; i < 8; i++)
				{
				Point3d p = corner (i);
				m.transform (p);
				b.add (p);
				}
			return new AABoxGeom (b);
			}
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++)
			v[i] = corner (i);
		int[] ix = new int[24];
		for (int f = 0; f < 6; f++)
			System.arraycopy (FACES[f], 0, ix, f * 4, 4);
		return new Mesh (v, ix, (byte) 3, Mesh.SHELL).transform (ti, options);
		}
	}
