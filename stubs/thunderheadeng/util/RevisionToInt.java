/* Stand-in for the framework's revision number (thunderheadeng.util): a revision text such as
   "2026.2.0715" (year.release.build) as one comparable int. */
package thunderheadeng.util;

public final class RevisionToInt implements Comparable<RevisionToInt>
	{
	public final String revision;
	public final int value;

	public RevisionToInt (String revision)
		{
		this.revision = revision.trim();
		String[] parts = this.revision.split ("\\.");
		int v = 0;
		int[] scale = { 1_000_000, 10_000, 1 };
		for (int i = 0; i < parts.length && i < scale.length; i++)
			v += Integer.parseInt (parts[i].replaceAll ("\\D", "").isEmpty() ? "0" : parts[i].replaceAll ("\\D", "")) * scale[i];
		this.value = v;
		}

	@Override
	public int compareTo (RevisionToInt o)
		{
		return Integer.compare (value, o.value);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof RevisionToInt r && r.value == value;
		}

	@Override
	public int hashCode()
		{
		return value;
		}

	@Override
	public String toString()
		{
		return revision;
		}
	}
