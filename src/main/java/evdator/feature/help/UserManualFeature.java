/*
 * Makes the Help menu item that opens the user manual in the browser; the address comes from the
 * ADDRESS option, whose default is a page under HelpPage.DEFAULT_SERVER.
 */
package evdator.feature.help;

import thunderheadeng.Option;

import evdator.Intl;
import evdator.feature.Feature;

/** Help menu item opening the user manual. */
public class UserManualFeature {
	public static final Option<String> ADDRESS = new Option<>("evdator.help.userManual", "EVDATOR_USER_MANUAL_URL", "user_manual_url",
			HelpPage.DEFAULT_SERVER + "docs/user-manual/index.html", String::valueOf);

	public static Feature create() {
		return HelpPage.feature(Intl.intl("&User Manual...,-,Open the user manual in the browser"), 0, ADDRESS);
	}
}
