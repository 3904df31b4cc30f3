/* Stand-in for the framework's warning interface (thunderheadeng.util): a warning that gives pieces
   of information by type number (message, action taken, ...) for the columns of a WarningReport. */
package thunderheadeng.util;

public interface IWarning
	{
	Object getInfo (int type);
	}
