/* Stand-in for the framework's identity transform (thunderheadeng.geometry.objs.transform). */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

public final class IdentityXform implements ITransform
	{
	private static final long serialVersionUID = 1L;
	public static final IdentityXform INSTANCE = new IdentityXform ();

	private IdentityXform ()
		{
		}

	private Object readResolve ()
		{
		return INSTANCE;
		}

	@Override
	public Matrix4d toMatrix (boolean inverse)
		{
		Matrix4d m = new Matrix4d ();
		m.setIdentity ();
		return m;
		}

	@Override
	public boolean isIdentity ()
		{
		return true;
		}

	@Override
	public ITransform concatenate (ITransform next)
		{
		return next;
		}
	}
