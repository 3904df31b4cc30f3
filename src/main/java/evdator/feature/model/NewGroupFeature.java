package evdator.feature.model;

import evdator.actions.NewGroup;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * New group nodes: from the Model menu (under a chosen top-level tree) and from the context menu
 * (under the selected group). The hooks are reached only when the menus are built: the context
 * hook follows the model's selection, so it can only be made once the model exists.
 */
public class NewGroupFeature {
	public static Feature create() {
		IAppMenuItem menuItem = root -> root.getNode("model").add(35, NewGroup.MENU_HOOK);
		IContextMenuItem contextItem = root -> root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(NewGroup.CONTEXT_HOOK);
		return new Feature(menuItem, contextItem);
	}
}
