package evdator.feature.comps;

import evdator.actions.Shortcut;

/**
 * A feature component with a keyboard shortcut the user can rebind.
 *
 * @param <T> what the shortcut works on: a UIHook, or a ToolName for a drawing tool
 */
public interface IHotkey<T> {

	Shortcut<T> getKeyboardShortcut();

	/**
	 * True if the shortcut also works in headless views (the hook is registered on components that
	 * show no menu).
	 */
	boolean isHeadless();
}
