/* Stand-in for the framework's transform record (thunderheadeng.geometry.objs.transform): a
 * transform with its matrix worked out once. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class TransformInfo implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final ITransform xform;
	private final Matrix4d d_matrix;
	private final boolean d_identity;

	public TransformInfo (ITransform xform)
		{
		this.xform = xform;
		d_matrix = xform.toMatrix (false);
		d_identity = xform.isIdentity ();
		}

	public TransformInfo (Matrix4d matrix)
		{
		this (new MatrixXform (matrix));
		}

	/** A copy of the matrix. */
	public Matrix4d getMatrix ()
		{
		return new Matrix4d (d_matrix);
		}

	public boolean isIdentity ()
		{
		return d_identity;
		}

	public ITransform.ITransformer getTransformer ()
		{
		Matrix4d m = getMatrix ();
		return new ITransform.ITransformer ()
			{
			@Override
			public void transform (Point3d p)
				{
				m.transform (p);
				}

			@Override
			public void transform (Vector3d v)
				{
				m.transform (v);
				}
			};
		}
	}
