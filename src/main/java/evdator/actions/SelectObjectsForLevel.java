package evdator.actions;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the objects of one kind that lie on the selected levels (their {@link EvdatorData#LEVEL}).
 * Offered in the "Select within Level" context menu and as a shortcut.
 */
public abstract class SelectObjectsForLevel<T extends IMerlinObj> extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook> {
	private final Function<EvdatorData, ? extends Stream<? extends T>> d_all;
	private final String d_name;
	private final UIHook d_hook;
	private final Shortcut<UIHook> d_shortcut;

	protected SelectObjectsForLevel(Function<EvdatorData, ? extends Stream<? extends T>> all, String name, String shortcutId) {
		d_all = all;
		d_name = name;
		d_hook = new UIHook(this, name);
		d_shortcut = new Shortcut<>(new ShortcutInfo(shortcutId, ShortcutInfo.Category.CONTEXT), d_hook);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<Floor> floors = md.selection.getDeepSelected(Floor.class);
		List<T> objs = d_all.apply(md)
			.filter(obj -> obj.isSupportedLocally(EvdatorData.LEVEL) && floors.contains(obj.get(EvdatorData.LEVEL)))
			.collect(Collectors.toList());
		ASelectionOp.select(md, d_name, objs);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
			.getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id)
			.add(d_hook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() { return d_shortcut; }

	@Override
	public boolean isHeadless() { return true; }
}
