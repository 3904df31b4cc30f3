/* Stand-in for the 3D scene framework's material attributes (thunderheadeng.scene3d.geom): colors, textures, opacity and shininess,
   saved to and loaded from a properties file as "<channel>.color", "<channel>.tex", "opacity", "shininess". */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.TeciProps;

public interface IMatAttrs extends Serializable
	{
	Attr<Color> DIFFUSE_COLOR = new Attr<> ("diffuse.color", Color.class, Color.WHITE);
	Attr<Color> SPECULAR_COLOR = new Attr<> ("specular.color", Color.class, Color.BLACK);
	Attr<Color> EMISSIVE_COLOR = new Attr<> ("emissive.color", Color.class, Color.BLACK);
	Attr<Texture> DIFFUSE_TEX = new Attr<> ("diffuse.tex", Texture.class, null);
	Attr<Texture> SPECULAR_TEX = new Attr<> ("specular.tex", Texture.class, null);
	Attr<Texture> EMISSIVE_TEX = new Attr<> ("emissive.tex", Texture.class, null);
	Attr<Float> OPACITY = new Attr<> ("opacity", Float.class, 1f);
	Attr<Float> SHININESS = new Attr<> ("shininess", Float.class, 0.2f);
	List<Attr<?>> ALL = List.of (DIFFUSE_COLOR, SPECULAR_COLOR, EMISSIVE_COLOR, DIFFUSE_TEX, SPECULAR_TEX, EMISSIVE_TEX, OPACITY, SHININESS);

	<T> T get (Attr<T> attr);

	default Color getColor (MatChannel chnl) { return get (chnl.colorAttr()); }
	default Texture getTexture (MatChannel chnl) { return get (chnl.textureAttr()); }
	default boolean hasTexture()
		{
		for (MatChannel c : MatChannel.values())
			if (getTexture (c) != null)
				return true;
		return false;
		}

	/** Writes every attribute; images are written as the names imageNames gives. */
	default void save (TeciProps tp, Function<? super IImage, String> imageNames)
		{
		for (Attr<?> a : ALL)
			saveAttr (a, tp, imageNames);
		}

	private <T> void saveAttr (Attr<T> a, TeciProps tp, Function<? super IImage, String> imageNames)
		{
		a.save (tp, imageNames, get (a));
		}

	static IMatAttrs load (TeciProps tp, Function<String, ? extends IImage> images)
		{
		MatAttrs result = new MatAttrs();
		for (Attr<?> a : ALL)
			result = result.with (a, tp, images);
		return result;
		}

	/** One attribute: its key in saved files, value type and default. */
	final class Attr<T> implements Serializable
		{
		private static final long serialVersionUID = 1L;
		public final String key;
		public final Class<T> type;
		public final T defVal;

		public Attr (String key, Class<T> type, T defVal)
			{
			this.key = key;
			this.type = type;
			this.defVal = defVal;
			}

		public void save (TeciProps tp, Function<? super IImage, String> imageNames, T value)
			{
			if (value == null)
				tp.remove (key);
			else if (value instanceof Color c)
				tp.setProperty (key, c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
			else if (value instanceof Texture t)
				tp.setProperty (key, imageNames.apply (t.image));
			else
				tp.setProperty (key, value.toString());
			}

		public T load (TeciProps tp, Function<String, ? extends IImage> images)
			{
			String s = tp.getProperty (key);
			if (s == null || s.isEmpty())
				return defVal;
			try
				{
				if (type == Color.class)
					{
					String[] p = s.split (",");
					int a = p.length > 3 ? Integer.parseInt (p[3].trim()) : 255;
					return type.cast (new Color (Integer.parseInt (p[0].trim()), Integer.parseInt (p[1].trim()), Integer.parseInt (p[2].trim()), a));
					}
				if (type == Texture.class)
					{
					IImage img = images.apply (s);
					return img == null ? defVal : type.cast (Texture.repeated (img, "uvset"));
					}
				return type.cast (Float.valueOf (s.trim()));
				}
			catch (RuntimeException e)
				{
				return defVal;
				}
			}

		@Override public String toString() { return key; }
		}
	}
