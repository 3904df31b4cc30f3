package evdator.feature.ducts;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The duct flow elements listed by the manager dialog, sorted by name (case ignored), and the root
 * that new ones are added to.
 */
public class DuctFlowElementManager extends EditObjects.CompositeManager<DuctFlowElement> {
	private final DuctFlowElementRoot d_root;

	public DuctFlowElementManager(DuctFlowElementRoot root) {
		super(root, Comparator.comparing(DuctFlowElement::getName, String.CASE_INSENSITIVE_ORDER), DuctFlowElement.class);
		d_root = root;
	}

	public DuctFlowElementRoot getRoot() {
		return d_root;
	}
}
