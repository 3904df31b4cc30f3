package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that puts items into the context menu of the selection.
 */
@FunctionalInterface
public interface IContextMenuItem {

	/**
	 * Adds the items. The nodes below root are the groups of {@code ContextMenuUtils.ContextMenuNode};
	 * items that are disabled when the menu is built are left out.
	 */
	void addContextMenuItem(GroupedSequence root);
}
