/*
 * Resolves localized text from the evdator.MerlinIntl bundle through one shared IntlPackage
 * instance.
 */
package evdator;

import thunderheadeng.util.IntlPackage;

public class Intl {

	private static final IntlPackage localBndl = new IntlPackage("evdator.MerlinIntl");

	public static String intl(final String key) {
		return localBndl.getText(key);
	}

	public static String intl(final String key, final String context) {
		return localBndl.getText(key, context);
	}

	/**
	 * The looked-up text is used as the String.format pattern, so its specifiers must match data.
	 */
	public static String intlf(final String key, final Object... data) {
		return String.format(localBndl.getText(key), data);
	}

}
