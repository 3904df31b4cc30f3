/* Stand-in for the framework's matrix transform (thunderheadeng.geometry.objs.transform). */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

public class MatrixXform implements ITransform
	{
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_matrix;

	public MatrixXform (Matrix4d matrix)
		{
		d_matrix = new Matrix4d (matrix);
		}

	@Override
	public Matrix4d toMatrix (boolean inverse)
		{
		Matrix4d m = new Matrix4d (d_matrix);
		if (inverse)
			m.invert ();
		return m;
		}
	}
