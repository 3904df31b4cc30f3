/* Stand-in for the framework's start-up option (thunderheadeng): a value read from a system property,
   else an environment variable, else the default; the text is turned into the value by the given
   parser. The option also has a short name for messages. */
package thunderheadeng;

import java.util.function.Function;

public class Option<T>
	{
	private final String d_property, d_envVar, d_name;
	private final T d_default;
	private final Function<String,? extends T> d_parser;

	public Option (String property, String envVar, String name, T defVal, Function<String,? extends T> parser)
		{
		d_property = property;
		d_envVar = envVar;
		d_name = name;
		d_default = defVal;
		d_parser = parser;
		}

	public T getValue()
		{
		String v = d_property != null ? System.getProperty (d_property) : null;
		if (v == null && d_envVar != null)
			v = System.getenv (d_envVar);
		return v == null ? d_default : d_parser.apply (v.trim());
		}

	@Override
	public String toString()
		{
		return d_name + "=" + getValue();
		}
	}
