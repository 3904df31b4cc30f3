/*
 * Creates the Help menu item for the support site through HelpPage, at position 0 like the
 * documentation item, with its address an Option defaulting to a page on the default help server.
 */
package evdator.feature.help;

import thunderheadeng.Option;

import evdator.Intl;
import evdator.feature.Feature;

/** Help menu item opening the support site. */
public class SupportSiteFeature {
	public static final Option<String> ADDRESS = new Option<>("evdator.help.supportSite", "EVDATOR_SUPPORT_URL", "support_url",
			HelpPage.DEFAULT_SERVER + "support/index.html", String::valueOf);

	public static Feature create() {
		return HelpPage.feature(Intl.intl("&Support Site...,-,Open the support site in the browser"), 0, ADDRESS);
	}
}
