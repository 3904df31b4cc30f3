package evdator.actions;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TriConsumer;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Opens a dialog on the one selected object of a type, from the context menu, a double click or a
 * shortcut. Enabled while exactly one such object is selected.
 *
 * @param <T> type of the objects edited
 */
public class EditSelectedOp<T> extends AMerlinOp implements IContextMenuItem, IDefaultAction, IHotkey<UIHook>, IEventObserver {
	public final UIHook uiHook;
	private final Shortcut<UIHook> d_shortcut;
	private final Class<T> d_clazz;
	private final TriConsumer<EvdatorApp, EvdatorData, T> d_showDlg;

	/**
	 * @param text the hook's text
	 * @param shortcutId id of the (context) shortcut
	 * @param showDlg shows the dialog on the selected object
	 */
	protected EditSelectedOp(Class<T> clazz, String text, String shortcutId, TriConsumer<EvdatorApp, EvdatorData, T> showDlg) {
		uiHook = new UIHook(this, text);
		d_shortcut = new Shortcut<>(new ShortcutInfo(shortcutId, ShortcutInfo.Category.CONTEXT), uiHook);
		d_clazz = clazz;
		d_showDlg = showDlg;
		setEnabled(false);
	}

	/** The one selected object, or null. */
	private T getSelected(EvdatorData md) {
		Set<T> selected = md.selection.getSelected(d_clazz);
		return selected.size() == 1 ? selected.iterator().next() : null;
	}

	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			setEnabled(md != null && getSelected(md) != null);
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The selection may have changed since the enabled state was computed.
		T obj = getSelected(md);
		if (obj != null)
			d_showDlg.accept(app, md, obj);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.EDIT.id).add(uiHook);
	}

	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Collections.singleton(uiHook);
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
