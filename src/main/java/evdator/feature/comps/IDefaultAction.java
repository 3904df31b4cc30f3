package evdator.feature.comps;

import java.util.Collection;

import evdator.actions.UIHook;

/**
 * A feature component offering what a double-click on the selection does. The first enabled hook
 * of all features is run (and shown in bold in the context menu).
 */
@FunctionalInterface
public interface IDefaultAction {

	Collection<UIHook> getDoubleClickActions();
}
