package evdator.actions;

import java.util.Comparator;

import evdator.data.Composite;
import evdator.data.NamedMerlinObj;

/**
 * The objects of a root listed by a manager dialog, sorted by name (case ignored), and the root
 * that new ones are added to.
 *
 * @param <T> type of the objects
 * @param <R> type of the root
 */
public class NamedObjectsManager<T extends NamedMerlinObj, R extends Composite<T>> extends EditObjects.CompositeManager<T> {
	private final R d_root;

	public NamedObjectsManager(R root, Class<T> clazz) {
		super(root, Comparator.comparing(NamedMerlinObj::getName, String.CASE_INSENSITIVE_ORDER), clazz);
		d_root = root;
	}

	public R getRoot() {
		return d_root;
	}
}
