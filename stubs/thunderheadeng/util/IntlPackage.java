/* Stand-in for the framework's translation bundle (thunderheadeng.util): texts looked up by key (the
   English text) in the named resource bundle; where no translation exists the key itself is given. */
package thunderheadeng.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IntlPackage
	{
	private final ResourceBundle d_bundle;

	public IntlPackage (String bundleName)
		{
		ResourceBundle bundle;
		try
			{
			bundle = ResourceBundle.getBundle (bundleName);
			}
		catch (MissingResourceException e)
			{
			bundle = null;
			}
		d_bundle = bundle;
		}

	public String getText (String key)
		{
		if (d_bundle != null && key != null && d_bundle.containsKey (key))
			return d_bundle.getString (key);
		return key;
		}

	/** The translation of key meant for the context (e.g. a menu), else that of key alone. */
	public String getText (String key, String context)
		{
		String ctxKey = context + "." + key;
		if (d_bundle != null && key != null && d_bundle.containsKey (ctxKey))
			return d_bundle.getString (ctxKey);
		return getText (key);
		}
	}
