/* Stand-in for the 3D scene framework's material attribute set (thunderheadeng.scene3d.geom): immutable; the apply/merge methods return changed copies. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.TeciProps;

public final class MatAttrs implements IMatAttrs
	{
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, Object> d_values = new LinkedHashMap<>();

	public MatAttrs() { }

	private MatAttrs (Map<String, Object> values) { d_values.putAll (values); }

	@Override
	public <T> T get (Attr<T> attr)
		{
		return d_values.containsKey (attr.key) ? attr.type.cast (d_values.get (attr.key)) : attr.defVal;
		}

	public <T> MatAttrs apply (Attr<T> attr, T value)
		{
		MatAttrs r = new MatAttrs (d_values);
		r.put (attr, value);
		return r;
		}

	/** Keeps only values that differ from the default, so equal attributes have equal maps. */
	private void put (Attr<?> attr, Object value)
		{
		if (java.util.Objects.equals (value, attr.defVal))
			d_values.remove (attr.key);
		else
			d_values.put (attr.key, value);
		}

	<T> MatAttrs with (Attr<T> attr, TeciProps tp, Function<String, ? extends IImage> images)
		{
		return apply (attr, attr.load (tp, images));
		}

	public MatAttrs applyTexture (MatChannel chnl, Texture tex) { return apply (chnl.textureAttr(), tex); }
	public MatAttrs applyColor (MatChannel chnl, Color c) { return apply (chnl.colorAttr(), c); }

	/** A copy whose given attributes take the values of other. */
	public MatAttrs mergeWith (IMatAttrs other, Collection<? extends Attr<?>> attrs)
		{
		MatAttrs r = new MatAttrs (d_values);
		for (Attr<?> a : attrs)
			r.put (a, other.get (a));
		return r;
		}

	/** The attributes a material editor may change. */
	public static Set<Attr<?>> getSettableProps() { return new LinkedHashSet<> (ALL); }

	@Override public boolean equals (Object o) { return o instanceof MatAttrs m && d_values.equals (m.d_values); }
	@Override public int hashCode() { return d_values.hashCode(); }
	@Override public String toString() { return d_values.toString(); }
	}
