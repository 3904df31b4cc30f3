package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that puts buttons into the main toolbar.
 */
@FunctionalInterface
public interface IAppToolbarButton {

	/** Adds the buttons (UIHooks or components) to the toolbar's sequence. */
	void addToolbarButtons(GroupedSequence root);
}
