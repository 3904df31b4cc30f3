/* Stand-in for the framework's animation playback (thunderheadeng.animate): the state of a playback
 * that animators read, keyed by typed keys (TIME: the animation time shown, in seconds). */
package thunderheadeng.animate;

public interface IAnimSession
	{
	/** A typed key of a session value. */
	final class Key<T>
		{
		public final String name;

		public Key (String name)
			{
			this.name = name;
			}

		@Override
		public String toString()
			{
			return name;
			}
		}

	Key<Double> TIME = new Key<> ("time");

	/** The value of key, or null when the session has none. */
	<T> T get (Key<T> key);
	}
