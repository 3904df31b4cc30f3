/* Stand-in for the framework's box search test (thunderheadeng.geometry): bounds against a box
 * grown by a tolerance. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest<AABox>
	{
	public final AABox box;
	public final double tol;

	public AABoxTest (AABox box, double tol)
		{
		this.box = new AABox (box);
		this.tol = tol;
		}

	@Override
	public Containment test (AABox bounds)
		{
		return box.test (bounds, tol);
		}
	}
