package evdator.feature.ahssimple;

import evdator.actions.NamedObjectsManager;

/** The simple air handling systems listed by the manager dialog, sorted by name, and their root. */
public class SimpleAHSManager extends NamedObjectsManager<SimpleAHS, SimpleAHSRoot> {
	public SimpleAHSManager(SimpleAHSRoot root) {
		super(root, SimpleAHS.class);
	}
}
