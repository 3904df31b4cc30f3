/* Stand-in for the framework's transfer to the native renderer (thunderheadeng.io.nativexfer).
 * The manager passes method calls of scene objects (class, object, method id, arguments) to the
 * renderer's call sink; with no native renderer here, none is set unless a renderer stand-in sets
 * one. */
package thunderheadeng.io.nativexfer;

public final class Native
	{
	public static final Manager manager = new Manager();

	private Native()
		{
		}

	/** Receives the method calls meant for the native side. */
	@FunctionalInterface
	public interface ICallSink
		{
		void call (Class<?> cls, Object obj, int method, Object[] args);
		}

	public static final class Manager
		{
		private volatile ICallSink d_sink;

		private Manager()
			{
			}

		public void setSink (ICallSink sink)
			{
			d_sink = sink;
			}

		/** Runs method (an id within cls) of obj on the native side. */
		public void execMethod (Class<?> cls, Object obj, int method, Object... args)
			{
			ICallSink sink = d_sink;
			if (sink != null)
				sink.call (cls, obj, method, args);
			}
		}
	}
