/* Stand-in for the framework's text format (thunderheadeng.gui.format): a java.text.Format for a
 * formatted field whose value is the text as typed. */
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class StringFormat extends Format
	{
	private static final long serialVersionUID = 1L;

	@Override
	public StringBuffer format (Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
		return toAppendTo.append (obj == null ? "" : obj.toString());
		}

	@Override
	public Object parseObject (String source, ParsePosition pos)
		{
		String s = source.substring (pos.getIndex());
		pos.setIndex (source.length());
		return s;
		}
	}
