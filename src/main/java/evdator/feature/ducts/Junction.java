package evdator.feature.ducts;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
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
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.PointEntityGeom;
import evdator.gui.ObjSources;
import evdator.util.Dependencies;

/**
 * This class describes a node in a schematic duct system. It is a connection point for {@link Segment}s.
 */
public class Junction extends NamedMerlinObj implements Serializable, ISchematicObj, IDirectDependent<EvdatorData>, ISurrogate, IEventObserver {
	private static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<Junction> PROP_TYPES
		= PropertyDefs.defsInheritPropsOnly(Junction.class,
			new PropertyDefsFramework.Storage<>(
				j -> j.d_properties, 
				j -> j.d_transientProps,
				t -> {
					// Both sets are replaced with new empty ones, so the object that receives them
					// shares no property storage with the one it came from.
					t.d_properties = new PropertySet();
					t.d_transientProps = new PropertySet();
				}), 
			NamedMerlinObj.PROP_TYPES);
	
	public static final DisplayProp<Boolean> ENABLED
		= PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrFireEvents((p, j) -> j.changedEvt(p, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY))
			.attrFinish();
	
	static final TypedProp<Boolean> STORED_VISIBILITY
		= TypedProps.build("Junction.VISIBILITY", true)
			.attrMarkers(EvdatorData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(Junction.PROP_TYPES)
			.attrSurrogateEquals(null)
			.attrFinish();
	
	/**
	 * This property determines whether or not the item is visible in the schematic. If the item
	 * is {@link Junction#ENABLED} and this property is true, then the item is visible.
	 */
	public static final DisplayProp<Boolean> VISIBILITY 
		= PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
			.attrGetter(Junction::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
			.attrSetter(Junction::setVisible, null)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrFinish();
	
	/**
	 * The tags used to categorize this {@link Junction}.
	 */
	public static final DisplayProp<Set<Tag>> TAGS 
		= TagsUtil.newTagsProp(PROP_TYPES);
	
	/**
	 * The color of the 3d graphical representation of this object.
	 */
	public static final DisplayProp<Color> COLOR
		= DisplayProps.build("Junction.COLOR", Color.class, Color.ORANGE, Intl.intl("Color"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * The color used to denote this {@link Junction} when matching search results
	 */
	public static final DisplayProp<Color> SEARCH_COLOR
		= PROP_TYPES.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
			.attrGetter(j -> j.get(COLOR), COLOR) // Use the display color
			.attrFinish();
	
	/** 
	 * The name shown for the ambient zone, i.e. when the {@link #ROOM} is not set.
	 */
	public static final String AMBIENT_ZONE_NAME = Intl.intl("AMBIENT");
	
	/**
	 * The zone that contains this {@link Junction}
	 */
	public static final DisplayProp<ISchematicRoom> ROOM
		= DisplayProps.build("Junction.ROOM", ISchematicRoom.class, null, Intl.intl("Zone"), Intl.intl("The zone containing the Junction."))
			.attrStoreAsTopologyDirect(PROP_TYPES)
			.attrDependency(p -> Dependencies.newDependencyContainedBy(ISchematicRoom.class))
			.attrSurrogateEquals(null)
			.attrComparisonEditor(PropComparisons.factory()
				.singleObj(vd -> ObjSources.getZones(vd, AMBIENT_ZONE_NAME)))
			.attrFinish();
	
	/**
	 * The location of the {@link Junction}
	 */
	public static final TypedProp<Point3d> LOCATION
		= TypedProps.build("Junction.LOCATION", Point3d.class, new Point3d(0, 0, 0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents((prop, obj) -> obj.changedEvt(EvdatorData.TOPOLOGY, prop))
			.attrFinish();
	
	/**
	 * The level that this {@link Junction} is on
	 */
	public static final DisplayProp<Floor> LEVEL
		= PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
		.attrGetter(Junction::getLevel, Stream.of(LOCATION))
		.attrFinish();
	
	/**
	 * The elevation above the floor which the {@link Junction} is forced to be at. Can be {@code null}
	 * to not force the elevation. Otherwise, the location of the {@link Junction} will be adjusted until
	 * the elevation matches this value.
	 */
	public static final TypedProp<UnitDouble> FORCED_RELATIVE_ELEVATION 
		= TypedProps.build("Junction.FORCED_RELATIVE_ELEVATION", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * This property is used internally to store the GUI-readable relative elevation as in internally calculated. It is
	 * never stored in a file.
	 */
	public static final TypedProp<UnitDouble> CALCULATED_RELATIVE_ELEVATION
		= TypedProps.build("Junction.CALCULATED_RELATIVE_ELEVATION", new UnitDouble(0, SI.METER))
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(Junction::getCalculatedRelativeElevation, Stream.of(LOCATION, LEVEL))
			.attrSetter(Junction::setCalculatedRelativeElevation, null)
			.attrFinish();
	
	
	/**
	 * The relative elevation of the location of the {@link Junction} above its level. The used
	 * relative elevation is either {@link #CALCULATED_RELATIVE_ELEVATION} (if {@link #FORCED_RELATIVE_ELEVATION} is {@code null})
	 * or {@link #FORCED_RELATIVE_ELEVATION} if it is present.
	 */
	public static final DisplayProp<UnitDouble> RELATIVE_ELEVATION
		= PROP_TYPES.storeAsReadOnly(EvdatorData.RELATIVE_ELEVATION)
			.attrGetter(Junction::getRelativeElevation, Stream.of(FORCED_RELATIVE_ELEVATION, CALCULATED_RELATIVE_ELEVATION))
			.attrFinish();
	
	
	/**
	 * This property is merely a more user friendly way of deciding whether to get the relative elevation from the geometry
	 * of the {@link Junction} or from a specified value.
	 */
	public static final DisplayProp<DuctObjectsRelHtType> RELATIVE_ELEVATION_TYPE
		= DisplayProps.build("Junction.RELATIVE_ELEVATION_TYPE", DuctObjectsRelHtType.class, 
				DuctObjectsRelHtType.FROM_GEOM, 
				Intl.intl("Rel. Height Type"),
				Intl.intl("Determines how relative elevation is generated."))
		.attrStoreAsWrapper(PROP_TYPES)
		.attrGetter((prop, obj) ->
				obj.get(FORCED_RELATIVE_ELEVATION) != null ? DuctObjectsRelHtType.CUSTOM : DuctObjectsRelHtType.FROM_GEOM,
			FORCED_RELATIVE_ELEVATION)
		.attrSetter((obj, type) -> {
			// Switching to CUSTOM freezes the current calculated elevation as the forced value, so
			// the junction does not jump. For example, a junction 1.2 m above its level stays at
			// 1.2 m. Switching to FROM_GEOM clears the forced value, and the elevation is then
			// read from LOCATION again.
			UnitDouble newForced = type == DuctObjectsRelHtType.FROM_GEOM 
				? null 
				: obj.get(CALCULATED_RELATIVE_ELEVATION);
			obj.set(FORCED_RELATIVE_ELEVATION, newForced);
		}, null)
		.attrUndoPropRestore(false, FORCED_RELATIVE_ELEVATION)
		.attrComparisonEditor(PropComparisons.factory()
			.options(DuctObjectsRelHtType.values()))
		.attrFinish();
	
	public static final DisplayProp<Schedule> TEMPERATURE_SCHEDULE
		= DisplayProps.build("Junction.TEMPERATURE_SCHEDULE", Schedule.class, 
				Schedule.newConstant(new UnitDouble(20, SI.CELSIUS)), 
				Intl.intl("Temperature"),
				"")
			.attrFormatValue(sch -> sch.format(14))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrSurrogateEquals(null)
			.attrComparisonEditor(PropComparisons.factory()
				.schedule(14))
			.attrFinish();
	
	/**
	 * Whether the temperature schedule, normally set from from higher-level objects the duct is associated with, is
	 * to be ignored and overwritten.
	 */
	public static final TypedProp<Boolean> TEMP_DEFINEDLOCALLY
		= TypedProps.build("Junction.TEMP_OVERWRITE", false)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrSurrogateEquals(null)
		.attrFinish();
	
	
	public static final DisplayProp<Double> LOSS_COEFFICIENT
		= DisplayProps.build("Junction.LOSS_COEFFICIENT", 0.125, 
			Intl.intl("Loss Coefficient"),
			Intl.intl("The loss flow coefficient used for determining the flow of this terminal."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.dbl())
		.attrFinish();
	
	/**
	 * The area through which air can pass, beyond any obstructions. For example, if a vent is being modeled, this would
	 * be the area behind the vent grill through which air can pass.
	 * <br>
	 * This might not be the area of the end of the duct; take, for example a duct system where the ends of the duct
	 * lead to grilles which are slightly smaller than the duct itself. In this case, that smaller free area would be that 
	 * property's value.
	 * <br>
	 * This value is used to determine velocity based on the flow rate.
	 */
	public static final DisplayProp<UnitDouble> FREE_FACE_AREA
		= DisplayProps.build("Junction.FREE_FACE_AREA", new UnitDouble(0.0314159, SI.METER.pow(2)), 
			Intl.intl("Free Face Area"),
			Intl.intl("The total minimum area through which air can pass. Used to calculate velocity at this junction from airflow rate."),
			2)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.unitdouble(2))
		.attrFinish();
	
	/**
	 * The area of the {@link Duct} that this {@link Junction} is attached to.
	 */
	public static final DisplayProp<UnitDouble> DUCT_AREA
		= DisplayProps.build("Junction.DUCT", new UnitDouble(0, SI.METER.pow(2)), 
			Intl.intl("Duct Area"),
			Intl.intl("Area of the connected duct. Used to calculate airflow rate."),
			2)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(Junction::getConnectedSegmentArea, Segment.ELEMENT)
		.attrComparisonEditor(PropComparisons.factory()
			.unitdouble(2))
		.attrFinish();
	
	
	/**
	 * This property determines if the terminal should be balanced when the system is balanced. This property is only
	 * used in terminal balancing.
	 * 
	 */
	public static final DisplayProp<Boolean> BALANCE_TERMINAL
		= DisplayProps.build("Junction.BALANCE_TERMINAL", false, Intl.intl("Balance Terminal"), 
			Intl.intl("Whether to include this terminal in duct balancing."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.booleanYesNo())
		.attrFinish();

	
	/**
	 * This property determines the designed flow of the terminal if {@link #BALANCE_TERMINAL} is true. That is, for
	 * a supply terminal it is the flow rate sent into the room by the terminal and for a return terminal it is the
	 * flow rate entering the terminal.
	 * 
	 */
	public static final DisplayProp<UnitDouble> DESIGN_FLOW_RATE
		= DisplayProps.build("Junction.DESIGN_FLOW_RATE", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)), 
				Intl.intl("Design Flow Rate"),
				"<html>" + Intl.intl("Airflow rate for this Terminal."
					+ "<br>Positive rates represent supply flow from duct system to zone and negative rates "
					+ "represent return flow from the zone to the duct system."),
				17)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory()
				.unitdouble(17))
			.attrFinish();
	
	/**
	 * This value is used in terminal balancing. It determines the maximum that the {@link #BALANCE_LOSS_COEFFICIENT}
	 * is allowed to be.
	 */
	public static final DisplayProp<Double> MAX_BALANCE_COEFFICIENT
		= DisplayProps.build("Junction.MAX_BALANCE_COEFFICIENT", 0.8, Intl.intl("Max Balance Coefficient"),
			Intl.intl("Maximum value for the Balance Loss Coefficient."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.dbl())
		.attrFinish();
	
	/**
	 * This property is used in terminal balancing, and has a value of 0 if not balanced. This is the value added to the
	 * loss coefficient to cause the flow loss to be higher in order to reduce the flow.
	 */
	public static final DisplayProp<Double> BALANCE_LOSS_COEFFICIENT
		= DisplayProps.build("Junction.BALANCE_LOSS_COEFFICIENT", 0.0, Intl.intl("Balance Loss Coefficient"),
			Intl.intl("Used to determine effective loss coefficient when balancing is enabled. This coefficient will be automatically determined unless overriden."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.dbl())
		.attrFinish();
	
	/**
	 * This property determines whether to use a constant wind pressure (which is in {@link #WIND_PRESSURE}) or a 
	 * a wind profile (which is in {@link #WIND_PROFILE}).
	 */
	public static final TypedProp<Boolean> CONSTANT_WIND_PRESSURE
		= TypedProps.build("Junction.CONSTANT_WIND_PRESSURE", true)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	
	/**
	 * This property is the wind profile that provides the wind pressures for this {@link Junction}. This property
	 * is ignored if {@link #CONSTANT_WIND_PRESSURE} is true.
	 */
	public static final DisplayProp<WindProfile> WIND_PROFILE
		= DisplayProps.build("Junction.WIND_PROFILE", WindProfile.class, null, 
			Intl.intl("Wind Profile"),
			"")
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(p -> new DepCallback<>(DLink.WEAK, WindProfile.class, 
			(data, src, prop) -> Stream.of(prop), 
			Predicates.alwaysTrue(),
			new DepCallback.ReplaceDep<>(
				(data, src) -> src.get(p),
				(data, src, prop) -> Undo.insertUndoEntry_propRestore(data, src, List.of(p, CONSTANT_WIND_PRESSURE)),
				(data, src, prop) -> {
					// When the referenced profile is replaced by null, the junction falls back to
					// constant wind pressure, so it is not left pointing at no profile. The undo
					// entry above restores both properties together.
					src.set(p, prop);
					if(prop == null)
						src.set(CONSTANT_WIND_PRESSURE, true);
				},
				(data, src, oldProp, newProp, repl) -> repl)
		))
		.attrComparisonEditor(PropComparisons.factory()
			.singleObj(PropComparisons.getFeatureSrc(WindProfileFeature.GUID, Intl.intl("<none>"))))
		.attrFinish();
	
	/**
	 * The wind pressure that is used for the calculations if no {@link #WIND_PROFILE} is set.
	 */
	public static final DisplayProp<UnitDouble> WIND_PRESSURE 
		= DisplayProps.build("Junction.WIND_PRESSURE", new UnitDouble(0, SI.PASCAL), 
				Intl.intl("Wind Pressure"),
				"",
				15)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory()
			.unitdouble(15))
		.attrFinish();
	
	/**
	 * The number of {@link Segment}s that this {@link Junction} is connected to.
	 */
	public static final TypedProp<Integer> SEGMENT_COUNT
		= TypedProps.build("Junction.SEGMENT_COUNT", 0)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(Junction::getConnectedSegmentCount, Stream.of(new TypedProp<?>[0]))
		.attrFinish();
	
	
	/**
	 * The properties of this {@link Junction}
	 */
	private PropertySet d_properties;
	/**
	 * The transient properties of this {@link Junction}. These properties are transient in that they are 
	 * not stored in a file.
	 */
	private transient PropertySet d_transientProps;
	
	
	public Junction(String name) {
		super(name);
		d_properties = new PropertySet();
		d_transientProps = new PropertySet();
	}
	
	/**
	 * The transient set is never written, so it is null after deserialization and must be rebuilt
	 * before any property access.
	 */
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		is.defaultReadObject();
		
		// Create temporary properties
		d_transientProps = new PropertySet();
		
		// Move the room to the transient properties.
		if(d_properties.isDefined(ROOM)) {
			// After this, ROOM lives only in the transient set and is not written out again with
			// the persistent properties. setIfNotDefault skips a null room, which is the ROOM
			// default.
			d_transientProps.setIfNotDefault(ROOM, d_properties.get(ROOM));	
			d_properties.remove(ROOM);
		}
	}
	
	@Override
	public PropertyDefs<Junction> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public Junction clone() {
		return (Junction) super.clone();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * This method returns a { JUNCTION, TERMINAL, AMBIENT_TERMINAL }.
	 * 
	 * If the {@link Segment} count is at least 2, then it is a normal {@link JunctionType#JUNCTION}. If
	 * the {@link Segment} count is 1, but there is a {@link Zone} associated with this junction, it 
	 * is indeed a {@link JunctionType#TERMINAL}. If {@link Segment} count is 1 and there are no {@link Zone}s
	 * associated, then there is an {@link JunctionType#AMBIENT_TERMINAL}.
	 * 
	 * If the segment and zones counts are ever {@code 0}, then it should be treated like it is a junction.
	 * 
	 */
	public JunctionType getJunctionType() {
		// The zone only matters when exactly one segment is connected. Zero segments falls through
		// to JUNCTION.
		ISchematicRoom zone = get(ROOM);
		int segCount = get(SEGMENT_COUNT);
		if(segCount >= 2)
			return JunctionType.JUNCTION;
		else if(segCount == 1 && zone != null)
			return JunctionType.TERMINAL;
		else if(segCount == 1 && zone == null)
			return JunctionType.AMBIENT_TERMINAL;
		else
			return JunctionType.JUNCTION;
	}
	
	/**
	 * A junction with no connected segments is not valid, even though getJunctionType reports it
	 * as JUNCTION.
	 */
	public boolean isValidJunction() {
		return get(SEGMENT_COUNT) > 0;
	}
	
	public Point3d getLocation() {
		return get(LOCATION);
	}
	
	@Override
	public double[] getSetZBounds() {
		// A junction is a single point, so its minimum and maximum Z are both the location's Z.
		double z = get(LOCATION).z;
		return new double[] { z, z };
	}
	
	/**
	 * This returns the location of the root point of the junction geometry. This is the location of the {@link Junction}
	 * if {@link #getLevel()} is null, or the location projected to the {@link Floor}'s height otherwise.
	 */
	private Point3d getRootLocation() {
		// The root is the location dropped to the level's working Z. The stem drawn in the
		// geometry runs from this root to the location.
		Point3d loc = getLocation();
		Floor level = getLevel();
		if(level == null)
			return loc;
		else
			return new Point3d(loc.x, loc.y, level.getWorkingZ().get(Geometry.LENGTH_UNIT));
	}
	
	/**
	 * Gets the relative elevation of the location of the {@link Junction} based on its location and
	 * its level.
	 */
	public UnitDouble getCalculatedRelativeElevation() {
		return GeomUtil.getRelativeElevation(getLevel(), get(LOCATION));
	}
	
	public void setCalculatedRelativeElevation(UnitDouble relElev) {
		Floor level = getLevel();
		// Without a level there is no base to measure from, so the call does nothing.
		if(level == null)
			return;
		// The new absolute height is the level's working Z plus the relative value. For example,
		// 3.0 m + 1.2 m = 4.2 m.
		double newElev = level.getWorkingZ().add(relElev).get(Geometry.LENGTH_UNIT);
		
		// Check if in zone
		ISchematicRoom zone = get(ROOM);
		// Clamping only happens inside a zone. Outside a zone the requested height is used as is.
		if(zone != null) {
			// getLevelBounds returns a new array on each call, so changing it here does not affect
			// other callers.
			double [] bounds = getLevelBounds();
			if(bounds == null)
				return;
			
			// Adjust bounds a little so the junction box is not hanging through the ceiling.
			if(!Double.isInfinite(bounds[1])) {
				// The top is capped at 99% of the zone height. For example, with bounds 3.0 m and
				// 5.5 m, the cap is 3.0 + 0.99 * 2.5 = 5.475 m. An infinite top is left unchanged.
				bounds[1] = bounds[0] + 0.99 * (bounds[1] - bounds[0]);
			}
			
			newElev = Util.clampT(newElev, bounds[0], bounds[1]);
		}
		
		Point3d loc = get(LOCATION);
		Point3d newLoc = new Point3d(loc.x, loc.y, newElev);
		
		set(LOCATION, newLoc);
	}
	
	public UnitDouble getRelativeElevation() {
		UnitDouble forced = get(FORCED_RELATIVE_ELEVATION);
		if(forced != null)
			return forced;
		else
			return getCalculatedRelativeElevation();
	}
	
	/**
	 * This method returns the minimum and maximum (or Infinity) bounds on elevation for this {@link Junction}, taken
	 * from its zone if set, or else from its level and the next level. That is, this junction should ideally be
	 * somewhere between its floor and ceiling.
	 * <br>
	 * <b>This can return {@code null}</b> if the domain or level are undefined.
	 */
	private double[] getLevelBounds() {
		// In a zone, both bounds are finite: from the zone floor below the location up to that
		// floor plus the zone's final height. Outside a zone, the bounds run from this level's
		// working Z to the working Z of the next floor in member order. On the last floor the
		// upper bound is positive infinity.
		ISchematicRoom room = get(ROOM);
		if(room != null) {
			// If a zone is defined, the bounds are based on the zone, both min and max elevations.
			double zMin = GeomUtil.getZProjectedLoc(room, getLocation());
			return new double[] { zMin, zMin + room.getFinalHeight().get(Geometry.LENGTH_UNIT) };
		}
		else {
			Floor level = getLevel();
			if(level == null)
				return null;
			
			EvdatorData vd = getDomain();
			if(vd == null)
				return null;
			
			// The members are copied into a list so that indexOf and positional access can be
			// used. The floor above is taken to be the next member in this order.
			List<Floor> floors = new ArrayList<>(vd.floors.getMembers(Floor.class));
			int currIx = floors.indexOf(level);
			// Returns null when the level is not among the domain's floors.
			if(currIx == -1)
				return null;
			
			double minZ = (level).getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			double maxZ = Double.POSITIVE_INFINITY;

			if(currIx < (floors.size() - 1))
				maxZ = floors.get(currIx + 1).getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			
			return new double[] { minZ, maxZ };
		}
	}
	
	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
		// LEVEL and the level bounds depend on floor order and heights. This subscription lets the
		// junction refresh when floor sort info changes.
		super.addToDomain(domain, parent);
		
		// Create an event subscription for changes in the floors.
		domain.getEvents().addObserverInDomain(this, FloorComposite.class, true, true, FloorComposite.SORT_INFO);
	}
	
	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
		// The observer is removed before the superclass detaches the object, so no floor events
		// reach it once it has left the domain.
		domain.getEvents().removeObserverInDomain(this);
		
		super.removeFromDomain(domain, parent);
	}
	
	@Override
	public void update(Events events) {
		// A bare change event makes derived values such as LEVEL and the calculated elevation be
		// read again after floors are reordered.
		if(getDomain() != null && events.isChanged(getDomain().floors, FloorComposite.SORT_INFO)) {
			changedEvt();
		}
	}
	
	/**
	 * This method returns {@code true} if a {@link Junction} is purposefully placed above or below its
	 * level bounds. {@code false} is returned if the forced height is within the bounds from {@link #getLevelBounds()},
	 * if the bounds or level are undefined, or if the {@link #FORCED_RELATIVE_ELEVATION} is undefined.
	 * 
	 */
	public boolean getHeightExceedsMinMax() {
		// Get the user provided elevation offset.
		UnitDouble forcedRelElev = get(FORCED_RELATIVE_ELEVATION);
		
		// If this is not defined (null), then the elevation does not exceed the level.
		if(forcedRelElev == null)
			return false;
		
		double[] bounds = getLevelBounds();
		if(bounds == null)
			return false;
		
		Floor level = getLevel();
		if(level == null)
			return false;
		
		// The check uses the forced elevation, not the current location. A tolerance of 0.001
		// length units means values within 0.001 of a bound still count as inside. For example, a
		// bound of 5.0 and a forced height of 5.0005 gives false.
		double forcedElev = level.getWorkingZ().add(forcedRelElev).get(Geometry.LENGTH_UNIT);
		return theUtil.lt(forcedElev, bounds[0], .001) || theUtil.gt(forcedElev, bounds[1], .001);
	}
	
	public Floor getLevel() {
		EvdatorData domain = getDomain();
		if(domain == null)
			return null;
		
		// The first surrounding floor is preferred. The second is used only when the first is
		// null. Without a domain there is no level.
		Floor[] floor = domain.floors.getSurroundingFloors(new UnitDouble(get(LOCATION).z, Geometry.LENGTH_UNIT));
		return floor[0] == null ? floor[1] : floor[0];
	}
	
	/**
	 * This method gets the duct area of this terminal based on the 
	 * {@link Segment} that this {@link Junction} is linked to.
	 * 
	 */
	public UnitDouble getConnectedSegmentArea() {
		// With no segment found, the area is zero square metres, which is also the default of
		// DUCT_AREA.
		Optional<Segment> segment = DuctsUtil.getSegmentFromTerminal(this);
		if(segment.isPresent()) {
			return segment.get().get(Segment.ELEMENT).getDuctGeomArea();
		}
		else
			return new UnitDouble(0.0, SI.METER.pow(2));
	}
	
	public int getConnectedSegmentCount() {
		return DuctsUtil.getConnectedSegmentCount(this);
	}
	
	@Override
	public boolean isVisible() {
		// Hidden if either the stored flag or ENABLED is false. Setting visibility only writes the
		// stored flag, so a disabled junction stays hidden.
		return get(STORED_VISIBILITY) && get(ENABLED);
	}
	
	@Override
	public void setVisible(boolean visible) {
		set(STORED_VISIBILITY, visible);
	}
	
	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		// The only schematic connection reported is the zone. Segments are not included.
		return get(ROOM) != null ? Collections.singleton(get(ROOM)) : Collections.emptyList();
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
		return true;
	}
	
	@Override
	public void connectTo(ISchematicObj conn) {
		// Nothing
	}
	
	@Override
	public void disconnectFrom(ISchematicObj conn) {
		if(conn == get(ROOM)) {
			// Updates are paused so that clearing ROOM and the explicit change event are delivered
			// together.
			pauseUpdates();
			set(ROOM, null);
			changedEvt();
			resumeUpdates();
		}
	}
	
	@Override
	public boolean updateTopo() {
		// Without a domain no zone can be searched, and ROOM ends up null, which means the ambient
		// zone.
		Supplier<GeomUtil.ZoneLocation> findRoom = () -> {
			if(getDomain() == null)
				return null;
			return GeomUtil.findZone(getDomain(), 
					() -> {}, 
					getRoomFilter(),
					get(LOCATION));
		};
		
		GeomUtil.ZoneLocation newRoom = findRoom.get();
		set(ROOM, newRoom != null ? newRoom.zone() : null);
		// Always reports true, whether or not ROOM changed.
		return true;
	}
	
	/**
	 * This gets a filter to determine if a {@link ISchematicRoom} can be used as a {@link Zone} for a {@link Junction}.
	 */
	public static BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> getRoomFilter() {
		// Only rooms whose type has walls qualify, and a hit on a wall component itself is
		// rejected. A junction sitting on a wall is therefore not placed in that room.
		return (room, comp) -> room.getType().hasWalls 
				&& !(comp instanceof ISchematicRoom.IWallComponent);
	}
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getJunctionGeom());
	}
	
	private JunctionGeom getJunctionGeom() {
		// Child order is fixed: 0 is the root point, 1 is the stem, and 2 is the box at the
		// location. generateManipHandles relies on index 2 being the box.
		return new JunctionGeom(getDomain(), getRootLocation(), getLocation());
	}
	
	@Override
	public void setGeom(IGeomNode node) {
		// The node is flattened so that any transforms above it are applied before the
		// JunctionGeom is read.
		setGeom(node.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// Any other geometry type is ignored. Only the end location is stored. The root is
		// recomputed from the level each time the geometry is built.
		if(geom instanceof JunctionGeom) {
			JunctionGeom p = (JunctionGeom) geom;
			set(LOCATION, p.d_loc);
		}
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode geom = getGeom();
		PropsBuilder pb = new PropsBuilder();
		pb.add(new IPrimProps.Vertex(Color.BLACK, 15));
		pb.add(new IPrimProps.Edge(Color.ORANGE, 4, IPrimProps.Edge.makeStipple(2, (short) 0xFFF), 0));
		pb.add(new IPrimProps.Face(get(COLOR), null, 0), 12);
		pb.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0), 18);
		return new DisplayGeom(geom, pb);
	}
	
	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		// Junctions use the junction name generator.
		return findNameInfo(getName(), DuctObjectRoot.class, DuctObjectRoot::getJunctionNameGen);
	}
	
	public enum JunctionType {
		JUNCTION,
		TERMINAL,
		AMBIENT_TERMINAL
	}
	
	private static class JunctionGeom extends GeomGroup {
		private static final long serialVersionUID = 1L;
		
		/** The starting location of this object. Only relevant when transformed, as the transformation transforms the starting point.*/
		public Point3d d_rootLoc;
		/** The ending location of this object. */
		public Point3d d_loc;
		
		public EvdatorData d_vd;
		
		public JunctionGeom(EvdatorData vd, Point3d rootLoc, Point3d loc) {
			this(vd, rootLoc, loc, List.of(
				new JunctionPointGeom(vd, rootLoc),
				new LineSeg(rootLoc, loc),
				new JunctionBoxGeom(vd, loc)
			));
		}
		
		private JunctionGeom(EvdatorData vd, Point3d rootLoc, Point3d loc, Collection<? extends IGeom> children) {
			// Children are passed as a raw collection to match the GeomGroup constructor.
			super((Collection) children);
			
			d_rootLoc = rootLoc;
			d_loc = loc;
			d_vd = vd;
		}
		
		@Override
		public GeomGroup newGroup(Collection<? extends IGeom> children) {
			// Both points are carried over so that a regrouped copy keeps its root and end
			// locations.
			return new JunctionGeom(d_vd, d_rootLoc, d_loc, children);
		}
		
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			// For a non-identity transform, both points are transformed and all three children are
			// rebuilt from them, rather than transforming the old children.
			if(ti.isIdentity())
				return this;
			return new JunctionGeom(d_vd,
				Util3D.xform(ti.getMatrix(), d_rootLoc),
				Util3D.xform(ti.getMatrix(), d_loc));
		}
		
		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Handles come only from child 2, the junction box. The root point and stem cannot be
			// dragged through the group.
			generateManipHandles(2, handles);
		}
		
		@Override
		protected void generateManipHandles(int m, Consumer<? super IHandle> handles) {
			IGeom child = children.get(m);
			if(child instanceof IManipulatable) {
				((IManipulatable) child).generateManipHandles(
						h -> handles.accept(new JunctionGeomHandle(this, m, h, d_vd)));
			}
		}
		
		private static class JunctionGeomHandle extends GeomGroup.Handle {
			private JunctionGeom geom;
			private EvdatorData vd;
			public JunctionGeomHandle(JunctionGeom geom, int childIx, IHandle handle, EvdatorData vd) {
				super(geom, childIx, handle);
				this.geom = geom;
				this.vd = vd;
			}
			
			@Override
			public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				// The root and end are both set to the dragged point. setGeom keeps only the end,
				// so the root is derived again afterwards.
				geom = new JunctionGeom(vd, newLoc, newLoc);
				return geom;
			}
			
			@Override
			public Object end() {
				return geom;
			}
		}
	}
	
	/**
	 * The root point of the junction geometry.
	 */
	private static class JunctionPointGeom extends Point {
		private static final long serialVersionUID = 8317140899487626475L;
		private EvdatorData vd;
		
		public JunctionPointGeom(EvdatorData vd, Point3d loc) {
			super(loc);
			this.vd = vd;
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new JunctionPointManipHandle(this, vd));
		}
		
		private static class JunctionPointManipHandle implements IHandle {
			private JunctionPointGeom geom;
			private EvdatorData vd;
			public JunctionPointManipHandle(JunctionPointGeom geom, EvdatorData vd) { 
				this.geom = geom;
				this.vd = vd;
			}
			
			@Override
			public boolean equals(Object obj) {
				// Any two instances of this handle compare equal, whatever geometry they hold.
				return obj == this || obj instanceof JunctionPointManipHandle;
			}
			
			@Override
			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(this.geom);
			}
			
			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
			}
			
			@Override
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// The plane 0x + 0y + 1z - z0 = 0 is the horizontal plane through the point. For
				// example, z0 = 3 gives z = 3, so dragging keeps the elevation and only moves X
				// and Y.
				return new PlanarConstraint(new Plane3d(0, 0, 1, -geom.loc.z));
			}
			
			@Override
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				// Nothing
			}
			
			@Override
			public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				geom = new JunctionPointGeom(vd, newLoc);
				return geom;
			}
			
			@Override
			public Object end() {
				return geom;
			}
		}
	}
	
	private static class JunctionBoxGeom extends PointEntityGeom {
		private static final long serialVersionUID = 1L;
		
		private final EvdatorData vd;

		public JunctionBoxGeom(EvdatorData vd, Point3d loc) {
			super(loc, 0.6);
			this.vd = vd;
		}
		
		@Override
		public JunctionBoxGeom newPoint(Point3d loc) {
			return new JunctionBoxGeom(vd, loc);
		}
		
		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new JunctionBoxGeom.Handle());
		}
		
		public class Handle extends PointEntityGeom.Handle {
			public Handle() {
				super(JunctionBoxGeom.this);
			}
			
			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
			}
			
			@Override
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// The same horizontal plane constraint as the root point handle, here through the
				// box location, so the box moves only in X and Y.
				return new PlanarConstraint(new Plane3d(0, 0, 1, -JunctionBoxGeom.this.location.z));
			}
		}
	}
}
