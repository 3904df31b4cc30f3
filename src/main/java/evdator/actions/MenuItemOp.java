package evdator.actions;

import java.util.function.BiConsumer;

import thunderheadeng.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;

/**
 * An operation offered as an item of a main menu and as a shortcut, e.g. one that opens a manager
 * dialog.
 */
public class MenuItemOp extends AMerlinOp implements IAppMenuItem, IHotkey<UIHook> {
	private final String d_menu;
	private final int d_seq;
	private final UIHook d_uiHook;
	private final Shortcut<UIHook> d_shortcut;
	private final BiConsumer<EvdatorApp, EvdatorData> d_run;

	/**
	 * @param menu id of the menu (see {@link IAppMenuItem#addMenuItems})
	 * @param seq sequence number of the item in the menu
	 * @param text the hook's text
	 * @param shortcutId id of the shortcut, listed in category
	 * @param run what the operation does
	 */
	public MenuItemOp(String menu, int seq, String text, String shortcutId, ShortcutInfo.Category category, BiConsumer<EvdatorApp, EvdatorData> run) {
		d_menu = menu;
		d_seq = seq;
		d_uiHook = new UIHook(this, text);
		d_shortcut = new Shortcut<>(new ShortcutInfo(shortcutId, category), d_uiHook);
		d_run = run;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		d_run.accept(app, md);
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode(d_menu).add(d_seq, d_uiHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		return false;
	}
}
