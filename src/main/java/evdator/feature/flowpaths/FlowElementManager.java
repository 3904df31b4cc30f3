package evdator.feature.flowpaths;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The flow elements listed by the manager dialog, sorted by name (case ignored), and the root that
 * new ones are added to.
 */
public class FlowElementManager extends EditObjects.CompositeManager<FlowElement> {
	private final FlowElementRoot d_root;

	public FlowElementManager(FlowElementRoot root) {
		super(root, Comparator.comparing(FlowElement::getName, String.CASE_INSENSITIVE_ORDER), FlowElement.class);
		d_root = root;
	}

	public FlowElementRoot getRoot() {
		return d_root;
	}
}
