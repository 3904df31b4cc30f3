/* Stand-in for the framework's table (thunderheadeng.gui.table): a leanGuiTable over a
 * guiDefaultTableModel that can be sorted by a column. */
package thunderheadeng.gui.table;

import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

public class guiTable extends leanGuiTable
	{
	private static final long serialVersionUID = 1L;

	public guiTable (guiDefaultTableModel model, int rowHeight)
		{
		super (model, rowHeight);
		}

	@Override
	public guiDefaultTableModel getModel ()
		{
		return (guiDefaultTableModel)super.getModel();
		}

	/** Sorts the rows by column col, ascending (the user can resort by clicking headers). */
	public void setSortOrder (int col)
		{
		TableRowSorter<guiDefaultTableModel> sorter = new TableRowSorter<> (getModel());
		sorter.setSortKeys (List.of (new RowSorter.SortKey (col, SortOrder.ASCENDING)));
		sorter.setSortsOnUpdates (true);
		setRowSorter (sorter);
		}
	}
