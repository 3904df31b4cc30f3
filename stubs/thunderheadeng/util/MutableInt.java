/* Stand-in for the framework's mutable int holder (thunderheadeng.util), e.g. a counter shared with
   lambdas. */
package thunderheadeng.util;

public final class MutableInt
	{
	public int val;

	public MutableInt (int val)
		{
		this.val = val;
		}

	@Override
	public String toString()
		{
		return Integer.toString (val);
		}
	}
