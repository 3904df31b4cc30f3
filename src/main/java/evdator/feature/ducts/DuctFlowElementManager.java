package evdator.feature.ducts;

import evdator.actions.NamedObjectsManager;

/** The duct flow elements listed by the manager dialog, sorted by name, and their root. */
public class DuctFlowElementManager extends NamedObjectsManager<DuctFlowElement, DuctFlowElementRoot> {
	public DuctFlowElementManager(DuctFlowElementRoot root) {
		super(root, DuctFlowElement.class);
	}
}
