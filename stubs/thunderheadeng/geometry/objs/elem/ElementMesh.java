/* Stand-in for the framework's per-primitive element table (thunderheadeng.geometry.objs.elem):
 * values listed per primitive, stride values apart. Primitives past the table get null. */
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

public class ElementMesh<T> implements IElemSource<T>
	{
	private static final long serialVersionUID = 1L;

	public enum Mapping
		{
		PER_PRIM
		}

	public final Mapping mapping;
	private final T[] d_values;
	private final int d_stride;

	public ElementMesh (Mapping mapping, T[] values, int stride)
		{
		this.mapping = mapping;
		d_values = values.clone ();
		d_stride = Math.max (1, stride);
		}

	@Override
	public T get (int primIx)
		{
		long i = (long) primIx * d_stride;
		return primIx >= 0 && i < d_values.length ? d_values[(int) i] : null;
		}

	/** Values per primitive. */
	public int getStride ()
		{
		return d_stride;
		}

	/** The table of the given primitives, in that order. */
	public ElementMesh<T> select (int[] primIxs)
		{
		T[] v = Arrays.copyOf (d_values, primIxs.length * d_stride);
		for (int k = 0; k < v.length; k++)
			{
			long i = (long) primIxs[k / d_stride] * d_stride + k % d_stride;
			v[k] = i < d_values.length ? d_values[(int) i] : null;
			}
		return new ElementMesh<> (mapping, v, d_stride);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof ElementMesh<?> m && m.mapping == mapping && m.d_stride == d_stride && Arrays.equals (m.d_values, d_values);
		}

	@Override
	public int hashCode ()
		{
		return Arrays.hashCode (d_values);
		}
	}
