package evdator.feature.ducts;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Opens the duct flow element dialog on the selected duct flow element, from the context menu, a double click
 * or a shortcut. Enabled while exactly one duct flow element is selected.
 */
public class EditDuctFlowElementOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IHotkey<UIHook>, IEventObserver {
	final UIHook uiHook = new UIHook(this, Intl.intl("&Edit Duct Flow Element...,-,Edit the selected duct flow element"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("editDuctFlowElement", ShortcutInfo.Category.CONTEXT), uiHook);

	public EditDuctFlowElementOp() {
		setEnabled(false);
	}

	/** The one selected duct flow element, or null. */
	private static DuctFlowElement getElement(EvdatorData md) {
		Set<DuctFlowElement> selected = md.selection.getSelected(DuctFlowElement.class);
		return selected.size() == 1 ? selected.iterator().next() : null;
	}

	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			setEnabled(md != null && getElement(md) != null);
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The selection may have changed since the enabled state was computed.
		DuctFlowElement element = getElement(md);
		if (element != null)
			EditDuctFlowElementMgrOp.showDlg(app, md, element);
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
