/* Stand-in for the framework's table editor panel (thunderheadeng.gui.table) for a guiTable. */
package thunderheadeng.gui.table;

public class guiTableEditor extends leanGuiTableEditor
	{
	private static final long serialVersionUID = 1L;

	public guiTableEditor (guiTable table, int buttons)
		{
		super (table, buttons);
		}
	}
