/* Stand-in for the framework's integer field (thunderheadeng.gui): a value field for an int within a
 * range. */
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

public class guiIntField extends guiValueField<Integer>
	{
	private static final long serialVersionUID = 1L;
	private final IntVR d_range;

	public guiIntField (IntVR range)
		{
		d_range = range;
		}

	@Override
	protected Integer parse (String text)
		{
		return Integer.parseInt (text);
		}

	@Override
	protected String format (Integer value)
		{
		return value.toString();
		}

	@Override
	protected String checkRange (Integer value)
		{
		return d_range == null || d_range.contains (value) ? null : outOfRange (d_range);
		}
	}
