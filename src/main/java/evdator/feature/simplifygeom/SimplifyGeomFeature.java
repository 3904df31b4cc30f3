/*
 * Builds the Feature for geometry simplification from two SimplifyGeomAction instances. One
 * simplifies all imported geometry and goes on the model menu. The other simplifies the selected
 * geometry and goes on the imported-geometry edit context menu. Each instance also gets a hotkey.
 * The UIHooks are static, so each action is created once when the class is initialized and is
 * shared by every Feature that create returns.
 */
package evdator.feature.simplifygeom;

import evdator.Intl;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * Registers all menu items (actions) and hotkeys related to simplifying geometry.
 */
public class SimplifyGeomFeature {
    private static final UIHook UI_HOOK_SIMPLIFY_GEOM = new UIHook(new SimplifyGeomAction(false),
            Intl.intl("Simplify Imported Geometry...,-,Simplifies the mesh for all imported geometry,Simplifies the mesh for all imported geometry"));
    private static final UIHook UI_HOOK_SIMPLIFY_GEOM_CONTEXT = new UIHook(new SimplifyGeomAction(true),
            Intl.intl("Simplify Selected Imported Geometry...,-,Simplifies the mesh for selected imported geometry,Simplifies the mesh for selected imported geometry"));

    /**
     * Constructs a feature which registers all menu items (actions) and hotkeys related to simplifying geometry.
     * @return the completed feature
     */
    public static Feature create() {
        // Inserts the whole-scene item into the "model" menu node at the given position index.
        IAppMenuItem simplifyGeomMenuItem = (root) -> root.getNode("model").add(72, UI_HOOK_SIMPLIFY_GEOM.getMenuItem());
        // Inserts the selection item as entry 1 of the imported-geometry edit node of the context
        // menu.
        IContextMenuItem simplifyGeomContextItem = (root) -> root.getNode(ContextMenuUtils.ContextMenuNode.IMPORTED_GEOM_EDIT.id).add(1, UI_HOOK_SIMPLIFY_GEOM_CONTEXT.getMenuItem());

        return new Feature(
                UI_HOOK_SIMPLIFY_GEOM.getMerOp(),
                UI_HOOK_SIMPLIFY_GEOM_CONTEXT.getMerOp(),
                simplifyGeomMenuItem,
                simplifyGeomContextItem,
                new BasicHotkey<>("simplifyImportedGeom", ShortcutInfo.Category.MODEL, UI_HOOK_SIMPLIFY_GEOM, false),
                new BasicHotkey<>("simplifyImportedGeomInSelection", ShortcutInfo.Category.CONTEXT, UI_HOOK_SIMPLIFY_GEOM_CONTEXT, true)
        );
    }
}
