package evdator.feature.sourcesink;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The source/sink elements listed by the manager dialog, sorted by name (case ignored), and the
 * root that new ones are added to.
 */
public class SourceSinkElementManager extends EditObjects.CompositeManager<SourceSinkElement> {
	private final SourceSinkElementRoot d_root;

	public SourceSinkElementManager(SourceSinkElementRoot root) {
		super(root, Comparator.comparing(SourceSinkElement::getName, String.CASE_INSENSITIVE_ORDER), SourceSinkElement.class);
		d_root = root;
	}

	public SourceSinkElementRoot getRoot() {
		return d_root;
	}
}
