/* Stand-in for the framework's stream version support (thunderheadeng): knows the framework version a
   model stream was written with and maps framework classes and objects of older versions to the
   current ones. This framework has kept its serialized forms since the oldest version streams record
   (FIRST_VERSION), so nothing needs mapping; older streams are refused. */
package thunderheadeng;

import java.io.InvalidClassException;
import java.io.ObjectStreamClass;

public class TeciIO
	{
	/** The oldest framework version whose streams can be read. */
	public static final int FIRST_VERSION = 1;

	public TeciIO (int version) throws InvalidClassException
		{
		if (version < FIRST_VERSION)
			throw new InvalidClassException ("framework stream version " + version + " is not supported");
		}

	/** The class to read for osc when it differs from the named one; null to read the named class. */
	public Class<?> resolveClass (ObjectStreamClass osc)
		{
		return null;
		}

	/** The object to use in place of one read from the stream. */
	public Object resolveObject (Object obj)
		{
		return obj;
		}
	}
