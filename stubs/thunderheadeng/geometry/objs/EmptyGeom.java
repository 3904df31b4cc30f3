/* Stand-in for the framework's empty geometry (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;

public final class EmptyGeom extends AGeom
	{
	private static final long serialVersionUID = 1L;
	public static final EmptyGeom INSTANCE = new EmptyGeom ();

	private EmptyGeom ()
		{
		}

	private Object readResolve ()
		{
		return INSTANCE;
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		return this;
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		}
	}
