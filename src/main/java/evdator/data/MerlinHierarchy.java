package evdator.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Parent/child links of the objects installed in a domain, by identity. The domain itself is the
 * parent of the top-level roots.
 */
public class MerlinHierarchy {
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();
	private final Map<Object, Set<Object>> d_children = new IdentityHashMap<>();

	public synchronized void addToHierarchy(Object parent, Object child) {
		removeFromHierarchy(child);
		d_parents.put(child, parent);
		d_children.computeIfAbsent(parent, p -> new LinkedIdentityHashSet<>()).add(child);
	}

	public synchronized void removeFromHierarchy(Object child) {
		Object parent = d_parents.remove(child);
		if(parent != null) {
			Set<Object> siblings = d_children.get(parent);
			if(siblings != null) {
				siblings.remove(child);
				if(siblings.isEmpty())
					d_children.remove(parent);
			}
		}
	}

	public synchronized Object getParent(Object obj) {
		return d_parents.get(obj);
	}

	/** A copy of the children of parent, in the order they were added. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Collection<T> getChildren(Object parent) {
		Set<Object> children = d_children.get(parent);
		return children == null ? Collections.emptyList() : (Collection<T>) new ArrayList<>(children);
	}

	public synchronized int getNumChildren(Object parent) {
		Set<Object> children = d_children.get(parent);
		return children == null ? 0 : children.size();
	}

	/** The path from the top of the hierarchy down to obj, both included. */
	public Object[] getPath(Object obj) {
		return getPath(obj, null, true);
	}

	/**
	 * The path from root down to obj (obj included; root only if includeRoot). When root is not
	 * an ancestor of obj, the path starts at the top.
	 */
	public synchronized Object[] getPath(Object obj, Object root, boolean includeRoot) {
		Deque<Object> path = new ArrayDeque<>();
		for(Object cur = obj; cur != null; cur = d_parents.get(cur)) {
			if(cur == root) {
				if(includeRoot)
					path.addFirst(cur);
				return path.toArray();
			}
			path.addFirst(cur);
		}
		return path.toArray();
	}

	/** True when obj is ancestor or lies below it. */
	public synchronized boolean isDescendent(Object ancestor, Object obj) {
		for(Object cur = obj; cur != null; cur = d_parents.get(cur))
			if(cur == ancestor)
				return true;
		return false;
	}

	/** The nearest ancestor of obj (or obj itself if includeSelf) of the type accepted by filter. */
	public synchronized <T> T getAncestor(Object obj, boolean includeSelf, Class<T> type, Predicate<? super T> filter) {
		for(Object cur = includeSelf ? obj : d_parents.get(obj); cur != null; cur = d_parents.get(cur))
			if(type.isInstance(cur) && filter.test(type.cast(cur)))
				return type.cast(cur);
		return null;
	}

	/** The deepest object that is an ancestor of every one of objs; null for none. */
	public synchronized Object getCommonParent(Collection<?> objs) {
		List<Object> common = null;
		for(Object obj : objs) {
			Object parent = d_parents.get(obj);
			if(parent == null)
				return null;
			Object[] path = getPath(parent);
			if(common == null)
				common = new ArrayList<>(List.of(path));
			else {
				int n = 0;
				while(n < common.size() && n < path.length && common.get(n) == path[n])
					n++;
				common.subList(n, common.size()).clear();
			}
		}
		return common == null || common.isEmpty() ? null : common.get(common.size() - 1);
	}
}
