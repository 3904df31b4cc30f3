package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that puts items into the main menu bar.
 */
@FunctionalInterface
public interface IAppMenuItem {

	/**
	 * Adds the items. The nodes below root are the menus by id ("file" with its "export" submenu,
	 * "edit", "model", "simulation", "results", "view", "help"); the sequence numbers place items
	 * among those already there.
	 */
	void addMenuItems(GroupedSequence root);
}
