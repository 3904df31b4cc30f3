package evdator.actions;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the objects of one kind that lie within the selected containers (levels, zones...).
 * Offered in a submenu of the context menu's select group and as a shortcut; enabled while a
 * container is selected.
 *
 * @param <T> type of the objects selected
 * @param <C> type of the containers
 */
public abstract class SelectObjectsWithin<T extends IMerlinObj, C> extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook>, IEventObserver {
	private final Function<EvdatorData, ? extends Stream<? extends T>> d_all;
	private final Class<C> d_containerClass;
	private final BiPredicate<T, Set<C>> d_within;
	private final ContextMenuUtils.ContextMenuNode d_menu;
	private final String d_name;
	private final UIHook d_hook;
	private final Shortcut<UIHook> d_shortcut;

	/**
	 * @param all the candidate objects of md
	 * @param within whether an object lies within one of the selected containers
	 * @param menu the submenu offering the operation
	 */
	protected SelectObjectsWithin(Function<EvdatorData, ? extends Stream<? extends T>> all, Class<C> containerClass, BiPredicate<T, Set<C>> within,
		ContextMenuUtils.ContextMenuNode menu, String name, String shortcutId) {
		d_all = all;
		d_containerClass = containerClass;
		d_within = within;
		d_menu = menu;
		d_name = name;
		d_hook = new UIHook(this, name);
		d_shortcut = new Shortcut<>(new ShortcutInfo(shortcutId, ShortcutInfo.Category.CONTEXT), d_hook);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<C> containers = md.selection.getDeepSelected(d_containerClass);
		List<T> objs = d_all.apply(md)
			.filter(obj -> d_within.test(obj, containers))
			.collect(Collectors.toList());
		ASelectionOp.select(md, d_name, objs);
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		setEnabled(!vd.selection.isDeepEmpty(d_containerClass));
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
			.getNode(d_menu.id)
			.add(d_hook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() { return d_shortcut; }

	@Override
	public boolean isHeadless() { return true; }
}
