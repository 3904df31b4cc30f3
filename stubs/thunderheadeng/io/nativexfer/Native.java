/* Stand-in for the framework's transfer to the native renderer (thunderheadeng.io.nativexfer).
 * The manager would pass method calls of scene objects (class, object, method id, arguments) to the
 * native renderer; there is none here (the renderer is a plain stand-in), so the calls end there. */
package thunderheadeng.io.nativexfer;

public final class Native
	{
	public static final Manager manager = new Manager();

	private Native()
		{
		}

	public static final class Manager
		{
		private Manager()
			{
			}

		/** Runs method (an id within cls) of obj on the native side: no native renderer is present. */
		public void execMethod (Class<?> cls, Object obj, int method, Object... args)
			{
			}
		}
	}
