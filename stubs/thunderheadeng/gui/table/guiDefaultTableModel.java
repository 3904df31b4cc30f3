/* Stand-in for the framework's table model (thunderheadeng.gui.table): a DefaultTableModel with a
 * value class and an editable flag per column; setting a value past the last row adds rows. */
package thunderheadeng.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel
	{
	private static final long serialVersionUID = 1L;
	private final Map<Integer,Class<?>> d_classes = new HashMap<>();
	private final Map<Integer,Boolean> d_editable = new HashMap<>();

	public guiDefaultTableModel ()
		{
		}

	public guiDefaultTableModel (int columnCount)
		{
		super (0, columnCount);
		}

	public guiDefaultTableModel (Object[] columnNames, Class<?>[] columnClasses)
		{
		super (columnNames, 0);
		for (int i = 0; i < columnClasses.length; i++)
			setColumnClass (i, columnClasses[i]);
		}

	public void setColumnClass (int col, Class<?> type)
		{
		d_classes.put (col, type);
		}

	@Override
	public Class<?> getColumnClass (int col)
		{
		return d_classes.getOrDefault (col, Object.class);
		}

	public void setColumnEditable (int col, boolean editable)
		{
		d_editable.put (col, editable);
		}

	@Override
	public boolean isCellEditable (int row, int col)
		{
		return d_editable.getOrDefault (col, true);
		}

	@Override
	public void setValueAt (Object value, int row, int col)
		{
		if (row >= getRowCount())
			setRowCount (row + 1);
		super.setValueAt (value, row, col);
		}

	public void clearRows ()
		{
		setRowCount (0);
		}
	}
