package evdator.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.data.Composite;
import evdator.data.EvdatorData;

/**
 * Choices of group nodes: the composites of type T below the roots a {@link RootFinder} gives (and
 * the roots themselves if it says so), in tree order, each with its depth for indenting. Subclasses
 * may add other entries (text, separators) through {@link #getObjects()}; only nodes can be the
 * selected node. {@link #update(Events)} rebuilds the list after changes to the groups.
 */
public class NodeComboModel<T extends Composite> extends AbstractListModel<Object> implements ComboBoxModel<Object>, IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Where the nodes come from. */
	public interface RootFinder<T> {
		Collection<? extends T> getRoots(EvdatorData md);

		/** Whether the roots are choices too. */
		boolean includeRoot();

		/** Which nodes are offered. */
		Predicate<? super T> getFilter(EvdatorData md);
	}

	private final EvdatorData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_finder;
	private final Map<Object, Integer> d_depths = new IdentityHashMap<>();
	private List<Object> d_items = new ArrayList<>();
	private Object d_selected;

	public NodeComboModel(EvdatorData md, Class<T> type, RootFinder<T> finder) {
		d_md = md;
		d_type = type;
		d_finder = finder;
		d_items = new ArrayList<>(getObjects());
	}

	/** The entries of the list: the nodes in tree order. */
	protected Collection<?> getObjects() {
		d_depths.clear();
		List<Object> nodes = new ArrayList<>();
		Predicate<? super T> filter = d_finder.getFilter(d_md);
		for (T root : d_finder.getRoots(d_md)) {
			if (root == null)
				continue;
			if (d_finder.includeRoot() && filter.test(root)) {
				nodes.add(root);
				d_depths.put(root, 0);
			}
			addChildren(root, d_finder.includeRoot() ? 1 : 0, filter, nodes);
		}
		return nodes;
	}

	private void addChildren(Composite<?> parent, int depth, Predicate<? super T> filter, List<Object> nodes) {
		for (Object child : parent.getComposites()) {
			if (!d_type.isInstance(child))
				continue;
			T node = d_type.cast(child);
			boolean shown = filter.test(node);
			if (shown) {
				nodes.add(node);
				d_depths.put(node, depth);
			}
			addChildren(node, shown ? depth + 1 : depth, filter, nodes);
		}
	}

	/** The indent level of an entry (0 for roots and other entries). */
	public int getDepth(Object obj) {
		return d_depths.getOrDefault(obj, 0);
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return d_items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		// Only nodes (or nothing) can be chosen; other entries such as separators are ignored.
		if (item != null && !d_type.isInstance(item))
			return;
		d_selected = item;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return d_selected;
	}

	public T getSelectedNode() {
		return d_type.isInstance(d_selected) ? d_type.cast(d_selected) : null;
	}

	public void setSelectedNode(T node) {
		setSelectedItem(node);
	}

	/** Rebuilds the list after changes to the nodes; a selected node that is gone is dropped. */
	@Override
	public void update(Events events) {
		if (!events.isAffected(Composite.class) && !events.isChanged(d_md, EvdatorData.MODEL_RESET)
			&& !events.isChanged(d_md, EvdatorData.MODEL_LOADED))
			return;
		List<Object> items = new ArrayList<>(getObjects());
		d_items = items;
		if (d_selected != null && !items.contains(d_selected))
			d_selected = null;
		fireContentsChanged(this, -1, -1);
	}
}
