package evdator.feature.flowpaths;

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
 * Opens the flow element dialog on the selected flow element, from the context menu, a double click
 * or a shortcut. Enabled while exactly one flow element is selected.
 */
public class EditFlowElementOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IHotkey<UIHook>, IEventObserver {
	final UIHook uiHook = new UIHook(this, Intl.intl("&Edit Flow Element...,-,Edit the selected flow element"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("editFlowElement", ShortcutInfo.Category.CONTEXT), uiHook);

	public EditFlowElementOp() {
		setEnabled(false);
	}

	/** The one selected flow element, or null. */
	private static FlowElement getElement(EvdatorData md) {
		Set<FlowElement> selected = md.selection.getSelected(FlowElement.class);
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
		FlowElement element = getElement(md);
		if (element != null)
			EditFlowElementsMgrOp.showDlg(app, md, element);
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
