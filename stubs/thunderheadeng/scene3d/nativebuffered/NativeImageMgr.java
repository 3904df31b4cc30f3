/* Stand-in for the 3D renderer's image upload cache (thunderheadeng.scene3d.nativebuffered): one handle per image, nothing uploaded. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.IImage;

public final class NativeImageMgr
	{
	private static final Map<IImage, NativeImage> CACHE = new WeakHashMap<>();

	private NativeImageMgr() { }

	public static synchronized NativeImage getImage (IImage image)
		{
		return image == null ? null : CACHE.computeIfAbsent (image, NativeImage::new);
		}

	public static final class NativeImage
		{
		private final IImage d_base;

		private NativeImage (IImage base) { d_base = base; }

		public IImage getBaseImage() { return d_base; }
		}
	}
