/* Stand-in for the framework's table helpers (thunderheadeng.gui.table). */
package thunderheadeng.gui.table;

public final class guiTableUtil
	{
	private guiTableUtil ()
		{
		}

	/** A read-only table with the given columns and value classes. */
	public static guiTable fixedColumnTable (String[] columns, Class<?>[] classes, int rowHeight)
		{
		guiDefaultTableModel model = new guiDefaultTableModel (columns, classes);
		for (int i = 0; i < columns.length; i++)
			model.setColumnEditable (i, false);
		return new guiTable (model, rowHeight);
		}
	}
