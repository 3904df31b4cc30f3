/* Stand-in for the framework's table editor panel (thunderheadeng.gui.table): a table in a scroll
 * pane with row numbers beside it and, on request (buttons ADD_ROW, DELETE_ROW), buttons that add
 * and delete rows. */
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import thunderheadeng.Intl;

public class leanGuiTableEditor extends JPanel
	{
	private static final long serialVersionUID = 1L;
	public static final int ADD_ROW = 1, DELETE_ROW = 2;

	private final leanGuiTable d_table;

	private class RowNumbers extends AbstractListModel<String>
		{
		private static final long serialVersionUID = 1L;
		private int d_size;

		@Override
		public int getSize ()
			{
			return d_size;
			}

		@Override
		public String getElementAt (int i)
			{
			return String.valueOf (i + 1);
			}

		void refresh ()
			{
			int old = d_size;
			d_size = d_table.getRowCount();
			fireContentsChanged (this, 0, Math.max (old, d_size));
			}
		}

	public leanGuiTableEditor (leanGuiTable table, int buttons)
		{
		super (new BorderLayout (0, 4));
		d_table = table;
		RowNumbers numbers = new RowNumbers();
		JList<String> header = new JList<> (numbers);
		header.setFixedCellHeight (table.getRowHeight());
		header.setFixedCellWidth (36);
		header.setEnabled (false);
		header.setBackground (getBackground());
		JScrollPane scroll = new JScrollPane (table);
		scroll.setRowHeaderView (header);
		add (scroll, BorderLayout.CENTER);
		table.addRowHeaderListener (numbers::refresh);
		table.getModel().addTableModelListener (e -> numbers.refresh());
		numbers.refresh();
		if (buttons != 0 && table.getModel() instanceof DefaultTableModel model)
			{
			JPanel row = new JPanel (new FlowLayout (FlowLayout.LEFT, 4, 0));
			if ((buttons & ADD_ROW) != 0)
				{
				JButton add = new JButton (Intl.intl ("Add Row"));
				add.addActionListener (e -> model.addRow (new Object[model.getColumnCount()]));
				row.add (add);
				}
			if ((buttons & DELETE_ROW) != 0)
				{
				JButton del = new JButton (Intl.intl ("Delete Row"));
				del.addActionListener (e ->
					{
					int[] rows = Arrays.stream (table.getSelectedRows()).map (table::convertRowIndexToModel).sorted().toArray();
					for (int i = rows.length - 1; i >= 0; i--)
						model.removeRow (rows[i]);
					});
				row.add (del);
				}
			add (row, BorderLayout.SOUTH);
			}
		}
	}
