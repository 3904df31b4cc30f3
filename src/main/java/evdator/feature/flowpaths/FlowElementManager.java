package evdator.feature.flowpaths;

import evdator.actions.NamedObjectsManager;

/** The flow elements listed by the manager dialog, sorted by name, and their root. */
public class FlowElementManager extends NamedObjectsManager<FlowElement, FlowElementRoot> {
	public FlowElementManager(FlowElementRoot root) {
		super(root, FlowElement.class);
	}
}
