/* Stand-in for the 3D scene framework's texture (thunderheadeng.scene3d.geom): an image with its mapping settings.
   Serialized with the image file name; the image itself goes into the stream too when the stream asks for it (PROP_CACHE_IN_STREAM). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class Texture implements Serializable
	{
	private static final long serialVersionUID = 1L;
	public static final TypedProp<Boolean> PROP_CACHE_IN_STREAM = TypedProps.newProp ("Texture.cacheInStream", false);

	public enum Mode { MODULATE, REPLACE, DECAL }
	public enum Wrap { REPEAT, CLAMP, MIRROR }

	public transient IImage image;
	public final Mode mode;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;
	public final String uvSet;

	public Texture (IImage image, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, String uvSet)
		{
		this.image = image;
		this.mode = mode;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
		this.uvSet = uvSet;
		}

	/** A modulating texture repeated in both directions. */
	public static Texture repeated (IImage image, String uvSet) { return new Texture (image, Mode.MODULATE, Wrap.REPEAT, Wrap.REPEAT, null, uvSet); }

	private void writeObject (ObjectOutputStream out) throws IOException
		{
		out.defaultWriteObject();
		out.writeObject (image != null ? image.getFilename() : null);
		boolean cache = out instanceof IPropertySet ps && Boolean.TRUE.equals (ps.get (PROP_CACHE_IN_STREAM)) && image instanceof Serializable;
		out.writeBoolean (cache);
		if (cache)
			out.writeObject (image);
		}

	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		in.defaultReadObject();
		String file = (String) in.readObject();
		if (in.readBoolean())
			image = (IImage) in.readObject();
		else if (file != null)
			image = ImageManager.getImage (file);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof Texture t && Objects.equals (image, t.image) && t.mode == mode && t.wrapS == wrapS && t.wrapT == wrapT
			&& Objects.equals (t.borderColor, borderColor) && Objects.equals (t.uvSet, uvSet);
		}

	@Override public int hashCode() { return Objects.hash (image, mode, wrapS, wrapT, uvSet); }
	}
