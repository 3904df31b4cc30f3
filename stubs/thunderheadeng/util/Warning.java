/* Stand-in for the framework's warning (thunderheadeng.util): a message and what was done about it,
   e.g. for changes made while reading an older file. */
package thunderheadeng.util;

public class Warning implements IWarning
	{
	public static final int INFO_WARNING = 0;
	public static final int INFO_ACTION = 1;

	private final String d_warning;
	private final String d_action;

	public Warning (String warning, String actionTaken)
		{
		d_warning = warning;
		d_action = actionTaken;
		}

	public String getWarning()
		{
		return d_warning;
		}

	@Override
	public Object getInfo (int type)
		{
		return type == INFO_WARNING ? d_warning : type == INFO_ACTION ? d_action : null;
		}

	public static int[] getWarningInfoTypes()
		{
		return new int[] { INFO_WARNING, INFO_ACTION };
		}

	public static String[] getWarningInfoDescriptions()
		{
		return new String[] { thunderheadeng.Intl.intl ("Warning"), thunderheadeng.Intl.intl ("Action Taken") };
		}

	@Override
	public String toString()
		{
		return d_action == null || d_action.isEmpty() ? d_warning : d_warning + " " + d_action;
		}
	}
