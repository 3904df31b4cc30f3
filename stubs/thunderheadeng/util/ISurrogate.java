/* Stand-in for the framework's surrogate interface (thunderheadeng.util): an object that can be
   compared with another by value rather than identity. */
package thunderheadeng.util;

public interface ISurrogate
	{
	boolean surrogateEquals (Object other);
	}
