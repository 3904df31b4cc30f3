/* Stand-in for the framework's table header with tips (thunderheadeng.gui.table): each column header
 * shows its own tooltip. */
package thunderheadeng.gui.table;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ToolTipTableHeader extends JTableHeader
	{
	private static final long serialVersionUID = 1L;
	private final String[] d_tips;

	public ToolTipTableHeader (TableColumnModel columns, String[] tips)
		{
		super (columns);
		d_tips = tips;
		}

	@Override
	public String getToolTipText (MouseEvent e)
		{
		int col = columnAtPoint (e.getPoint());
		if (col < 0)
			return null;
		int ix = getColumnModel().getColumn (col).getModelIndex();
		return ix < d_tips.length ? d_tips[ix] : null;
		}
	}
