/* Stand-in for the framework's transform degrees of freedom (thunderheadeng.geometry.objs): which
 * transforms a geometry accepts. */
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.objs.transform.ITransform;

@FunctionalInterface
public interface IDOF
	{
	/** Accepts every transform. */
	IDOF FREE = xform -> true;

	boolean allows (ITransform xform);

	/** Allows what every member allows. */
	static IDOF group (Collection<? extends IDOF> dofs)
		{
		List<IDOF> list = List.copyOf (dofs);
		if (list.size () == 1)
			return list.get (0);
		return xform -> list.stream ().allMatch (d -> d.allows (xform));
		}
	}
