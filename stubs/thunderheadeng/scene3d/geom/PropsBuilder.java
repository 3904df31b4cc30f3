/* Stand-in for the 3D scene framework's props builder (thunderheadeng.scene3d.geom): run-length list of primitive props. */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropsBuilder implements IPropsSrc, Serializable
	{
	private static final long serialVersionUID = 1L;
	private final List<IPrimProps> d_props = new ArrayList<>();
	/** End index (exclusive) of each run. */
	private final List<Integer> d_ends = new ArrayList<>();

	public void add (IPrimProps props) { add (props, 1); }

	/** Appends count primitives taking their props from src (a single IPrimProps gives them all the same props). */
	public void add (IPropsSrc src, int count)
		{
		for (int offset = 0; offset < count; )
			{
			int n = Math.max (1, src.getUniformCount (offset, count - offset));
			addRun (src.get (offset), n);
			offset += n;
			}
		}

	private void addRun (IPrimProps props, int count)
		{
		int last = d_props.size() - 1;
		if (last >= 0 && d_props.get (last).equals (props))
			d_ends.set (last, d_ends.get (last) + count);
		else
			{
			d_props.add (props);
			d_ends.add (size() + count);
			}
		}

	public int size() { return d_ends.isEmpty() ? 0 : d_ends.getLast(); }

	private int run (int offset)
		{
		int lo = 0, hi = d_ends.size() - 1;
		if (hi < 0)
			return -1;
		if (offset >= d_ends.get (hi))
			return hi;
		while (lo < hi)
			{
			int mid = (lo + hi) >>> 1;
			if (d_ends.get (mid) > offset)
				hi = mid;
			else
				lo = mid + 1;
			}
		return lo;
		}

	/** Props at the index; indices past the end get the last props. */
	@Override
	public IPrimProps get (int offset)
		{
		int r = run (offset);
		return r < 0 ? IPrimProps.DEF : d_props.get (r);
		}

	@Override
	public int getUniformCount (int offset, int maxCount)
		{
		int r = run (offset);
		if (r < 0 || r == d_ends.size() - 1)
			return maxCount;
		return Math.max (1, Math.min (maxCount, d_ends.get (r) - offset));
		}

	/** A copy that later adds do not change. */
	public IPropsSrc finalizeProps()
		{
		if (d_props.size() == 1)
			return new UniformProps (d_props.get (0));
		PropsBuilder copy = new PropsBuilder();
		copy.d_props.addAll (d_props);
		copy.d_ends.addAll (d_ends);
		return copy;
		}

	@Override public boolean equals (Object o) { return o instanceof PropsBuilder b && b.d_props.equals (d_props) && b.d_ends.equals (d_ends); }
	@Override public int hashCode() { return d_props.hashCode() * 31 + d_ends.hashCode(); }
	}
