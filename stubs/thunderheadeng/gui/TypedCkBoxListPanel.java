/* Stand-in for the framework's check box list (thunderheadeng.gui): a filterable list of items, each
 * with a check box; observers get EvtSelected / EvtUnselected with the items whose check changed. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class TypedCkBoxListPanel<T> extends JPanel
	{
	private static final long serialVersionUID = 1L;

	public record EvtSelected<T> (Collection<T> selected) {}
	public record EvtUnselected<T> (Collection<T> unselected) {}

	private final transient Function<T,String> d_format;
	private final List<T> d_items = new ArrayList<>();
	private final Set<T> d_selection = new LinkedHashSet<>();
	private transient Predicate<? super T> d_filter = t -> true;
	private final DefaultListModel<T> d_visible = new DefaultListModel<>();
	private final JList<T> d_list = new JList<> (d_visible);
	private final transient Notifier d_notifier = new Notifier();

	public TypedCkBoxListPanel (Class<T> type, Function<T,String> format)
		{
		super (new BorderLayout());
		d_format = format;
		JCheckBox box = new JCheckBox();
		ListCellRenderer<T> renderer = (list, value, index, isSelected, hasFocus) ->
			{
			box.setText (d_format.apply (value));
			box.setSelected (d_selection.contains (value));
			box.setBackground (isSelected ? list.getSelectionBackground() : list.getBackground());
			box.setForeground (isSelected ? list.getSelectionForeground() : list.getForeground());
			return box;
			};
		d_list.setCellRenderer (renderer);
		d_list.addMouseListener (new MouseAdapter()
			{
			private int hit (MouseEvent e)
				{
				int ix = d_list.locationToIndex (e.getPoint());
				return ix >= 0 && d_list.getCellBounds (ix, ix).contains (e.getPoint()) ? ix : -1;
				}

			private boolean onBox (MouseEvent e, int ix)
				{
				return e.getX() - d_list.getCellBounds (ix, ix).x < box.getPreferredSize().height + 4;
				}

			@Override
			public void mousePressed (MouseEvent e)
				{
				int ix = hit (e);
				if (ix >= 0 && onBox (e, ix))
					toggle (List.of (d_visible.get (ix)));
				}

			@Override
			public void mouseClicked (MouseEvent e)
				{
				int ix = hit (e);
				if (e.getClickCount() == 2 && ix >= 0 && !onBox (e, ix))
					toggle (List.of (d_visible.get (ix)));
				}
			});
		d_list.addKeyListener (new KeyAdapter()
			{
			@Override
			public void keyPressed (KeyEvent e)
				{
				if (e.getKeyCode() == KeyEvent.VK_SPACE)
					toggle (d_list.getSelectedValuesList());
				}
			});
		add (new JScrollPane (d_list), BorderLayout.CENTER);
		}

	private void toggle (List<T> items)
		{
		boolean select = items.stream().anyMatch (t -> !d_selection.contains (t));
		for (T t : items)
			setSelected (t, select);
		}

	public void addObserver (Observer o)
		{
		d_notifier.addObserver (o);
		}

	public List<T> getItems ()
		{
		return List.copyOf (d_items);
		}

	/** Replaces the items; the selection is cleared without events. */
	public void setItems (Collection<T> items)
		{
		d_items.clear();
		d_items.addAll (items);
		d_selection.clear();
		refilter();
		}

	public void setFilter (Predicate<? super T> filter)
		{
		d_filter = filter;
		refilter();
		}

	private void refilter ()
		{
		d_visible.clear();
		for (T t : d_items)
			if (d_filter.test (t))
				d_visible.addElement (t);
		}

	public int visibleCount ()
		{
		return d_visible.size();
		}

	public boolean isSelected (T item)
		{
		return d_selection.contains (item);
		}

	public Set<T> getSelection ()
		{
		return new LinkedHashSet<> (d_selection);
		}

	public void setSelected (T item, boolean selected)
		{
		if (!d_items.contains (item) || d_selection.contains (item) == selected)
			return;
		if (selected)
			d_selection.add (item);
		else
			d_selection.remove (item);
		d_list.repaint();
		d_notifier.fire (selected ? new EvtSelected<> (List.of (item)) : new EvtUnselected<> (List.of (item)));
		}

	/** Checks exactly the given items (those present); one event for each direction of change. */
	public void setSelection (Set<T> items)
		{
		List<T> off = new ArrayList<>();
		for (T t : d_selection)
			if (!items.contains (t))
				off.add (t);
		List<T> on = new ArrayList<>();
		for (T t : d_items)
			if (items.contains (t) && !d_selection.contains (t))
				on.add (t);
		d_selection.removeAll (off);
		d_selection.addAll (on);
		d_list.repaint();
		if (!off.isEmpty())
			d_notifier.fire (new EvtUnselected<> (off));
		if (!on.isEmpty())
			d_notifier.fire (new EvtSelected<> (on));
		}

	/** Checks or unchecks all visible items. */
	public void setSelectedAll (boolean selected)
		{
		Set<T> sel = getSelection();
		for (int i = 0; i < d_visible.size(); i++)
			{
			if (selected)
				sel.add (d_visible.get (i));
			else
				sel.remove (d_visible.get (i));
			}
		setSelection (sel);
		}

	@SuppressWarnings ("deprecation")
	private static class Notifier extends Observable
		{
		void fire (Object arg)
			{
			setChanged();
			notifyObservers (arg);
			}
		}
	}
