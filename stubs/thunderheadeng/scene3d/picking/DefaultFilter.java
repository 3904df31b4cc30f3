/* Stand-in for the 3D scene framework's pick filter by object type and primitive kind (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.EnumSet;
import java.util.Set;

public class DefaultFilter implements IIsectFilter
	{
	private final Class<?> d_type;
	private final Set<GeomType> d_geomTypes;

	/** Accepts every object and hit. */
	public DefaultFilter() { this (Object.class); }

	public DefaultFilter (Class<?> type) { this (type, GeomType.values()); }

	public DefaultFilter (Class<?> type, GeomType... geomTypes)
		{
		d_type = type;
		d_geomTypes = geomTypes.length == 0 ? EnumSet.allOf (GeomType.class) : EnumSet.of (geomTypes[0], geomTypes);
		}

	@Override public boolean acceptPickObject (Object obj) { return d_type.isInstance (obj); }

	@Override
	public boolean acceptIntersection (IsectInfo info)
		{
		return acceptPickObject (info.obj) && (info.searchType == null || d_geomTypes.contains (info.searchType));
		}
	}
