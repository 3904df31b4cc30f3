/* Stand-in for the framework's transform factory (thunderheadeng.geometry.objs.transform). Angles
 * are in radians. */
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public final class TransformUtil
	{
	public static final ITransform IDENTITY = IdentityXform.INSTANCE;

	/** Accepts transforms that change lengths (scale, including mirror with scale). */
	public static final Predicate<ITransform> SCALING_FILTER = x -> {
		Matrix4d m = x.toMatrix (false);
		Matrix3d r = new Matrix3d ();
		m.getRotationScale (r);
		Vector3d[] cols = { new Vector3d (r.m00, r.m10, r.m20), new Vector3d (r.m01, r.m11, r.m21), new Vector3d (r.m02, r.m12, r.m22) };
		for (Vector3d c : cols)
			if (Math.abs (c.length () - 1) > 1e-9)
				return true;
		return false;
	};

	private TransformUtil ()
		{
		}

	/** Transforms applied one after another; the parts are kept so they can be searched. */
	private static final class Concat implements ITransform
		{
		private static final long serialVersionUID = 1L;
		/** In order of matrix multiplication: the last part applies first. */
		final List<ITransform> parts;

		Concat (List<ITransform> parts)
			{
			this.parts = List.copyOf (parts);
			}

		@Override
		public Matrix4d toMatrix (boolean inverse)
			{
			Matrix4d m = new Matrix4d ();
			m.setIdentity ();
			for (ITransform t : parts)
				m.mul (t.toMatrix (false));
			if (inverse)
				m.invert ();
			return m;
			}
		}

	static ITransform concat (ITransform a, ITransform b)
		{
		if (a.isIdentity ())
			return b;
		if (b.isIdentity ())
			return a;
		List<ITransform> parts = new ArrayList<> ();
		for (ITransform t : new ITransform[] { a, b })
			if (t instanceof Concat c)
				parts.addAll (c.parts);
			else
				parts.add (t);
		return new Concat (parts);
		}

	/** The last applied part (searching from the last to the first applied) that the filter accepts, or null. */
	public static ITransform findTransformLastToFirst (ITransform xform, Predicate<? super ITransform> filter)
		{
		if (xform instanceof Concat c)
			{
			for (ITransform t : c.parts)
				{
				ITransform found = findTransformLastToFirst (t, filter);
				if (found != null)
					return found;
				}
			return null;
			}
		return filter.test (xform) ? xform : null;
		}

	public static ITransform translate (Tuple3d v)
		{
		return translate (v.x, v.y, v.z);
		}

	public static ITransform translate (double x, double y, double z)
		{
		Matrix4d m = new Matrix4d ();
		m.setIdentity ();
		m.setTranslation (new Vector3d (x, y, z));
		return new MatrixXform (m);
		}

	public static ITransform scale (double sx, double sy, double sz)
		{
		Matrix4d m = new Matrix4d ();
		m.setIdentity ();
		m.m00 = sx;
		m.m11 = sy;
		m.m22 = sz;
		return new MatrixXform (m);
		}

	/** Right-handed turn by angle about the axis (ax, ay, az) through the origin. */
	public static ITransform rotate (double ax, double ay, double az, double angle)
		{
		Vector3d axis = new Vector3d (ax, ay, az);
		axis.normalize ();
		Matrix4d m = new Matrix4d ();
		m.set (new AxisAngle4d (axis, angle));
		return new MatrixXform (m);
		}
	}
