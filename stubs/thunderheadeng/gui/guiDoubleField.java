/* Stand-in for the framework's number field (thunderheadeng.gui): a value field for a plain double
 * within a range. */
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

public class guiDoubleField extends guiValueField<Double>
	{
	private static final long serialVersionUID = 1L;
	private final DoubleVR d_range;

	public guiDoubleField (DoubleVR range)
		{
		d_range = range;
		}

	@Override
	protected Double parse (String text)
		{
		return Double.parseDouble (text);
		}

	@Override
	protected String format (Double value)
		{
		return formatNumber (value);
		}

	@Override
	protected String checkRange (Double value)
		{
		return d_range == null || d_range.contains (value) ? null : outOfRange (d_range);
		}
	}
