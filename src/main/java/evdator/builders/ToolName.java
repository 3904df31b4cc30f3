package evdator.builders;

import evdator.Intl;

/** Names of the drawing tools, which shortcuts can switch to. */
public enum ToolName
	{
	NEW_FLOW_PATH(Intl.intl("New Flow Path")),
	NEW_FLOW_PATH_MULTI(Intl.intl("New Flow Path between Walls"));

	private final String d_name;

	ToolName(String name)
		{
		d_name = name;
		}

	/** The tool's name as the user sees it. */
	public String get()
		{
		return d_name;
		}
	}
