/*
 * Stores a viewpoint's camera as a single CameraRecord property and its visibility as a boolean
 * property, both kept in the object's own PropertySet, which PROP_TYPES serializes. To geometry
 * callers the viewpoint is one point at the camera location. getGeom builds that point from the
 * record, and setGeom moves the camera to a new point while carrying the look-at target along with
 * it. The point is drawn as a pink vertex. PTZSpec is a separate immutable value holding two range
 * bounds and a speed, with field-by-field equality.
 */
package evdator.feature.views;

import java.awt.Color;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.IMerlinGeomSrc;

/**
 * Holds the view camera and other properties for position and
 * orientation drawing.
 */

public class Viewpoint extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<EvdatorData> {
	private static final long serialVersionUID = 1L;
	public enum Type { ORTHO, PERSPECTIVE };
	
	/**
	 * When serializing, the defs read d_properties, and when restoring they replace it with a
	 * fresh PropertySet. Properties defined by NamedMerlinObj are inherited.
	 */
	public static final PropertyDefs<Viewpoint> PROP_TYPES =
		PropertyDefs.defsInheritPropsOnly( Viewpoint.class, PropertyDefs.serializedOnly(
			o -> ((Viewpoint)o).d_properties, 
			o -> ((Viewpoint)o).d_properties = new PropertySet()), NamedMerlinObj.PROP_TYPES);
	
	/**
	 * Raw stored flag, default true. VISIBILITY, isVisible and setVisible all read and write
	 * through this property.
	 */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build( "Viewpoint.VISIBILITY", true )
		.attrMarkers( EvdatorData.VISIBILITY_MARKER )
		.attrStoreAsPlainOldData( Viewpoint.PROP_TYPES )
		.attrSurrogateEquals( null )
		.attrFinish();
	
	/**
	 * Display-facing wrapper whose get and set go through isVisible and setVisible. Undo restores
	 * the underlying STORED_VISIBILITY value.
	 */
	public final static DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper( EvdatorData.VISIBILITY )
		.attrGetter( Viewpoint::isVisible, Stream.of( STORED_VISIBILITY ) )
		.attrSetter( Viewpoint::setVisible, null )
		.attrUndoPropRestore( false, STORED_VISIBILITY )
		.attrFinish();
	
	public static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp( PROP_TYPES );
	
	/**
	 * The default camera sits at (0,0,1) looking at the origin with +Y as up. It has zoom 1, zoom
	 * location (0,0), a near plane at 0.1, no far limit and a 65-degree frustum.
	 */
	public static final TypedProp<CameraRecord> PROP_CAMDATA  = TypedProps.build(
		14, CameraRecord.class,
		new CameraRecord( 
			new Point3d( 0, 0, 1 ), 
			new Point3d( 0, 0, 0 ), 
			new Vector3d( 0, 1, 0 ), 
			1.0, 
			new Point2d(0,0),
			0.1, Double.POSITIVE_INFINITY,
			new PerspectiveCamera.FrustumRecord( Math.toRadians( 65 )  ) ) )
		.attrStoreAsPlainOldData( Viewpoint.PROP_TYPES )
		.attrFinish();
	
	private PropertySet d_properties = new PropertySet();
	
	public Viewpoint() {
		super( Intl.intl( "Viewpoint")  );
	}
	
	@Override
	public boolean isSetNameSupported() { return false; }

	public void setViewpointState( CameraRecord cs ) {
		set( PROP_CAMDATA, cs );
	}
	
	public CameraRecord getViewpointState() {
		return get( PROP_CAMDATA );
	}

	@Override
	public PropertyDefs<Viewpoint> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public Viewpoint clone() {
		return (Viewpoint)super.clone();
	}

	@Override
	public void setGeom(IGeomNode node) {
		// Only geometry that flattens to a Point moves the camera, and anything else is ignored. A
		// location equal to the current one returns without writing any state.
		IGeom geom = node.flatten().getLocalGeom();
		if ( !( geom instanceof Point ) ) return;
		Point p = (Point)geom;
		CameraRecord cr = getViewpointState();
		if ( p.loc.equals( cr.loc ) ) return;
		// preserve the view direction
		Vector3d oldRefDir = Util3D.vector( cr.loc, cr.ref );
		
		// The old offset from loc to ref is re-added at the new location. With the default loc
		// (0,0,1) and ref (0,0,0), a point at (5,0,1) gives ref (5,0,0). Up, zoom, zoom location,
		// clip planes and frustum are copied unchanged.
		Point3d newRef = Util3D.add( p.loc, oldRefDir );
		cr = new CameraRecord( p.loc, newRef, cr.up, cr.zoom, cr.zoomLoc, cr.near, cr.far, cr.frustum );
		setViewpointState( cr );
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode( new Point( getViewpointState().loc ) );
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode p = getGeom();
		// Always a pink vertex of size 10; the props argument is not consulted.
		IPrimProps pprops = new IPrimProps.Vertex( Color.PINK, 10 );
		return new DisplayGeom( p, pprops );
	}
	
	@Override
	public boolean isVisible() {
		return get( STORED_VISIBILITY );
	}

	@Override
	public void setVisible( boolean isVisible ) {
		set( STORED_VISIBILITY, isVisible );
	}

	public Set<Tag> getTags() { return get( EvdatorData.TAGS ); }
	public void setTags( Set<Tag> ts ) { set( EvdatorData.TAGS, ts ); }

	public static class PTZSpec implements Serializable {
		static final long serialVersionUID = 1;
		public final double rangeMin, rangeMax, maxSpeed;
		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
		@Override
		public boolean equals( Object obj ) {
			// Doubles are compared with ==, so two specs are equal only when all three fields
			// match exactly.
			return obj == this || (obj instanceof PTZSpec
				&& ((PTZSpec)obj).rangeMin == rangeMin
				&& ((PTZSpec)obj).rangeMax == rangeMax
				&& ((PTZSpec)obj).maxSpeed == maxSpeed);
		}
		@Override
		public int hashCode() {
			// Because ^ binds more loosely than +, the three field hashes are summed first and the
			// sum is then XORed with the constant.
			return 0xFE2323A9 
				^ theUtil.hashCode( rangeMin )
				+ theUtil.hashCode( rangeMax )
				+ theUtil.hashCode( maxSpeed );
		}
	}
	
	@Override
	protected Optional<NameInfo> getNameInfo() { return Optional.empty(); }
}
