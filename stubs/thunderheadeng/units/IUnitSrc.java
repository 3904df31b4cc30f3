/* Stand-in for the framework's unit source (thunderheadeng.units): supplies the unit a value is
 * shown and edited in, e.g. the length unit of the current unit system. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public interface IUnitSrc
	{
	Unit getUnit();
	}
