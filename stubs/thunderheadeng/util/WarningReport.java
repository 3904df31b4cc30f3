/* Stand-in for the framework's warning report (thunderheadeng.util): collected warnings shown as a
   table, one column per chosen information type of the warnings (see IWarning). */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WarningReport<T>
	{
	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_columnNames;
	private final int d_mainColumn;
	private final List<T> d_warnings = Collections.synchronizedList (new ArrayList<>());

	/** mainColumn: the column that gets the spare width. */
	public WarningReport (Class<T> type, int[] infoTypes, String[] columnNames, int mainColumn)
		{
		if (infoTypes.length != columnNames.length)
			throw new IllegalArgumentException ("one name per column");
		d_type = type;
		d_infoTypes = infoTypes.clone();
		d_columnNames = columnNames.clone();
		d_mainColumn = mainColumn;
		}

	public Class<T> getType()
		{
		return d_type;
		}

	public void addWarning (T warning)
		{
		d_warnings.add (warning);
		}

	public List<T> getWarnings()
		{
		synchronized (d_warnings)
			{
			return new ArrayList<> (d_warnings);
			}
		}

	public int size()
		{
		return d_warnings.size();
		}

	public boolean isEmpty()
		{
		return d_warnings.isEmpty();
		}

	public int getColumnCount()
		{
		return d_infoTypes.length;
		}

	public String getColumnName (int col)
		{
		return d_columnNames[col];
		}

	public int getMainColumn()
		{
		return d_mainColumn;
		}

	/** What the warning shows in the column. */
	public Object getValueAt (T warning, int col)
		{
		return warning instanceof IWarning w ? w.getInfo (d_infoTypes[col]) : col == 0 ? String.valueOf (warning) : null;
		}

	/** Orders the warnings by the given information types, the first one deciding first. */
	public void sortWarnings (int... infoTypes)
		{
		Comparator<T> cmp = (a, b) -> 0;
		for (int type : infoTypes)
			cmp = cmp.thenComparing (w -> w instanceof IWarning iw ? iw.getInfo (type) : null, WarningReport::compareInfo);
		synchronized (d_warnings)
			{
			d_warnings.sort (cmp);
			}
		}

	@SuppressWarnings ({ "unchecked", "rawtypes" })
	private static int compareInfo (Object a, Object b)
		{
		if (a == null || b == null)
			return a == b ? 0 : a == null ? 1 : -1;
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable)a).compareTo (b);
		return String.valueOf (a).compareToIgnoreCase (String.valueOf (b));
		}
	}
