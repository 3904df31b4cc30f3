/* Stand-in for the 3D scene framework's material helpers (thunderheadeng.scene3d.geom). */
package thunderheadeng.scene3d.geom;

import java.awt.image.BufferedImage;

import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;

public final class MatUtil
	{
	private MatUtil() { }

	/** Attributes whose texture images compare by content, so equal materials compare equal. */
	public static IMatAttrs makeImagesHashable (IMatAttrs attrs)
		{
		if (!(attrs instanceof MatAttrs m))
			return attrs;
		for (MatChannel c : MatChannel.values())
			{
			Texture t = m.getTexture (c);
			if (t != null && t.image != null && !(t.image instanceof HashedImage))
				m = m.applyTexture (c, new Texture (new HashedImage (t.image), t.mode, t.wrapS, t.wrapT, t.borderColor, t.uvSet));
			}
		return m;
		}

	public static boolean isSupported (IMatAttrs attrs, MatChannel chnl) { return attrs != null && chnl != null; }

	/** An image that equals another (hashed or not) of the same pixels. */
	private static final class HashedImage implements IImage
		{
		private final IImage d_base;
		private final HashableImage d_hash;

		HashedImage (IImage base)
			{
			d_base = base;
			d_hash = new HashableImage (base);
			}

		@Override public String getFilename() { return d_base.getFilename(); }
		@Override public boolean isValid() { return d_base.isValid(); }
		@Override public int getWidth() { return d_base.getWidth(); }
		@Override public int getHeight() { return d_base.getHeight(); }
		@Override public BufferedImage getBufferedImage() { return d_base.getBufferedImage(); }
		@Override public IImage cacheImage() { return d_base.cacheImage(); }
		@Override public boolean save (String path, int options) { return d_base.save (path, options); }
		@Override
		public boolean equals (Object o)
			{
			IImage other = o instanceof HashedImage h ? h.d_base : o instanceof IImage i ? i : null;
			return other == d_base || (other != null && d_hash.equals (other));
			}

		@Override public int hashCode() { return d_hash.hashCode(); }
		}
	}
