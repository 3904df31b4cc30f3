/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): what an
 * IDirectDependent adds its references to while a DepSnapshot is taken. */
package thunderheadeng.dependencies;

public final class DepList<D>
	{
	private final DepSnapshot<D> d_snapshot;

	DepList (DepSnapshot<D> snapshot)
		{
		d_snapshot = snapshot;
		}

	public D getDomain()
		{
		return d_snapshot.getDomain();
		}

	/** Records that src references ref through callback (ignored when ref is null or not of interest). */
	public <S, R> void add (S src, R ref, DependencyCallback<? super D, ? super S, ? super R> callback)
		{
		d_snapshot.record (src, ref, callback.link(), callback);
		}
	}
