package evdator.feature.comps;

import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;

/**
 * A hotkey made of its parts: a shortcut with no default key.
 *
 * @param <T> what the shortcut works on
 */
public class BasicHotkey<T> implements IHotkey<T> {
	private final Shortcut<T> d_shortcut;
	private final boolean d_headless;

	/**
	 * @param id id of the shortcut, under which the user's key is saved
	 * @param category group the shortcut is listed in
	 * @param operator what the shortcut runs
	 * @param headless see {@link IHotkey#isHeadless()}
	 */
	public BasicHotkey(String id, ShortcutInfo.Category category, T operator, boolean headless) {
		d_shortcut = new Shortcut<>(new ShortcutInfo(id, category), operator);
		d_headless = headless;
	}

	@Override
	public Shortcut<T> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		return d_headless;
	}
}
