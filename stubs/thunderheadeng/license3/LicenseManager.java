/* Stand-in for the framework's licence manager (thunderheadeng.license3). The licence server is not
 * part of this build: this stand-in ALWAYS refuses. No setting, folder, file, key, date or flag
 * authorizes it; it never reaches the network. */
package thunderheadeng.license3;

import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class LicenseManager
	{
	private final String d_product;
	private final String d_version;
	private String d_description;

	public LicenseManager (String product, String keyPrefix, String version, Optional<String> server, Set<String> features)
		{
		d_product = product;
		d_version = version;
		d_description = product + " " + version + ": not licensed";
		}

	public String getProduct()
		{
		return d_product;
		}

	/**
	 * Looks for a licence in the folder and at the server the preferences name. Always false: the
	 * stand-in has no licence server and accepts no licence.
	 */
	public boolean startFromPrefs (TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp, TypedProp<String> pwdProp)
		{
		String dir = prefs.get (dirProp), server = prefs.get (serverProp);
		d_description = String.format ("%s %s: not licensed (licence folder \"%s\", server \"%s\": this build has no licence server, every request is refused)",
			d_product, d_version, dir == null ? "" : dir, server == null ? "" : server);
		return false;
		}

	/** Always false: no key is accepted. */
	public boolean activate (String key)
		{
		d_description = d_product + " " + d_version + ": activation key refused";
		return false;
		}

	/** Always false. */
	public boolean isAuthorized()
		{
		return false;
		}

	/** Days until the licence ends; -1 as there is none. */
	public int getDaysLeft()
		{
		return -1;
		}

	public String getDescription()
		{
		return d_description;
		}

	/** Gives back any licence held (there never is one). */
	public void closeLM()
		{
		d_description = d_product + " " + d_version + ": not licensed";
		}
	}
