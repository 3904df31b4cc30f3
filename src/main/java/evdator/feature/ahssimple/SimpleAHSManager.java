package evdator.feature.ahssimple;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The simple air handling systems listed by the manager dialog, sorted by name (case ignored), and
 * the root that new ones are added to.
 */
public class SimpleAHSManager extends EditObjects.CompositeManager<SimpleAHS> {
	private final SimpleAHSRoot d_root;

	public SimpleAHSManager(SimpleAHSRoot root) {
		super(root, Comparator.comparing(SimpleAHS::getName, String.CASE_INSENSITIVE_ORDER), SimpleAHS.class);
		d_root = root;
	}

	public SimpleAHSRoot getRoot() {
		return d_root;
	}
}
