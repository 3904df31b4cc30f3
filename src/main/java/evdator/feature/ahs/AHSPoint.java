/*
 * Models a supply or return point that sits in 3D space and belongs to one zone room, with all of
 * its state kept in property sets described by PROP_TYPES. Moving the point fires a topology
 * change, and updateTopo then probes a short vertical segment at the location to find the zone
 * room below or above it, storing that room, the hit face's normal and the snapped location. The
 * room link lives in the transient set, and readObject and readTopology carry older streams over
 * to the current layout. Display colour follows the point's type, and the name is registered with
 * the AHSRoot name generator that matches the current type.
 */
package evdator.feature.ahs;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.GeomUtil;
import evdator.geom.PointEntityGeom;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.util.Dependencies;

/**
 * A supply or return point of an air handling system.
 *
 * The point is connected to a single zone room.
 */

public class AHSPoint extends NamedMerlinObj implements Serializable, ISchematicObj, ICyclicSurrogate, IDirectDependent<EvdatorData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Inherits NamedMerlinObj's properties; the Storage lambdas expose the persistent and
	 * transient sets, and its reset replaces both with fresh empty sets.
	 */
	public static final PropertyDefs<AHSPoint> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
		AHSPoint.class,
		new PropertyDefsFramework.Storage(obj -> ((AHSPoint) obj).d_properties,
								   obj -> ((AHSPoint) obj).d_transientProps,
								   obj -> { ((AHSPoint) obj).d_properties    = new PropertySet();
								   			((AHSPoint) obj).d_transientProps = new PropertySet(); }),
		NamedMerlinObj.PROP_TYPES
	);
	/**
	 * Besides its own change event, toggling ENABLED also fires a TOPOLOGY change.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
		.attrFireEvents((p, o) -> o.changedEvt( p, EvdatorData.TOPOLOGY ) )
		.attrFinish();
	/**
	 * Holds the user's own visibility choice, defaulting to true; VISIBILITY is the wrapper that
	 * other code reads.
	 */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("AHSPoint.VISIBILITY", true)
		.attrMarkers(EvdatorData.VISIBILITY_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrSurrogateEquals(null)
		.attrFinish();
	/**
	 * Derived value: the getter lists STORED_VISIBILITY and ENABLED as inputs, so it changes when
	 * either does, while writes and undo go only to STORED_VISIBILITY.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
		.attrGetter(    AHSPoint::isVisible,
						Stream.of(STORED_VISIBILITY, ENABLED))
		.attrSetter(    AHSPoint::setVisible, null)
		.attrUndoPropRestore( false, STORED_VISIBILITY )
		.attrFinish();
	public static final TypedProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
	/**
	 * Default size is 1 metre.
	 */
	public static final TypedProp<UnitDouble> SIZE = TypedProps.build("AHS.SIZE", new UnitDouble(1.0, SI.METER))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	// Internal; used to determine the room an AHSPoint is attached to
	private static final DepCallback<EvdatorData, AHSPoint, ISchematicRoom, ISchematicRoom>
		COMP_CALLBACK = Dependencies.newDependencyContainedBy(ISchematicRoom.class);

	// Used to determine the room an AHSPoint is attached to
	public static final TypedProp<ISchematicRoom> ROOM = TypedProps.build("AHS.ROOM", ISchematicRoom.class)
		.attrStoreAsTopologyDirect(PROP_TYPES)
		.attrDependency(prop -> COMP_CALLBACK)
		.attrSurrogateEquals(null)
		.attrFinish();

	// The exact location of the AHS Point
	public static final TypedProp<Point3d> LOCATION = TypedProps.build("AHS.LOCATION", Point3d.class, new Point3d(0.0, 0.0, 0.0))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFireEvents( AHSPoint.getTopoFireEvents() )
		.attrFinish();

	// The normal of the face the AHSPoint is attached to
	public static final TypedProp<Vector3d> ROOM_NORMAL = TypedProps.build("AHS.ROOM_NORMAL", Vector3d.class, new Vector3d(0.0, 0.0, 0.0))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * A mass flow rate in kg/s, defaulting to zero.
	 */
	public static final DisplayProp<UnitDouble> DESIGN_FLOW_RATE = DisplayProps.build("AHS.DESIGN_FLOW_RATE", UnitDouble.class, new UnitDouble(0.0, (SI.KILOGRAM).divide(SI.SECOND)),
		Intl.intl("Design Flow Rate"),
		Intl.intl("The Design Flow Rate")
	).attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(PropComparisons.factory().unitdouble(17))
	.attrFinish();

	/**
	 * The first setter goes through setType so that name registration follows a type change; the
	 * second writes the property set directly without that step.
	 */
	public static final DisplayProp<Types> TYPES = DisplayProps.build("AHS.TYPES", Types.class, Types.SUPPLY,
		Intl.intl("AHS Zone Point Type"),
		Intl.intl("Indicates whether the air handling device is a supply or return")).attrStoreAsPlainOldData(PROP_TYPES)
		.attrSetter((TriConsumer<DisplayProp<Types>, AHSPoint, Types>)
						(prop, obj, t) -> obj.setType(t),
					(TriConsumer<DisplayProp<Types>, AHSPoint, Types>)
						(prop, obj, t) -> obj.setToPropertySet(prop, t))
		.attrComparisonEditor(PropComparisons.factory().options(Types.values()))
		.attrFinish();

	public static final DisplayProp<SimpleAHS> AHS = DisplayProps.build("AHSPoint.AHS", SimpleAHS.class, null,
		Intl.intl("Air Handling System"),
		Intl.intl("The Air Handling System")
			).attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop,
							DLink.STRONG, SimpleAHS.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().singleObj(PropComparisons.getFeatureSrc(SimpleAHSFeature.GUID, Intl.intl("<none>"))))
			.attrFinish();

	/**
	 * Defaults to a dimensionless constant schedule of 1, which leaves the flow rate unchanged.
	 */
	public static final DisplayProp<Schedule> MULTIPLIER = DisplayProps.build("AHSPoint.MULTIPLIER", Schedule.class, Schedule.newConstant(new UnitDouble(1.0, Unit.ONE)),
		Intl.intl("Multiplier"),
		Intl.intl("Multiplier applied to the AHS flow rate.")
	).attrFormatValue(sch -> sch.format(10))
		 .attrStoreAsPlainOldData(PROP_TYPES)
		 .attrComparisonEditor(PropComparisons.factory().schedule(10))
		 .attrFinish();

	/**
	 * Read-only and computed by getLevel, so it is refreshed when ROOM or LOCATION changes.
	 */
	public static final DisplayProp<Floor> LEVEL
		= PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
					.attrGetter(AHSPoint::getLevel, Stream.of(AHSPoint.ROOM, AHSPoint.LOCATION))
					.attrFinish();

	/**
	 * Serialized properties; replaced wholesale by the PROP_TYPES reset.
	 */
	private PropertySet d_properties         = new PropertySet();
	/**
	 * Not serialized, so readObject must create it again after reading.
	 */
	private transient PropertySet d_transientProps = new PropertySet();

/***************************************************************************************************
 * Construction and initialization
 **************************************************************************************************/

	public AHSPoint(String name) {
		super(name);
	}

	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		is.defaultReadObject();
		// Transient fields are not initialized by deserialization,
		// so re-create them manually.
		d_transientProps = new PropertySet();

		// A room found in the persistent set is moved into the transient set, so after loading the
		// room is only held as transient topology.
		if (d_properties.isDefined(ROOM)) {
			d_transientProps.setIfNotDefault(ROOM, (ISchematicRoom) d_properties.get(ROOM));
			d_properties.remove(ROOM);
		}

		// Before version 215 visibility was stored under VISIBILITY itself; it is copied to
		// STORED_VISIBILITY and removed, and setIfNotDefault skips storing a value equal to the
		// default.
		if (EvdatorOIS.isPrior(is, EvdatorIO.Version.VER_215)) {
			// Copy visibility over to the stored visibility property
			d_properties.setIfNotDefault(STORED_VISIBILITY, d_properties.get(VISIBILITY));
			d_properties.remove(VISIBILITY);
		}
	}

	@Override
	public PropertyDefs<AHSPoint> getPropertyDefs() {
		return PROP_TYPES;
	}


	@Override
	public AHSPoint clone() {
		// Narrows the inherited clone to this type.
		return (AHSPoint) super.clone();
	}


/***************************************************************************************************
 * Methods
 **************************************************************************************************/

	// Legacy read for files prior to version 215
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Streams before version 215 hold the topology as a single room object, read and assigned
		// directly; newer streams use the inherited format.
		if (EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215)) {
			set( ROOM, (ISchematicRoom) ois.readObject() );
		} else {
			super.readTopology(ois);
		}
	}


	/**
	 * Uses the attached room's level when there is one; otherwise looks up the floor containing
	 * the location's z, e.g. an unattached point at z = 3.2 gets whichever floor spans 3.2, or
	 * null when there is no domain.
	 */
	public Floor getLevel() {
		ISchematicRoom room = get(ROOM);
		if (room != null) {
			return room.getLevel();
		} else {
			EvdatorData vd = getDomain();
			if (vd != null) {
				return vd.floors.findFloor( get(LOCATION).z );
			} else {
				return null;
			}
		}
	}


	public boolean isEnabled() {
		// Reads the persistent set directly instead of going through get.
		return d_properties.get(ENABLED).booleanValue();
	}

	public void setEnabled(boolean enabled) {
		// Pausing groups any events from the write; the extra TOPOLOGY event fires only when
		// setToPropertySet reports that the value actually changed.
		pauseUpdates();
		if ( setToPropertySet(ENABLED, Boolean.valueOf(enabled)) ) { // If there was a change
			changedEvt( EvdatorData.ENABLED, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
		}
		resumeUpdates();
	}

	public SimpleAHS getAHS() {
		return get(AHS);
	}

	public void setAHS(SimpleAHS ahs) {
		set(AHS, ahs);
	}
	
	/**
	 * Set the tags applied to this object.
	 * @param tags
	 */
	public void setTags(Set<Tag> tags) {
		set(TAGS, tags);
	}

	/**
	 * Get the tags applied to this object.
	 * @return
	 */
	public Set<Tag> getTags() {
		return get(TAGS);
	}

	/**
	 * Indicate whether the zone point has not been assigned to a room
	 */
	public boolean getInvalid() {
		// True while no room is attached, which is also when hasOpenSpots reports a free spot.
		return get(ROOM) == null;
	}

	/**
	 * Visible only when both the stored visibility and enabled flags are set
	 */
	@Override
	public boolean isVisible() {
		// For example, a point whose stored visibility is true but which is disabled is reported
		// as hidden.
		return get(STORED_VISIBILITY).booleanValue() && get(ENABLED).booleanValue();
	}

	@Override
	public void setVisible(boolean visible) {
		set(STORED_VISIBILITY, visible);
	}

	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		// Yields a single connection, the room, or none while unattached.
		return (get(ROOM) != null ? Collections.singleton(get(ROOM)) : Collections.emptyList());
	}

	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
		// The requested type is not checked; only whether a room is attached matters.
		return get(ROOM) == null;
	}

	@Override
	public void disconnectFrom(ISchematicObj conn) {
		// Ignores any object other than the current room; on a match it clears the room and resets
		// the normal to +Z inside one paused block.
		if (conn == get(ROOM)) {
			pauseUpdates();
			set(ROOM, null);
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			resumeUpdates();
		}
	}

	// The room connection is established in updateTopo
	@Override
	public void connectTo(ISchematicObj conn) {}

	@Override
	public boolean updateTopo() {
		Point3d location = get(LOCATION);
		EvdatorData vd = getDomain();
		// Probes between points 1e-6 above and below the location, passing 1 and the zone-room
		// filter to the room search.
		GeomUtil.FindResult room = GeomUtil.findRoom( vd, new Point3d(location.x, location.y, location.z + 1.0e-6),
									new Point3d(location.x, location.y, location.z - 1.0e-6),
									1, AHSPoint.getRoomFilter());
		if (room != null) {
			// The three writes are batched; LOCATION is replaced by the hit point returned from
			// the search.
			pauseUpdates();
			set(ROOM, room.room);
			set(ROOM_NORMAL, room.faceNormal);
			set(LOCATION, room.p);
			resumeUpdates();
		}
		return true;
	}

	// Accepts zone rooms, excluding their wall components
	public static BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> getRoomFilter() {
		// Accepts only ZONE rooms and rejects any wall component, so points attach to floors or
		// ceilings rather than walls.
		return (room, comp) ->
			   (room.getType() == ISchematicRoom.Type.ZONE)
			&& !(comp instanceof ISchematicRoom.IWallComponent);
	}


	/**
	 * Whether a point of the given type requires a valid location
	 * (host room, location).
	 *
	 * @return
	 */
	public static boolean requiresLocation(IPropertySet props) {
		// Both Types values are listed, so every defined type returns true.
		switch (props.get(TYPES)) {
			case SUPPLY:
			case RETURN: return true;
			default:     return false;
		}
	}

/***************************************************************************************************
 * Selection and editing
 **************************************************************************************************/

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getPointGeom());
	}

	private AHSPointGeom getPointGeom() {
		// Built fresh from the current location on each call.
		return new AHSPointGeom(getDomain(), get(LOCATION));
	}


	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node and uses only its local geometry.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom) {
		// Only point geometry moves the location, but topology is marked dirty for any geometry
		// passed in.
		if (geom instanceof PointEntityGeom) {
			PointEntityGeom p = (PointEntityGeom) geom;
			set(LOCATION, p.location);
		}
		markTopoDirty();
	}

	private void markTopoDirty() {
		changedEvt( EvdatorData.TOPOLOGY );
	}


	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode geom = getGeom();


		PropsBuilder gprops = new PropsBuilder();
		// Supply points get red faces and return points green ones; the black stippled edge is
		// added for both.
		switch (get(TYPES)) {
			case SUPPLY:
				gprops.add(new IPrimProps.Face(Color.RED, null, 0), 12);
				break;
			case RETURN:
				gprops.add(new IPrimProps.Face(Color.GREEN, null, 0), 12);
				break;
		}
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0f, IPrimProps.DEF_STIPPLE, 0), 18);

		return new DisplayGeom(geom, gprops);
	}

	/**
	 * Used by LOCATION: fires the property's own change and the TOPOLOGY change inside one paused
	 * block.
	 */
	private static <ValT, PropT extends TypedProp<ValT>>
		BiConsumer<PropT, AHSPoint> getTopoFireEvents() {
		return (p, ahs) -> {
			ahs.pauseUpdates();
			ahs.changedEvt(p);
			ahs.markTopoDirty();
			ahs.resumeUpdates();
		};
	}

	private void setType(Types type) {
		// The old type must be captured before the write so its generator can release the name.
		Types prevType = get(TYPES);
		// Only on a real change is the name moved, e.g. SUPPLY to RETURN unregisters it from the
		// supply generator and registers it with the return generator.
		if (setToPropertySet(TYPES, type)) {
			String name = getName();
			findNameInfo(name, AHSRoot.class, root -> root.getNameGenerator(prevType))
				.ifPresent(ni -> ni.gen().unregisterName(name));
			findNameInfo(name, AHSRoot.class, root -> root.getNameGenerator(type))
				.ifPresent(ni -> ni.gen().registerName(name));
		}
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		// The generator depends on the current type, so the same name resolves differently once
		// the type changes.
		Types type = get(TYPES);
		return findNameInfo(getName(), AHSRoot.class, root -> root.getNameGenerator(type));
	}

/***************************************************************************************************
 * Nested classes and Enums
 **************************************************************************************************/

	public static enum Types implements ILabeled {
		SUPPLY(Intl.intl("Supply"), Intl.intl("Supply Zone Point")),
		RETURN(Intl.intl("Return"), Intl.intl("Return Zone Point"));


		public final String name;
		public final String desc;

		Types(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

		@Override
        public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	/**
	 * Carries the domain so that its drag handle can snap against the domain's rooms.
	 */
	private static class AHSPointGeom extends PointEntityGeom {

		private static final long serialVersionUID = 1L;

		private final EvdatorData vd;

		public AHSPointGeom(EvdatorData vd, Point3d loc) {
			// The 0.6 is passed straight to PointEntityGeom.
			super(loc, 0.6);
			this.vd = vd;
		}

		@Override
		public AHSPointGeom newPoint(Point3d loc) {
			// Keeps the same domain for the copy at the new location.
			return new AHSPointGeom(vd, loc);
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Offers one handle for moving the point.
			handles.accept(new Handle());
		}

		public class Handle extends PointEntityGeom.Handle {

			public Handle() {
				super(AHSPointGeom.this);
			}

			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				// Picks with two-pass filtered snapping using the default intersection filter.
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
			}

			@Override
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// Restricts dragging to rooms passing getRoomFilter, the same zone-room test that
				// updateTopo uses.
				return new RoomSnapConstraint(vd, null, getRoomFilter());
			}
		}
	}
}
