/*
 * Holds an image together with a local-to-world matrix as a named model object whose geometry is a
 * single flat rectangle. The static props bind ENABLED, STORED_VISIBILITY, VISIBILITY and IMAGE to
 * the getters and setters below through PROP_TYPES. VISIBILITY is derived: reads combine the
 * stored flag with ENABLED, and writes go to the stored flag. getGeom wraps a fresh
 * RasterImageGeom built from the image's pixel size and the matrix, and setGeom copies back only
 * the matrix. RasterImageGeom answers every geometric query by building a Quad from that size and
 * matrix, while the object's own display and pick geometry are empty.
 */
package evdator.data.image;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.geom.IMerlinGeomSrc;

public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc {
	static final long serialVersionUID = 1;

	/**
	 * Inherits storage and props from NamedMerlinObj.PROP_TYPES, so the inherited props are also
	 * reachable through getPropertyDefs.
	 */
	public static final PropertyDefs<RasterImage> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(RasterImage.class, null, NamedMerlinObj.PROP_TYPES);

	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrSetter((BiConsumer<RasterImage, Boolean>) RasterImage::setEnabled, null)
			.attrGetter((Function<RasterImage, Boolean>) RasterImage::isEnabled, Stream.empty())
			.attrFinish();

	/** The stored visibility flag. The public VISIBILITY prop additionally requires ENABLED. */
	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("RasterImage.VISIBILITY", true)
			.attrMarkers(EvdatorData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter((Function<RasterImage, Boolean>) RasterImage::getStoredVisibility, Stream.empty())
			.attrSetter((BiConsumer<RasterImage, Boolean>) RasterImage::setStoredVisibility, null)
			.attrFinish();

	/**
	 * The getter declares STORED_VISIBILITY and ENABLED as the props it reads, so a change to
	 * either counts as a VISIBILITY change. Undo restores through STORED_VISIBILITY rather than
	 * through this wrapper.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
			.attrGetter((Function<RasterImage, Boolean>) RasterImage::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
			.attrSetter((BiConsumer<RasterImage, Boolean>) RasterImage::setVisible, null)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrFinish();

	public static final TypedProp<Image> IMAGE = TypedProps.build("RasterImage.IMAGE", Image.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter((Function<RasterImage, Image>) RasterImage::getImage, Stream.empty())
			.attrSetter((BiConsumer<RasterImage, Image>) RasterImage::setImage, null)
			.attrFinish();

	private Image d_image;
	private boolean d_enabled;
	private boolean d_visible;
	/**
	 * Local-to-world matrix that maps image pixel coordinates into the model. The constructor does
	 * not set it.
	 */
	private Matrix4d d_lwXform;

	/**
	 * A new image starts enabled and visible.
	 */
	public RasterImage(String name, Image baseImage) {
		super(name);
		d_image = baseImage;
		d_enabled = true;
		d_visible = true;
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() { return Optional.empty(); }

	public float getOpacity() { return 1f; }

	public boolean isEnabled() { return d_enabled; }
	/**
	 * Fires the event only on a real change, on the general channel, so repeated calls with the
	 * same value stay silent.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(EvdatorData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	public final boolean getStoredVisibility() { return d_visible; }
	public final void setStoredVisibility(boolean visible) {
		// The early return keeps redundant sets from firing a STORED_VISIBILITY event.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	/**
	 * Reads through the props instead of the fields, and needs both flags. For example, a stored
	 * flag of true with ENABLED false gives false.
	 */
	@Override
	public boolean isVisible() { return get(STORED_VISIBILITY)
			&& get(ENABLED); }

	/**
	 * Only the stored flag changes, so setVisible(true) on a disabled image still leaves isVisible
	 * false.
	 */
	@Override
	public void setVisible(boolean visible) {
		set(STORED_VISIBILITY, visible);
	}

	/**
	 * Unlike the flag setters, this fires IMAGE even when the same image is passed again.
	 */
	public void setImage(Image image) {
		d_image = image;
		changedEvt(IMAGE);
	}

	public Image getImage() { return d_image; }

	public Matrix4d getLWXform() { return d_lwXform; }

	public void setLWXform(Matrix4d lwXform) {
		d_lwXform = lwXform;
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; }

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) { return DisplayGeom.EMPTY; }

	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) { }

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) { }

	@Override
	public PropertyDefs<? extends RasterImage> getPropertyDefs() { return PROP_TYPES; }

	@Override
	public RasterImage clone() { return (RasterImage) super.clone(); }

	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getRasterGeom()); }

	/**
	 * Builds new geometry on every call from the image's current pixel size. For example, a
	 * 640x480 image spans (0,0) to (640,480) before the matrix is applied.
	 */
	public RasterImageGeom getRasterGeom() {
		return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), d_lwXform);
	}

	/**
	 * Flattens the node and hands its local geometry to the overload below.
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }

	/**
	 * Other geometry types are ignored. Only the matrix is taken, and the image size carried by
	 * rig is not applied back.
	 */
	public void setGeom(IGeom geom) {
		if (!(geom instanceof RasterImageGeom)) return;
		RasterImageGeom rig = (RasterImageGeom) geom;
		setLWXform(rig.lwxform);
	}

	/**
	 * Immutable value: the size and matrix are final, and transform returns a new instance instead
	 * of changing this one.
	 */
	public static class RasterImageGeom implements IGeom {
		private static final long serialVersionUID = -2245365587792843008L;

		public final Dimension imgSize;
		public final Matrix4d lwxform;

		public RasterImageGeom(Dimension imgSize, Matrix4d xform) {
			this.imgSize = imgSize;
			this.lwxform = xform;
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer) { return this; }

		@Override
		public boolean isShell() { return true; }

		@Override
		public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }

		@Override
		public IDOF getDOF() { return IDOF.FREE; }

		@Override
		public IDOF getRetainingDOF() { return IDOF.FREE; }

		@Override
		public IGeom transform(TransformInfo ti, int options) {
			// An identity transform returns this same instance, and options are never read.
			if (ti.isIdentity()) return this;
			// The given transform is applied after the image's own local-to-world transform
			Matrix4d xform = new Matrix4d(ti.getMatrix());
			// Computes ti * lwxform, so a point is first mapped by the image's own matrix and then
			// by the given transform.
			xform.mul(lwxform);
			return new RasterImageGeom(imgSize, xform);
		}

		@Override
		public int getNumPrims(int types) {
			// Reports one primitive when bit 0 of the types mask is set and zero otherwise,
			// matching the single type code from iteratePrimTypes.
			return (types & 1) != 0 ? 1 : 0;
		}

		@Override
		public Iterator<Byte> iteratePrimTypes(int offset) {
			return theUtil.iterate((byte) 1, 1);
		}

		@Override
		public boolean canExplode() { return true; }

		@Override
		public Collection<IGeom> explode(Collection<IGeom> prims) {
			// Adds the one quad to the caller's collection and returns that same collection.
			prims.add(toQuad());
			return prims;
		}

		public Quad toQuad() { return toQuad(lwxform); }

		protected Quad toQuad(Matrix4d xform) {
			// Corners in pixel units on the z=0 plane, ordered counterclockwise when seen from +z,
			// then mapped by xform.
			Quad q = new Quad(new Point3d(0.0, 0.0, 0.0), new Point3d(imgSize.width, 0.0, 0.0), new Point3d(imgSize.width, imgSize.height, 0.0), new Point3d(0.0, imgSize.height, 0.0));
			return q.transform(new TransformInfo(xform), 0);
		}

		@Override
		public AABox getBoundingBox(AABox aabb) {
			// The box is taken from the transformed quad, so a rotated image gets a box larger
			// than its pixel size.
			return toQuad().getBoundingBox(aabb);
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
							thunderheadeng.geometry.objs.IBoxCollector isects) throws CancelObjectPicking {
			// Each query builds a new quad and delegates to it. Nothing is cached.
			toQuad().pickBox(source, visFaceEdges, filter, region, isects);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
							   IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
							   ITest<AABox> tester) {
			toQuad().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}

		@Override
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
			// The test is never evaluated. The quad is always reported as primitive 0 that
			// intersects.
			result.mark(new FoundPrimitive(0, toQuad()), Containment.INTERSECTS);
		}

		@Override
		public void getAll(IResult<? super IPrimitive> result) {
			result.mark(toQuad(), Containment.INSIDE);
		}
	}
}
