/* Stand-in for the 3D renderer's drawing surface (thunderheadeng.scene3d.nativebuffered): GL version, renderer info and the
   one-time resource-init notice. */
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderSurface
	{
	record Version (int major, int minor, int release) implements Comparable<Version>
		{
		@Override
		public int compareTo (Version o)
			{
			int c = Integer.compare (major, o.major);
			if (c == 0)
				c = Integer.compare (minor, o.minor);
			return c != 0 ? c : Integer.compare (release, o.release);
			}

		@Override public String toString() { return major + "." + minor + "." + release; }
		}

	/** What the surface found: available is false when no GPU renderer is present. */
	record OpenGLInfo (boolean available, String vendor, String renderer, Version version, double maxAnisotropy, int maxSamples)
		{
		}

	/** Told once, when the surface is first shown and its resources are set up. */
	@FunctionalInterface
	interface IResourceInitListener
		{
		void resourcesInitialized (IRenderSurface surface);
		}

	OpenGLInfo getOpenGLInfo();

	/** Registers l; after the surface was first shown it is told at once (on the event thread). */
	void addResourceInitListener (IResourceInitListener l);
	}
