/* Stand-in for the framework's light table (thunderheadeng.gui.table): a JTable with per-column
 * editable flags, a context menu of commands and row headers shown by its editor; objects in cells
 * are shown by the registered value formatters. */
package thunderheadeng.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.framework.property.TeciDisplayProps;

public class leanGuiTable extends JTable
	{
	private static final long serialVersionUID = 1L;
	private final Map<Integer,Boolean> d_editable = new HashMap<>();
	private final List<AbstractCommand> d_context = new ArrayList<>();
	private final List<Runnable> d_rowHeaderListeners = new ArrayList<>();

	public leanGuiTable (TableModel model, int rowHeight)
		{
		super (model);
		if (rowHeight > 0)
			setRowHeight (rowHeight);
		// objects are shown as the program formats them (e.g. model objects by name)
		setDefaultRenderer (Object.class, new DefaultTableCellRenderer()
			{
			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue (Object value)
				{
				setText (value == null ? "" : TeciDisplayProps.formatValue (null, value));
				}
			});
		addMouseListener (new MouseAdapter()
			{
			@Override
			public void mousePressed (MouseEvent e)
				{
				popup (e);
				}

			@Override
			public void mouseReleased (MouseEvent e)
				{
				popup (e);
				}
			});
		}

	private void popup (MouseEvent e)
		{
		if (!e.isPopupTrigger() || d_context.isEmpty())
			return;
		int row = rowAtPoint (e.getPoint());
		if (row >= 0 && !isRowSelected (row))
			setRowSelectionInterval (row, row);
		JPopupMenu menu = new JPopupMenu();
		d_context.forEach (menu::add);
		menu.show (this, e.getX(), e.getY());
		}

	public void setColumnEditable (int col, boolean editable)
		{
		d_editable.put (col, editable);
		}

	@Override
	public boolean isCellEditable (int row, int col)
		{
		return d_editable.getOrDefault (convertColumnIndexToModel (col), true) && super.isCellEditable (row, col);
		}

	public void addContextAction (AbstractCommand cmd)
		{
		d_context.add (cmd);
		}

	public void clearContextActions ()
		{
		d_context.clear();
		}

	/** Removes all rows of the model. */
	public void clearRows ()
		{
		if (getModel() instanceof DefaultTableModel m)
			m.setRowCount (0);
		updateRowHeaders();
		}

	/** Brings the row numbers shown beside the table in line with its (sorted, filtered) rows. */
	public void updateRowHeaders ()
		{
		d_rowHeaderListeners.forEach (Runnable::run);
		}

	void addRowHeaderListener (Runnable r)
		{
		d_rowHeaderListeners.add (r);
		}
	}
