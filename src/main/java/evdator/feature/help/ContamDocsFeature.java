/*
 * Creates the Help menu item for the solver documentation through HelpPage, at position 0, with
 * its address taken from an Option that defaults to a page on the default help server.
 */
package evdator.feature.help;

import thunderheadeng.Option;

import evdator.Intl;
import evdator.feature.Feature;

/** Help menu item opening the documentation of the airflow solver (CONTAM). */
public class ContamDocsFeature {
	public static final Option<String> ADDRESS = new Option<>("evdator.help.contamDocs", "EVDATOR_CONTAM_DOCS_URL", "contam_docs_url",
			HelpPage.DEFAULT_SERVER + "docs/contam/index.html", String::valueOf);

	public static Feature create() {
		return HelpPage.feature(Intl.intl("&CONTAM Documentation...,-,Open the documentation of the airflow solver in the browser"), 0, ADDRESS);
	}
}
