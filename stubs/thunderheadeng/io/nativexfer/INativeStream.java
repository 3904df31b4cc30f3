/* Stand-in for the framework's transfer to the native renderer (thunderheadeng.io.nativexfer): the
 * stream a scene object writes its data to for the native side. */
package thunderheadeng.io.nativexfer;

public interface INativeStream
	{
	void writeBooleans (boolean[] vals);
	}
