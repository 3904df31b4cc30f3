package evdator.actions;

import java.util.function.Function;
import java.util.stream.Stream;

import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the objects of one kind that lie on the selected levels (their {@link EvdatorData#LEVEL}).
 * Offered in the "Select within Level" context menu and as a shortcut.
 */
public abstract class SelectObjectsForLevel<T extends IMerlinObj> extends SelectObjectsWithin<T, Floor> {
	protected SelectObjectsForLevel(Function<EvdatorData, ? extends Stream<? extends T>> all, String name, String shortcutId) {
		super(all, Floor.class, (obj, floors) -> obj.isSupportedLocally(EvdatorData.LEVEL) && floors.contains(obj.get(EvdatorData.LEVEL)),
			ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL, name, shortcutId);
	}
}
