package evdator.feature.sourcesink;

import evdator.actions.NamedObjectsManager;

/** The source/sink elements listed by the manager dialog, sorted by name, and their root. */
public class SourceSinkElementManager extends NamedObjectsManager<SourceSinkElement, SourceSinkElementRoot> {
	public SourceSinkElementManager(SourceSinkElementRoot root) {
		super(root, SourceSinkElement.class);
	}
}
