/* Stand-in for the framework's simple comparison editor (thunderheadeng.gui.framework.property): an
 * editor whose test looks at a single uniform value; objects without one never match. */
package thunderheadeng.gui.framework.property;

import java.util.function.Predicate;

import thunderheadeng.util.PropValue;

public interface ISimplePropComparisonEd<ObjT,ValT> extends IPropComparisonEd<ObjT,ValT>
	{
	Predicate<ValT> getSimplePredicate ();

	@Override
	default Predicate<PropValue<ValT>> getPredicate ()
		{
		Predicate<ValT> test = getSimplePredicate();
		return val -> val.isUniform() && test.test (val.get());
		}
	}
