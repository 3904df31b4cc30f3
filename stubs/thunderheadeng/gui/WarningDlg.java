/* Stand-in for the framework's warnings dialog (thunderheadeng.gui): a message and a sortable table
 * of the warnings of a WarningReport, one column per report column. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.util.WarningReport;

public class WarningDlg<T> extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	public enum Severity { WARNING, ERROR }

	private final transient WarningReport<T> d_report;
	private final List<T> d_rows;
	private final JLabel d_msg;
	private final JTable d_table;
	private final AbstractTableModel d_model;

	public WarningDlg (Window owner, String title, String message, WarningReport<T> report, int buttons, Severity severity)
		{
		super (owner, title, buttons);
		d_report = report;
		d_rows = new ArrayList<> (report.getWarnings());
		d_msg = new JLabel (message, UIManager.getIcon (severity == Severity.ERROR ? "OptionPane.errorIcon" : "OptionPane.warningIcon"), JLabel.LEADING);
		d_msg.setBorder (BorderFactory.createEmptyBorder (0, 0, 6, 0));
		d_model = new AbstractTableModel()
			{
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount ()
				{
				return d_rows.size();
				}

			@Override
			public int getColumnCount ()
				{
				return d_report.getColumnCount();
				}

			@Override
			public String getColumnName (int col)
				{
				return d_report.getColumnName (col);
				}

			@Override
			public Object getValueAt (int row, int col)
				{
				return d_report.getValueAt (d_rows.get (row), col);
				}
			};
		d_table = new JTable (d_model);
		d_table.setAutoCreateRowSorter (true);
		JScrollPane sp = new JScrollPane (d_table);
		sp.setPreferredSize (new Dimension (760, 300));
		guiPanel pane = getDialogPane();
		pane.add (d_msg, BorderLayout.NORTH);
		pane.add (sp, BorderLayout.CENTER);
		}

	public void setMessage (String message)
		{
		d_msg.setText (message);
		}

	public JTable getTable ()
		{
		return d_table;
		}

	/** The warnings of the selected rows, in table order. */
	public List<T> getSelectedWarnings ()
		{
		List<T> sel = new ArrayList<>();
		for (int r : d_table.getSelectedRows())
			sel.add (d_rows.get (d_table.convertRowIndexToModel (r)));
		return sel;
		}

	/** Drops the rows of the warnings that pass the test. */
	public void removeIf (Predicate<? super T> test)
		{
		if (d_rows.removeIf (test))
			d_model.fireTableDataChanged();
		}
	}
