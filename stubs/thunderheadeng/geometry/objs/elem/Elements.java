/* Stand-in for the framework's geometry elements (thunderheadeng.geometry.objs.elem): per-primitive
 * data (component, normal, crease, orientation, texture coordinates) kept in a property set keyed by
 * element properties. Every element property registers itself so that sets can be copied and merged. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public final class Elements
	{
	private static final List<ElemProp<?>> s_props = new CopyOnWriteArrayList<> ();

	/** An element: a property whose value is an element source of T. */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
		{
		public final int id;
		public final Class<T> elemType;
		public final IElemSource<T> defElem;

		@SuppressWarnings ({ "unchecked", "rawtypes" })
		public ElemProp (int id, String name, Class<T> elemType, IElemSource<T> defElem)
			{
			super (name, (Class) IElemSource.class, defElem);
			this.id = id;
			this.elemType = elemType;
			this.defElem = defElem;
			s_props.add (this);
			}
		}

	public static final IElemSource<Boolean> NO_CREASE = new ElementUniform<> (false);
	public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<> (true);
	/** ORIENT value: faces wind counter-clockwise about their normals. */
	public static final IElemSource<Boolean> CCW = new ElementUniform<> (true);
	/** UV value: no texture coordinates. */
	public static final IElemSource<Point2d> NO_UV = new ElementUniform<> (null);

	public static final ElemProp<Boolean> CREASE = new ElemProp<> (0x43524541, "Elements.CREASE", Boolean.class, ALL_CREASE);
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<> (0x4e4f524d, "Elements.NORMAL", Vector3d.class, new ElementUniform<> (null));
	public static final ElemProp<Boolean> ORIENT = new ElemProp<> (0x4f524945, "Elements.ORIENT", Boolean.class, new ElementUniform<> (null));
	public static final ElemProp<Point2d> UV = new ElemProp<> (0x55565f30, "Elements.UV", Point2d.class, NO_UV);

	private Elements ()
		{
		}

	/** Every element property made so far. */
	public static List<ElemProp<?>> getAllProps ()
		{
		return new ArrayList<> (s_props);
		}

	public static IPropertySet newElements ()
		{
		return new PropertySet ();
		}

	/** Ends editing of a set; it must not be changed afterwards. */
	public static IPropertySet finalizeElements (IPropertySet elements)
		{
		return elements;
		}

	public static IPropertySet copyOf (IPropertySet elements)
		{
		IPropertySet r = newElements ();
		for (ElemProp<?> p : s_props)
			copy (elements, r, p);
		return r;
		}

	private static <T> void copy (IPropertySet from, IPropertySet to, ElemProp<T> p)
		{
		IElemSource<T> v = from.get (p);
		if (v != null && !Objects.equals (v, p.defElem))
			to.set (p, v);
		}

	/** The elements of one primitive of a set. */
	public static class PrimElements implements IPrimElements
		{
		private final IPropertySet d_elements;
		private final int d_primIx;

		public PrimElements (IPropertySet elements, int primIx)
			{
			d_elements = elements;
			d_primIx = primIx;
			}

		@Override
		public <T> Optional<T> getElement (ElemProp<T> prop)
			{
			IElemSource<T> src = d_elements == null ? prop.defElem : d_elements.get (prop);
			return src == null ? Optional.empty () : Optional.ofNullable (src.get (d_primIx));
			}
		}
	}
