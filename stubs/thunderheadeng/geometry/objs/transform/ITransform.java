/* Stand-in for the framework's transform (thunderheadeng.geometry.objs.transform): an affine map
 * held as a 4x4 matrix. a.concatenate(b) applies b first, then a. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface ITransform extends Serializable
	{
	/** Applies a transform to points and direction vectors. */
	public interface ITransformer
		{
		void transform (Point3d p);

		void transform (Vector3d v);

		default Point3d transformNew (Point3d p)
			{
			Point3d r = new Point3d (p);
			transform (r);
			return r;
			}

		default Vector3d transformNew (Vector3d v)
			{
			Vector3d r = new Vector3d (v);
			transform (r);
			return r;
			}
		}

	/** The matrix, or its inverse. */
	Matrix4d toMatrix (boolean inverse);

	default TransformInfo getInfo ()
		{
		return new TransformInfo (this);
		}

	default ITransform concatenate (ITransform next)
		{
		return TransformUtil.concat (this, next);
		}

	default boolean isIdentity ()
		{
		Matrix4d m = toMatrix (false), id = new Matrix4d ();
		id.setIdentity ();
		return m.equals (id);
		}

	default boolean isInvertible ()
		{
		double det = toMatrix (false).determinant ();
		return det != 0 && !Double.isNaN (det) && !Double.isInfinite (det);
		}
	}
