/* Stand-in for the framework's own translations (thunderheadeng): texts of the framework looked up in
   its bundle; where no translation exists the key itself is given. */
package thunderheadeng;

import thunderheadeng.util.IntlPackage;

public final class Intl
	{
	private static final IntlPackage s_bundle = new IntlPackage ("thunderheadeng.FrameworkIntl");

	private Intl()
		{
		}

	public static String intl (String key)
		{
		return s_bundle.getText (key);
		}
	}
