/*
 * Builds the advanced-search feature. One action searches the whole model from the Edit menu, and
 * a second searches only the selection from the context menu; each has a hotkey. An event observer
 * keeps the selection action enabled only while something is selected.
 */
package evdator.feature.find;

import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.SelectionObserver;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * The advanced search: objects found by their properties, in the whole model (Edit menu) or in
 * the selection (context menu).
 */
public class FindAdvancedFeature {
	/**
	 * Held apart from its hook so the observer below can toggle it. The whole-model action is
	 * never disabled here.
	 */
	private static final FindAdvancedAction IN_SELECTION_OP = new FindAdvancedAction(true);
	private static final UIHook UI_HOOK = new UIHook(new FindAdvancedAction(false),
			Intl.intl("&Advanced Search...,-,Select objects by their properties"));
	private static final UIHook UI_HOOK_SELECTION = new UIHook(IN_SELECTION_OP,
			Intl.intl("Advanced Search in Selection...,-,Select objects of the selection by their properties"));

	public static Feature create() {
		IAppMenuItem menuItem = root -> root.getNode("edit").add(30, UI_HOOK);
		IContextMenuItem contextItem = root -> root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).add(UI_HOOK_SELECTION);
		// searching in the selection needs one
		IEventObserver enabler = events -> {
			EvdatorData vd = EvdatorApp.getAppData();
			// Without app data, or for events other than selection events, the enabled state is
			// left as it was.
			if (vd != null && SelectionObserver.isSelectionEvent(events))
				IN_SELECTION_OP.setEnabled(!vd.selection.isEmpty());
		};
		// Starts disabled because nothing counts as selected until the first selection event
		// arrives.
		IN_SELECTION_OP.setEnabled(false);
		return new Feature(menuItem, contextItem, enabler,
				new BasicHotkey<>("advancedSearch", ShortcutInfo.Category.EDIT, UI_HOOK, false),
				new BasicHotkey<>("advancedSearchInSelection", ShortcutInfo.Category.CONTEXT, UI_HOOK_SELECTION, true));
	}
}
