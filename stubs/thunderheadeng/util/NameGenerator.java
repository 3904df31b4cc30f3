/* Stand-in for the framework's name generator (thunderheadeng.util): hands out names "base N" that are
   not in use, and tracks which names objects hold (registered when they join a model, unregistered
   when they leave). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NameGenerator implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private String d_baseName;
	private final HashMap<String,Integer> d_used = new HashMap<>();

	public NameGenerator (String baseName)
		{
		d_baseName = baseName;
		}

	public String getBaseName()
		{
		return d_baseName;
		}

	public void setBaseName (String baseName)
		{
		d_baseName = baseName;
		}

	public boolean isUsed (String name)
		{
		return d_used.containsKey (name);
		}

	/** The first unused name "base 1", "base 2", ... (not yet registered). */
	public String generateName()
		{
		return numbered (d_baseName);
		}

	/** The wanted name if unused, else the first unused numbered form of it. */
	public String generateValidName (String wanted)
		{
		if (wanted != null && !wanted.isEmpty() && !isUsed (wanted))
			return wanted;
		String stem = (wanted == null || wanted.isEmpty()) ? d_baseName : wanted.replaceFirst ("\\s*\\d+$", "");
		return numbered (stem.isEmpty() ? d_baseName : stem);
		}

	private String numbered (String stem)
		{
		for (int n = 1; ; n++)
			{
			String name = stem + " " + n;
			if (!isUsed (name))
				return name;
			}
		}

	public void registerName (String name)
		{
		if (name != null)
			d_used.merge (name, 1, Integer::sum);
		}

	public void unregisterName (String name)
		{
		if (name != null)
			d_used.computeIfPresent (name, (k, n) -> n > 1 ? n - 1 : null);
		}

	/** Follows a rename: oldName is no longer held, newName is. */
	public void updateRegisteredName (String oldName, String newName)
		{
		unregisterName (oldName);
		registerName (newName);
		}

	/** Forgets every registered name. */
	public void reset()
		{
		d_used.clear();
		}

	/** Takes the base name and the registered names of other. */
	public void restoreFrom (NameGenerator other)
		{
		d_baseName = other.d_baseName;
		d_used.clear();
		d_used.putAll (other.d_used);
		}
	}
