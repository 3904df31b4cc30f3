/* Stand-in for the framework's object list (thunderheadeng.gui): a titled list of a program's objects,
 * shown by name and icon, optionally sorted by name; with linkSelection, selecting rows selects the
 * objects in the program's model. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JScrollPane;

public abstract class AObjsList<T> extends guiPanel
	{
	private static final long serialVersionUID = 1L;
	private final boolean d_autoSort;
	private final JList<T> d_list = new JList<>();
	private boolean d_loading;
	private boolean d_sortPending;

	protected AObjsList (String desc, boolean linkSelection, boolean autoSort, Collection<? extends T> objs)
		{
		super (new BorderLayout (0, 4));
		d_autoSort = autoSort;
		if (desc != null && !desc.isEmpty())
			add (new guiLabel (desc), BorderLayout.NORTH);
		d_list.setCellRenderer (new DefaultListCellRenderer()
			{
			private static final long serialVersionUID = 1L;

			@Override
			@SuppressWarnings ("unchecked")
			public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
				super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
				setText (getObjName ((T) value));
				setIcon (getObjIcon ((T) value));
				return this;
				}
			});
		if (linkSelection)
			d_list.addListSelectionListener (e ->
				{
				if (!e.getValueIsAdjusting() && !d_loading)
					selectInModel (d_list.getSelectedValuesList());
				});
		add (new JScrollPane (d_list), BorderLayout.CENTER);
		// sorted when first shown: subclasses can name objects only once constructed
		fill (new ArrayList<T> (objs));
		d_sortPending = autoSort;
		}

	@Override
	public void addNotify ()
		{
		super.addNotify();
		if (d_sortPending)
			setObjs (getObjs());
		}

	/** The text shown for obj. */
	protected abstract String getObjName (T obj);

	/** The icon shown for obj, or null. */
	protected abstract Icon getObjIcon (T obj);

	/** Makes objs the selection of the program's model (with linkSelection). */
	protected abstract void selectInModel (List<T> objs);

	public void setObjs (Collection<? extends T> objs)
		{
		List<T> list = new ArrayList<> (objs);
		if (d_autoSort)
			list.sort ((a, b) -> String.CASE_INSENSITIVE_ORDER.compare (String.valueOf (getObjName (a)), String.valueOf (getObjName (b))));
		d_sortPending = false;
		fill (list);
		}

	@SuppressWarnings ("unchecked")
	private void fill (List<T> list)
		{
		d_loading = true;
		try
			{
			d_list.setListData ((T[]) list.toArray());
			}
		finally
			{
			d_loading = false;
			}
		}

	public List<T> getObjs ()
		{
		List<T> objs = new ArrayList<>();
		for (int i = 0; i < d_list.getModel().getSize(); i++)
			objs.add (d_list.getModel().getElementAt (i));
		return objs;
		}

	public JList<T> getList ()
		{
		return d_list;
		}
	}
