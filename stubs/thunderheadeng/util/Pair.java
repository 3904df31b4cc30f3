/* Stand-in for the framework's pair (thunderheadeng.util): two values v1 and v2, equal when both are. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<X,Y> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final X v1;
	public final Y v2;

	public Pair (X v1, Y v2)
		{
		this.v1 = v1;
		this.v2 = v2;
		}

	/** The pair with v1 and v2 exchanged. */
	public Pair<Y,X> swap()
		{
		return new Pair<> (v2, v1);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof Pair<?,?> p && Objects.equals (v1, p.v1) && Objects.equals (v2, p.v2);
		}

	@Override
	public int hashCode()
		{
		return Objects.hashCode (v1) * 31 + Objects.hashCode (v2);
		}

	@Override
	public String toString()
		{
		return "(" + v1 + ", " + v2 + ")";
		}
	}
