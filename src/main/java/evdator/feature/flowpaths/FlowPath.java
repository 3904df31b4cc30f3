package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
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
import evdator.data.schematics.SimError;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IComponent;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.ISchematicRoom.SubdividedBaseModel;
import evdator.data.schematics.geom.ISchematicRoomColorSrc;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.LeakageAreaTypeInfo;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.dependencies.powerlaw.PowerlawUtil;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.geom.GeomUtil;
import evdator.geom.GeomUtil.FindResult;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.mv.displays.LabelDispMgr;
import evdator.util.Dependencies;

/**
 * A wrapper of a FlowElement that marks it as a flow path between two zones.
 */
public class FlowPath extends NamedMerlinObj implements Serializable, ISchematicComp, ISurrogate, IEventObserver, ISchematicRoomColorSrc, IDirectDependent<EvdatorData> {
	private static final long serialVersionUID = 1L;

	/** When only one zone is found, use this as the other. */
	public static final SchematicRoom AMBIENT_ZONE = new SchematicRoom(Intl.intl("AMBIENT"));
	
	private static final Logger LOGGER = Logger.getLogger(FlowPath.class.getSimpleName());

	/**
	 * Marks an invalid connection.
	 */
	public static final Pair<ISchematicRoom, ISchematicRoom> INVALID_ZONES = new Pair<>(AMBIENT_ZONE, AMBIENT_ZONE);
	
	// region type
	public static final PropertyDefs<FlowPath>PROP_TYPES = PropertyDefs.defsInheritPropsOnly(FlowPath.class, new PropertyDefsFramework.Storage<>(
			f -> f.d_properties, f -> f.d_transientProps, f -> { f.d_properties = new PropertySet(); f.d_transientProps = new PropertySet(); }), NamedMerlinObj.PROP_TYPES)
			.attrDefaults(Object.class, attr -> attr
				.attrSurrogateEquals(null)	// surrogate property by default
				);
	// END type
	
	// region visibility
	public static final TypedProp<Boolean>VISIBILITY = PROP_TYPES.storeAsPlainOldData(EvdatorData.VISIBILITY)
			.attrFinish();
	// END visibility
	
	// region naming
	public static final DisplayProp<String>DESC = DisplayProps.<String>build("FlowPath.DESC", "", Intl.intl("Description"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final DisplayProp<String>DESCRIPTION = PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
			.attrFinish();
	// END naming

	// region geometry data
	/** The diameter of the marker. */
	public static final DisplayProp<UnitDouble>SIZE = DisplayProps.build("FlowPath.SIZE", new UnitDouble(1.0, SI.METER), Intl.intl("Marker Diameter"), "", 0)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	public static final TypedProp<Point3d>START_LOCATION = TypedProps.build("FlowPath.START_LOCATION", Point3d.class, new Point3d(0,0,0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents(getTopoFireEvents())
			.attrFinish();
	public static final TypedProp<Vector3d>START_NORMAL = TypedProps.build("FlowPath.START_NORMAL", Vector3d.class, new Vector3d(0,0,0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents(getTopoFireEvents())
			.attrFinish();
	public static final TypedProp<ISchematicRoom>START_COMP = TypedProps.build("FlowPath.START_COMP", ISchematicRoom.class)
			.attrStoreAsTopologyDirect(PROP_TYPES)
			.attrFinish();
	public static final TypedProp<ISchematicRoom.IWallComponent>START_WALL = TypedProps.build("FlowPath.START_WALL", ISchematicRoom.IWallComponent.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	public static final TypedProp<Point3d>END_LOCATION = TypedProps.build("FlowPath.END_LOCATION", Point3d.class, new Point3d(0,0,0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents(getTopoFireEvents())
			.attrFinish();
	public static final TypedProp<Vector3d>END_NORMAL = TypedProps.build("FlowPath.END_NORMAL", Vector3d.class, new Vector3d(0,0,0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents(getTopoFireEvents())
			.attrFinish();
	public static final TypedProp<ISchematicRoom>END_COMP = TypedProps.build("FlowPath.END_COMP", ISchematicRoom.class)
			.attrStoreAsTopologyDirect(PROP_TYPES)
			.attrFinish();
	public static final TypedProp<ISchematicRoom.IWallComponent>END_WALL = TypedProps.build("FlowPath.END_WALL", ISchematicRoom.IWallComponent.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** True indicates flow from start to end. */
	public static final TypedProp<Boolean>DIRECTION = TypedProps.build("FlowPath.DIRECTION",false)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	private static <ValT,PropT extends TypedProp<ValT>> BiConsumer<PropT,FlowPath>getTopoFireEvents()
	{
		// A geometry change fires the property event and a topology event together under one
		// pause, so topology is recomputed once per edit.
		return (p,fp) -> {
			fp.pauseUpdates();
			fp.changedEvt(p);
			fp.markTopoDirty();
			fp.resumeUpdates();
		};
	}
	
	/** The connections in the form of <start zone, end zone>; {@link #INVALID_ZONES} if the topology is not valid. */
	public static final TypedProp<Pair<ISchematicRoom,ISchematicRoom>>CONNECTED_ZONES = DisplayProps.build(
			"FlowPath.CONNECTED_ZONES", theUtil.makeGeneric(Pair.class), INVALID_ZONES, Intl.intl("Connected Zones"), "")
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(FlowPath::getZones, Stream.of(START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL))
			.attrComparisonEditor(PropComparisons.<Pair<ISchematicRoom,ISchematicRoom>,ISchematicRoom>factory()
					.convert(p -> Set.of(p.v1,p.v2), PropComparisons.<ISchematicRoom,EvdatorData>factory().multiObj(
							sim -> ObjSource.concat(PropComparisons.getZoneSrc(null).get(sim), AMBIENT_ZONE))))
			.attrFinish();
	/** The start zone of the FlowPath, as in {@link #CONNECTED_ZONES}. */
	public static final TypedProp<ISchematicRoom>START_ZONE = TypedProps.build("FlowPath.START_ZONE", ISchematicRoom.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(FlowPath::getStartZone, Stream.of(START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL))
			.attrFinish();
	/** The starting zone connection of the flow path, or the start component if the zones are {@link #INVALID_ZONES}. */
	public static final TypedProp<ISchematicRoom>START_ZONE_OR_COMP = TypedProps.build("FlowPath.START_ZONE_OR_COMP", ISchematicRoom.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(fp -> getZoneOrComp(fp, FlowPath::getStartZone, START_COMP), Stream.of(START_ZONE))
			.attrFinish();
	/** The end zone of the FlowPath, as in {@link #CONNECTED_ZONES}. */
	public static final TypedProp<ISchematicRoom>END_ZONE = TypedProps.build("FlowPath.END_ZONE", ISchematicRoom.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(FlowPath::getEndZone, Stream.of(START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL))
			.attrFinish();
	/** The ending zone connection of the flow path, or the end component if the zones are {@link #INVALID_ZONES}. */
	public static final TypedProp<ISchematicRoom>END_ZONE_OR_COMP = TypedProps.build("FlowPath.END_ZONE_OR_COMP", ISchematicRoom.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(fp -> getZoneOrComp(fp, FlowPath::getEndZone, END_COMP), Stream.of(END_ZONE))
			.attrFinish();
	
	private static ISchematicRoom getZoneOrComp(FlowPath fp, Function<Pair<ISchematicRoom,ISchematicRoom>,ISchematicRoom> getZone, TypedProp<ISchematicRoom>comp)
	{
		Pair<ISchematicRoom,ISchematicRoom> zones = fp.getZones();
		if (zones.equals(INVALID_ZONES))
			return fp.get(comp);
		else
			return getZone.apply(zones);
	}
	// END geometry data
	
	// region Multiplier
	/**
	 * See {@link #getMultiplierInfo()} -- if this is true, take the FlowPath's multiplier manually defined.  Otherwise generate it.
	 */
	public static final TypedProp<Boolean> OVERWRITE_MULTIPLIER = DisplayProps.build("FlowPath.OVERWRITE_MULTIPLIER", true, Intl.intl("Overwrite Area/Length/Items"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.<Boolean,EvdatorData>factory().booleanCustom(Intl.intl("overwrite"), Intl.intl("keep default")))
			.attrFinish();
	public static final TypedProp<Boolean> OVERWRITE_SCHEDULE_MULTIPLIER = DisplayProps.build("FlowPath.OVERWRITE_SCHEDULE_MULTIPLIER", true, Intl.intl("Overwrite Schedule Multiplier"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The values on the flow element belong to a single element so that any edit to them will update all flow paths with that type. */
	static final TypedProp<FlowElement>STORED_FLOW_ELEMENT = TypedProps.build("FlowPath.FLOW_ELEMENT", FlowElement.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, FlowElement.class, Predicates.<FlowElement>alwaysTrue()))
			.attrFinish();
	/**
	 * Sets go through setFlowElement so the multiplier hint is applied. Undo restores both the
	 * element and the overwrite flag together.
	 */
	public static final TypedProp<FlowElement>FLOW_ELEMENT = DisplayProps.build("FlowPath.PRESENTED_FLOW_ELEMENT", FlowElement.class, null, Intl.intl("Flow Element"), "")
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(fp -> fp.get(STORED_FLOW_ELEMENT), STORED_FLOW_ELEMENT)
			.attrSetter((BiConsumer<FlowPath, FlowElement>) FlowPath::setFlowElement, null)	// NOTE FLOW PATH: #setFlowElement
			.attrUndoPropRestore(false, STORED_FLOW_ELEMENT, OVERWRITE_MULTIPLIER)	// NOTE FLOW PATH: #setFlowElement
			.attrComparisonEditor(PropComparisons.<FlowElement,FlowElementData>factory().singleObj(PropComparisons.getFeatureSrc(FlowElementData.GUID, Intl.intl("<none>"))))
			.attrFinish();
	
	/** If {@link #OVERWRITE_MULTIPLIER} is true, take this value.  Otherwise calculate the multiplier. */
	static final TypedProp<UnitDouble>STORED_MULTIPLIER = TypedProps.build("FlowPath.MULTIPLIER", new UnitDouble(1.0, Unit.ONE))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** The non-scheduled version of the FlowPath's multiplier.  If it is not overwritten, this will be generated. */
	public static final TypedProp<UnitDouble>MULTIPLIER = TypedProps.build("FlowPath.PRESENTED_MULTIPLIER", STORED_MULTIPLIER.defVal)
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(FlowPath::getMultiplier, Stream.of(STORED_MULTIPLIER, OVERWRITE_MULTIPLIER, FLOW_ELEMENT, START_COMP, START_WALL, END_COMP, END_WALL, DIRECTION))
			.attrSetter((fp,m) -> fp.set(STORED_MULTIPLIER, m), null)	// NOTE FLOW PATH: #getMultiplier
			.attrUndoPropRestore(false, STORED_MULTIPLIER)	// NOTE FLOW PATH: #getMultiplier
			.attrFinish();
	/** If spec'd (and {@link #OVERWRITE_SCHEDULE_MULTIPLIER} is true), this defines the schedule the multiplier follows.  If not spec'd, assume a flat schedule. */
	public static final TypedProp<Schedule>SCHEDULE_MULTIPLIER = TypedProps.build("FlowPath.SCHEDULE_MULTIPLIER", Schedule.class, Schedule.newRectangular(new UnitDouble(1,Unit.ONE)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	public static final TypedProp<Schedule>SCHEDULE_MULTIPLIER_WRAPPER = TypedProps.build("FlowPath.PRESENTED_SCHEDULE_MULTIPLIER", Schedule.class, SCHEDULE_MULTIPLIER.defVal)
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(FlowPath::getScheduleMultiplier, Stream.of(SCHEDULE_MULTIPLIER, OVERWRITE_SCHEDULE_MULTIPLIER))
			.attrSetter((fp,m) -> fp.set(SCHEDULE_MULTIPLIER, m), null)
			.attrFinish();
	// END Multiplier
	
	// region Color
	/** Leaving as false will simply take the flow element's color. */
	public static final TypedProp<Boolean>OVERWRITE_COLOR = TypedProps.build("FlowPath.OVERWRITE_COLOR", false)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** If this value should overwrite the value on the flow element, this holds the value until the FlowPath's color changes again. */
	static final TypedProp<Color>STORED_COLOR = TypedProps.build("FlowPath.COLOR", Color.class, Color.RED)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** Holds either the stored color if {@link #OVERWRITE_COLOR} is true or the color from the flow element.  If set, it overwrites the stored value. */
	public static final DisplayProp<Color>COLOR = DisplayProps.build("FlowPath.DISPLAY_COLOR", Color.class, STORED_COLOR.defVal, Intl.intl("Color"), "")
			.attrStoreAsWrapper(PROP_TYPES)
			.<EvdatorData>attrSetter(FlowPath::setStoredColor, null)
			.attrGetter(FlowPath::getColor, Stream.of(STORED_COLOR, OVERWRITE_COLOR, FLOW_ELEMENT))
			.attrUndoPropRestore(false, STORED_COLOR)
			.attrFinish();
	/** The color that is displayed during search */
	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
			.attrGetter(FlowPath::getColor, Stream.of(STORED_COLOR, OVERWRITE_COLOR, FLOW_ELEMENT))
			.attrFinish();
			
	/**
	 * The property argument is unused; it only satisfies the setter shape.
	 */
	private static void setStoredColor(DisplayProp prop, FlowPath fp, Color c) { fp.set(STORED_COLOR, c); }
	// END colors
	
	// region Wind pressure
	public static final TypedProp<Boolean>CONSTANT_WIND_PRESSURE = TypedProps.build("FlowPath.CONSTANT_WIND_PRESSURE", true)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** If non-null and {@link #CONSTANT_WIND_PRESSURE} is false, use this profile for the wind pressure. */
	public static final DisplayProp<WindProfile>WIND_PROFILE = DisplayProps.build("FlowPath.WIND_PROFILE", WindProfile.class, null, Intl.intl("Wind Profile"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> new DepCallback(DLink.WEAK, WindProfile.class,
				(data,path,prof) -> Stream.of(prof),
				Predicates.alwaysTrue(),
				// replace on removal
				new DepCallback.ReplaceDep((data,flowpath) -> ((FlowPath)flowpath).get(prop),
					(data, flowpath, profile) -> Undo.insertUndoEntry_propRestore((EvdatorData)data, (FlowPath)flowpath, List.of(prop, CONSTANT_WIND_PRESSURE)),
					(data,src,newVal) -> { ((FlowPath)src).set(prop, (WindProfile)newVal); if (newVal == null) ((FlowPath)src).set(CONSTANT_WIND_PRESSURE, true); },
					(data,path,initial,prev,containedObj) -> containedObj)))
			.<WindProfile>attrComparisonEditor(PropComparisons.factory().singleObj(PropComparisons.getFeatureSrc(WindProfileFeature.GUID, Intl.intl("<none>"))))
			.attrFinish();
	/** If {@link #CONSTANT_WIND_PRESSURE} is true, this is the wind pressure for the Flow Path.  If false, it takes {@link #WIND_PROFILE}. */
	public static final DisplayProp<UnitDouble>WIND_PRESSURE = DisplayProps.build("FlowPath.WIND_PRESSURE", new UnitDouble(0.0, SI.PASCAL), Intl.intl("Wind Pressure"), "", 15)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(15))
			.attrFinish();
	// END Wind Pressure
	
	// region computed
	/** 0 -> North, 90 -> East, etc */
	public static final TypedProp<UnitDouble>AZIMUTH = TypedProps.build("FlowPath.AZIMUTH", new UnitDouble(0.0, NonSI.DEGREE_ANGLE))
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(FlowPath::getWallAzimuth, Stream.of(START_COMP, START_WALL))
			.attrFinish();
	
	/** The primary floor for the FlowPath, taken as the higher floor of its two points.  Null if indeterminate. */
	public static final DisplayProp<Floor>LEVEL = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
			.attrGetter(FlowPath::getLevel, Stream.of(START_LOCATION, END_LOCATION))
			.attrFinish();
	
	/** If this is set, it overrides the calculated relative elevation. */
	public static final TypedProp<UnitDouble>FORCED_RELATIVE_ELEVATION = TypedProps.build("FlowPath.FORCED_RELATIVE_ELEVATION", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/** Setting this wrapper moves the flowpath's points to the requested elevation. */
	public static final TypedProp<UnitDouble>CALCULATED_RELATIVE_ELEVATION = TypedProps.build("FlowPath.CALCULATED_RELATIVE_ELEVATION", new UnitDouble(0.0, SI.METER))
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(FlowPath::getCalculatedRelativeElevation, Stream.of(START_LOCATION, LEVEL))
			.attrSetter(FlowPath::setCalculatedRelativeElevation, null)
			.attrFinish();
	/** The forced relative elevation if set, otherwise the calculated one. */
	public static final DisplayProp<UnitDouble>RELATIVE_ELEVATION = DisplayProps.build("FlowPath.RELATIVE_ELEVATION", new UnitDouble(0.0, SI.METER),
			Intl.intl("Rel. Height"), Intl.intl("Elevation relative to the connected zone level's working Z location."), 0)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(FlowPath::getRelativeElevation, Stream.of(FORCED_RELATIVE_ELEVATION, CALCULATED_RELATIVE_ELEVATION))
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();
	// END computed
	
	// region tags
	public static final TypedProp<Set<Tag>>TAGS = TagsUtil.newTagsProp(PROP_TYPES);
	/** Legacy storage for the tags. */
	@Deprecated
	static final TypedProp<Set<Tag>>LEGACY_TAGS = TypedProps.<Set<Tag>>buildGeneric("FlowPath.TAGS", Set.class, Collections.<Tag>emptySet())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> TagsUtil.newTagCallback(prop))
			.attrFinish();
	// ENd tags
					
	// region validation
	/** The connection type computed by {@link #updateInitialConnectionType}. */
	static final TypedProp<FlowPathInitConnection>INIT_CXN_TYPE = TypedProps.build("FlowPath.INIT_CXN_TYPE", FlowPathInitConnection.class, FlowPathInitConnection.UnSet)
			.attrStoreAsPlainOldData(PROP_TYPES).attrSurrogateEquals(null)
			.attrFireEvents(getTopoFireEvents())
			.attrFinish();

	/** Current connection type of the flow path. */
	public static final DisplayProp<ConnectionType>CURR_TYPE = DisplayProps.build("FlowPath.CURR_CONNECTION_TYPE", ConnectionType.class, ConnectionType.EXTERIOR, Intl.intl("Current Connection Type"), Intl.intl("The flow path's current connection type."))
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(ConnectionType.values()))
			.attrGetter((FlowPath fp) -> (fp.isExterior() ? ConnectionType.EXTERIOR : ConnectionType.INTERIOR), Stream.of(CONNECTED_ZONES))
			.attrFinish();
	/** Initial connection type of the flow path. */
	public static final DisplayProp<ConnectionType>INIT_TYPE = DisplayProps.build("FlowPath.INIT_CONNECTION_TYPE", ConnectionType.class, ConnectionType.EXTERIOR, Intl.intl("Initial Connection Type"), Intl.intl("The flow path's initial connection type."))
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(ConnectionType.values()))
			.attrGetter(fp -> {
				FlowPathInitConnection cxn = fp.get(INIT_CXN_TYPE);
				// Only IntExt and IntInt map to a known type; UnSet shows as unknown.
				if (Objects.equals(cxn, FlowPathInitConnection.IntExt))
					return ConnectionType.EXTERIOR;
				else if (Objects.equals(cxn, FlowPathInitConnection.IntInt))
					return ConnectionType.INTERIOR;
				else
					return ConnectionType.UNKNOWN;
			}, Stream.of(INIT_CXN_TYPE))
			.attrFinish();
	public static final DisplayProp<ConnectionAlignment>CONNECTION_ALIGNMENT = DisplayProps.build("FlowPath.CONNECTION_ALIGNMENT", ConnectionAlignment.class, ConnectionAlignment.HORIZONTAL, Intl.intl("Connection Alignment"), Intl.intl("The flow path's connection alignment."))
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(ConnectionAlignment.values()))
			.attrGetter(fp -> (fp.isVerticalPath() ? ConnectionAlignment.VERTICAL : ConnectionAlignment.HORIZONTAL), Stream.of(START_WALL, START_LOCATION, END_WALL, END_LOCATION))
			.attrFinish();
	// end validation
	
	private PropertySet d_properties = new PropertySet();
	/**
	 * Rebuilt in readObject after deserialization.
	 */
	private transient PropertySet d_transientProps = new PropertySet();
	
	/**
	 * @param name The name of the new object
	 * @param element The element used by this object.
	 */
	public FlowPath(String name, FlowElement element) {
		super(name);
		set(FLOW_ELEMENT, element);
		set(OVERWRITE_MULTIPLIER, element.get(FlowElement.DEFAULT_TYPE) != FlowElementRoot.Default.AREA_AREA);
	}
	
	/**
	 * d_transientProps is transient, so it is null after deserialization. It must be rebuilt
	 * before anything is moved into it.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
	{
		is.defaultReadObject();
		// move any serialized info to transient
		d_transientProps = new PropertySet();
		// Room links live in the transient set at runtime. Any copy left in the serialized set
		// from older files is moved over and removed from the stored set.
		moveSerializedToTransient(START_COMP);
		moveSerializedToTransient(END_COMP);
		// finally move the serialized multiplier property to something we can use with the current units
		if (EvdatorOIS.isPrior(is, EvdatorIO.Version.VER_0202))
			fixUnitlessMultiplier();	// add units to the multiplier of an old Evdator format
	}
	
	private <T> void moveSerializedToTransient(TypedProp<T>prop)
	{
		// setIfNotDefault leaves the transient set untouched when the stored value equals the
		// default. The stored copy is removed either way.
		if (d_properties.isDefined(prop)) {
			d_transientProps.setIfNotDefault(prop, d_properties.get(prop));
			d_properties.remove(prop);
		}
	}
	
	/** true if the property is defined for flow paths. */
	public static <T> boolean has(TypedProp<T> prop) { return PROP_TYPES.has(prop); }
	
	// region general info
	/** Returns the level or null if the rooms are disconnected from all levels. */
	public Floor getLevel()
	{
		// Either end may lie outside every floor. The other end's floor is used, or null if
		// neither has one.
		Floor level1 = findLevel(START_LOCATION), level2 = findLevel(END_LOCATION);
		if (level1 == null && level2 == null)
			return null;
		else if (level1 == null)
			return level2;
		else if (level2 == null)
			return level1;
		
		// choose the highest one for tie-breaker
		return (level2.getWorkingZ().compareTo(level1.getWorkingZ()) >= 0 ? level2 : level1);
	}
	private Floor findLevel(TypedProp<Point3d>locProp)
	{
		EvdatorData domain = getDomain();
		if (domain == null) return null;
		// The floor is chosen by the point's z alone.
		Point3d loc = get(locProp);
		return domain.floors.findFloor(loc.z);
	}
	// END general info
	
	// region ISchematicComp
	@Override public void setColor(Color color) { set(COLOR, color); }
	@Override public float getOpacity() { return 1f; }
	@Override public void setOpacity(float opacity) { }
	@Override public Collection<Pair<ISchematicComp,ConflictType>>getConflicts() { return List.of(); }
	@Override public Color getColor()
	{
		if (get(OVERWRITE_COLOR))
			return get(STORED_COLOR);
		return get(FLOW_ELEMENT).get(FlowElement.COLOR);
	}
	
	/** The start location's elevation relative to the level's working Z. */
	public UnitDouble getCalculatedRelativeElevation() { return GeomUtil.getRelativeElevation(getLevel(), get(START_LOCATION)); }
	/** Alters both point z values to match the given elevation relative to the level. */
	public void setCalculatedRelativeElevation(UnitDouble elevation)
	{
		Floor level = getLevel(); if (level == null) return;
		// The target z is the level's working Z plus the elevation. Example: working Z 3 m and
		// elevation 1.2 m puts both points at 4.2 m.
		UnitDouble newZ = level.getWorkingZ().add(elevation);
		// Nothing is moved when there is no level or either end has no location.
		Connection c1 = getConnection(ConnectionProps.START), c2 = getConnection(ConnectionProps.END); if (c1.p() == null || c2.p() == null) return;
		FlowPathUtil.AdjustedElevation adjusted = FlowPathUtil.adjustElevation(newZ, c1, c2);
		// set both levels at once
		pauseUpdates();
		setToPropertySet(START_LOCATION, adjusted.c1().p());
		setToPropertySet(END_LOCATION, adjusted.c2().p());
		resumeUpdates();
	}

	/** Returns the forced elevation if set or the calculated elevation otherwise. */
	public UnitDouble getRelativeElevation() { UnitDouble forced = get(FORCED_RELATIVE_ELEVATION); return (forced != null ? forced : getCalculatedRelativeElevation()); }
	
	/** 0 -> North, 90 -> East, etc */
	public UnitDouble getWallAzimuth()
	{
		ISchematicRoom startComp = get(START_COMP); ISchematicRoom.IWallComponent startEdge = get(START_WALL);
		// Paths without a start room and wall report 0°.
		return (startComp != null && startEdge != null ? new UnitDouble(FlowPathUtil.getWallAzimuth(startComp, startEdge), NonSI.DEGREE_ANGLE) : new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}

	/** true IFF both zones are ambient. */
	public boolean isInvalid()
	{
		Pair<ISchematicRoom,ISchematicRoom> zones = getZones();
		// This compares by identity against the shared AMBIENT_ZONE instance.
		return (zones.v1 == AMBIENT_ZONE && zones.v2 == AMBIENT_ZONE);	// used as the invalid pair
	}
	
	/** true if either end is on a wall. */
	public boolean isWallPath() { return (get(START_WALL) != null || get(END_WALL) != null); }
	/**
	 * true if neither end is on a wall and both points share the same x and y.
	 */
	public boolean isVerticalPath() { return isVertical(get(START_WALL), get(START_LOCATION), get(END_WALL), get(END_LOCATION)); }
	
	/**
	 * A path is either horizontal (wall connects both spots) or vertical (can be a floor-ceiling, a floor-floor, or a ceiling-ceiling connection).
	 * @param wall1 The flow path's start wall.
	 * @param p1 The flow path's start point.
	 * @param wall2 The flow path's end wall.
	 * @param p2 The flow path's end point.
	 * @return true if this is a vertical path point
	 */
	private static boolean isVertical(ISchematicRoom.IWallComponent wall1, Point3d p1, ISchematicRoom.IWallComponent wall2, Point3d p2)
	{
		// Vertical means neither end is on a wall and both points share x and y within 1e-9.
		if (wall1 == null && wall2 == null && eq2d(p1, p2))
			return true;
		return false;
	}
	private static boolean eq2d(Point3d p1, Point3d p2) { return (theUtil.eq(p1.x, p2.x, 1e-9) && theUtil.eq(p1.y, p2.y, 1e-9)); }
	
	/**
	 * Computes if a path type intersects another in a way that's not allowed in the simulation.
	 * ANY change to connection type or flow element afterwards should require a recomputation.
	 * @return The CONFLICTING paths this path overlaps.  This will be empty unless the flow element is a leakage-area model with area type.
	 */
	public Collection<FlowPath> getTypeConflicts()
	{
		// validation changes based on model/leakage area type
		FlowElement element = getFlowElement();
		// Only the leakage-area model with the area type can conflict; every other element returns
		// no conflicts.
		if (!element.get(FlowElement.POWERLAW_MODEL).equals(PowerlawModel.LEAKAGE_AREA) || !element.get(FlowElement.LEAKAGE_AREA_TYPE).equals(LeakageAreaType.AREA))
			return Collections.emptyList();	// only leakage area model + area type is checked
		
		Collection<FlowPath> conflicts = new ArrayList<>();
		if (isVerticalPath()) {	// get vertical overlaps
			// vertical paths with the same flow element and the same comps overlap
			ISchematicRoom startZone = get(START_COMP);
			if (startZone == null)
				return Collections.emptyList();
			// Return early when this room has no paths, or this path is its only one.
			Collection<? extends FlowPath> flowPaths = startZone.getConnections(FlowPath.class); if (flowPaths.isEmpty() || (flowPaths.size() == 1 && flowPaths.iterator().next() == this)) return Collections.emptyList();
			ISchematicRoom endZone = get(END_COMP);
			for (FlowPath fp: flowPaths) {
				if (fp != this && fp.isVerticalPath() && fp.getFlowElement().equals(element)) {
					// Vertical siblings conflict only when they use the same element and the same
					// start and end rooms.
					if (Objects.equals(fp.get(START_COMP), startZone) && Objects.equals(fp.get(END_COMP), endZone))
						conflicts.add(fp);
				}
			}
		}
		else if (isWallPath()) {
			// check if current wall is connected to any other wall
			Pair<ISchematicRoom,ISchematicRoom> zones = getZones();
			ISchematicRoom startZone = (ISchematicRoom)zones.v1;
			for (FlowPath fp: startZone.getConnections(FlowPath.class)) {	// start zone associated with the two zones
				if (!fp.equals(this) && fp.isWallPath() && fp.getFlowElement().equals(element) && fp.isValid()) {
					// check if they're connected on the same wall axis
					ConnectionProps start = fp.getConnection(startZone);
					assert (start != null);
					// Skipped so that release builds, where asserts are off, do not fail on a
					// null.
					if (start == null) continue;
					ConnectionProps end = start.opposite();
					if (get(START_COMP) == fp.get(start.comp) && get(END_COMP) == fp.get(end.comp)) {
						// A wall conflict needs the same rooms, walls and zones on matching ends.
						if (Objects.equals(get(START_WALL), fp.get(start.wall)) && Objects.equals(get(END_WALL), fp.get(end.wall)) && zones.v1 == fp.get(start.zone) && zones.v2 == fp.get(end.zone))
							conflicts.add(fp);
					}
				}
			}
		}
		
		return conflicts;
	}
	
	@Override public boolean isEnabled() { return true; }
	// END ISchematicComp

	// region connections
	public static Pair<ISchematicRoom,ISchematicRoom> getZones(ISchematicRoom startComp, ISchematicRoom endComp, IWallComponent startWall, IWallComponent endWall, boolean vertical)
	{
		// validate both comps, then assign ambient to the end if necessary
		if (startComp == null || endComp == null)
			return INVALID_ZONES;

		if (vertical) {
			// Both ends are on one room's floor or ceiling, so the other side is ambient. If that
			// surface is a ceiling, the start is also made ambient. That gives an ambient–ambient
			// pair, which isInvalid() reports as invalid.
			if (startComp == endComp) {
				// need this if for paths added on a ceiling/floor combination
				endComp = AMBIENT_ZONE;
				if (startComp.isCeiling())
					startComp = FlowPath.AMBIENT_ZONE;
			}
			// send the ambient zone as the second one
			else if (startComp.isCeiling()) {
				startComp = endComp;
				endComp = AMBIENT_ZONE;
			}
			return new Pair<>(startComp, endComp);
		}
		else {
			// Horizontal: a wall start with both ends in one room is an exterior wall to ambient.
			// Two walls in different rooms link those rooms. Anything else, such as a missing
			// start wall, is INVALID_ZONES.
			if (startWall != null && startComp == endComp)
				return new Pair<>(startComp, AMBIENT_ZONE);
			else if (startWall != null && endWall != null)
				return new Pair<>(startComp, endComp);
			else
				return INVALID_ZONES;
		}
	}
	/**
	 * Returns the starting and ending zones for the flow path.
	 *  This will be set to {@link #INVALID_ZONES} if the topology is not valid.
	 */
	public Pair<ISchematicRoom, ISchematicRoom> getZones() { return getZones(get(START_COMP), get(END_COMP), get(START_WALL), get(END_WALL), isVerticalPath()); }
	
	/**
	 * Returns the start and end zones, respecting {@link #DIRECTION}.
	 * @return The zone connections.  This will be set to {@link #INVALID_ZONES} if the topology is not valid.
	 */
	public Pair<ISchematicRoom,ISchematicRoom>getZonesByDirection()
	{
		// invert zones if the direction flag says to
		Pair<ISchematicRoom,ISchematicRoom> zones = getZones();
		// DIRECTION defaults to false, so by default the pair comes back reversed: end zone first.
		return (get(DIRECTION) ? zones : FlowPathUtil.reverse(zones));
	}
	/** @see {@link #getStartZone(Pair)}. */
	public ISchematicRoom getStartZone() { return getStartZone(getZones()); }
	/** Returns starting zone component of the zones pair. */
	private static ISchematicRoom getStartZone(Pair<ISchematicRoom,ISchematicRoom>zones) { return zones.v1; }
	/** @see {@link #getEndZone(Pair)}. */
	public ISchematicRoom getEndZone() { return getEndZone(getZones()); }
	/** Returns ending zone component of the zones pair. */
	private static ISchematicRoom getEndZone(Pair<ISchematicRoom,ISchematicRoom>zones) { return zones.v2; }
	/** Checks {@link #isExterior(Pair)}. */
	public boolean isExterior()
	{
		Pair<ISchematicRoom,ISchematicRoom> zones = getZones();
		return isExterior(zones);
	}
	/**
	 * @return If the current flow path connects to ambient, this returns true.
	 */
	public static boolean isExterior(Pair<ISchematicRoom,ISchematicRoom>zones)
	{
		// if one zone is ambient, then it's exterior
		return (zones.v1 != null && zones.v2 != null
				&& (zones.v1.equals(FlowPath.AMBIENT_ZONE) || zones.v2.equals(FlowPath.AMBIENT_ZONE)));
	}
	// END connections
	
	// region flow path interface
	public void setFlowElement(FlowElement newElement) { setFlowElement(newElement, true); }
	protected void setFlowElement(FlowElement newElement, boolean useOverwriteMultHint)
	{
		FlowElement oldElement = get(STORED_FLOW_ELEMENT);
		// Reassigning the same element does nothing. In particular it does not reset
		// OVERWRITE_MULTIPLIER.
		if (oldElement == newElement) return;	// no change
		pauseUpdates();
		set(STORED_FLOW_ELEMENT, newElement);
		// Per-item leakage areas default to a manual multiplier; all other elements default to a
		// computed one.
		if (useOverwriteMultHint && newElement != null)	// overwrite the multiplier for per-item leakage areas
			set(OVERWRITE_MULTIPLIER, PowerlawUtil.isLeakageAreaPerItem(newElement));
		resumeUpdates();
	}
	/** Returns the contained FlowElement instance. */
	public FlowElement getFlowElement() { return get(STORED_FLOW_ELEMENT); }
	
	/** Converts a previous version's multiplier to one with units in the appropriate unit. */
	private void fixUnitlessMultiplier()
	{
		// This reads the raw map because old files stored a bare Double. A missing value, or one
		// already holding units, is left as is.
		Object mult = d_properties.getMap().get(STORED_MULTIPLIER.key);
		if (!(mult instanceof Double))
			return;
		FlowElement fe = getFlowElement();
		LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
		LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
		Unit lenUnit = Geometry.LENGTH_UNIT;
		// Units follow the leakage area type in the order items, length, area: unitless, length
		// unit, length unit squared. Example: a stored 2.5 on an area type becomes 2.5 in length
		// unit squared.
		laTypeInfo.exec(	// set the stored multiplier to the correct unit
			() -> set(STORED_MULTIPLIER, new UnitDouble((Double)mult, Unit.ONE)),
			() -> set(STORED_MULTIPLIER, new UnitDouble((Double)mult, lenUnit)),
			() -> set(STORED_MULTIPLIER, new UnitDouble((Double)mult, lenUnit.pow(2)))
		);
	}
	
	/** true if the stored multiplier can be used to overwrite the flow path */
	boolean isValidOverwriteMultiplier()
	{
		// An overwrite is used only if a multiplier was explicitly stored. Otherwise the default
		// of 1 unitless would mask the computed value.
		if (!d_properties.isDefined(STORED_MULTIPLIER)) return false;
		FlowElement fe = getFlowElement();
		UnitDouble value = get(STORED_MULTIPLIER);
		if (fe.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
			LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
			LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
			// The stored unit must fit the leakage area type (items unitless, length in metres,
			// area in square metres). On a mismatch, getMultiplierInfo computes the value instead.
			return laTypeInfo.get(
				() -> Unit.ONE.isCompatible(value.getUnit()),
				() -> SI.METER.isCompatible(value.getUnit()),
				() -> SI.METER.pow(2).isCompatible(value.getUnit())
			);
		}
		else
			return Unit.ONE.isCompatible(value.getUnit());
	}
	
	/** Returns the schedule to apply to the FlowElement's multiplier to produce a final effective value.  If not set, the schedule value is treated as 1 in default space. */
	public Schedule getScheduleMultiplier()
	{
		boolean defined = d_properties.isDefined(SCHEDULE_MULTIPLIER);
		// The schedule applies only when the flag is on and a schedule was explicitly stored.
		// Otherwise a flat 1 is used.
		if (get(OVERWRITE_SCHEDULE_MULTIPLIER) && defined)
			return get(SCHEDULE_MULTIPLIER);
		else
			return Schedule.newRectangular(new UnitDouble(1.0, Unit.ONE));
	}

	/**
	 * Gets the cross-sectional area, length, or number removed or added to sim for the flow path.
	 * If {@link #OVERWRITE_MULTIPLIER} is true, takes that; if false, it attempts to regenerate
	 * the multiplier based on the geometry and its attached connections.
	 */
	public UnitDouble getMultiplier() { return getMultiplierInfo().v1; }
	
	/**
	 * Gets the cross-sectional area, length, or number removed or added to sim for the flow path, with the geometry it was computed from.
	 * If {@link #OVERWRITE_MULTIPLIER} is true, takes that; if false, it attempts to regenerate
	 * the multiplier based on the geometry and its attached connections.
	 */
	public Pair<UnitDouble,IGeom>getMultiplierInfo()
	{
		// check the overwrite flag, then retrieve it
		if (get(OVERWRITE_MULTIPLIER) && isValidOverwriteMultiplier())
			return new Pair<>(get(STORED_MULTIPLIER), EmptyGeom.INSTANCE);

		// if the model is leakage, just check the connected zones and extract the cross area, length, or item with the right units
		FlowElement fe = getFlowElement();
		// Only leakage-area models with both ends in a room get a geometric multiplier. All other
		// cases yield 1 unitless with no geometry.
		if (fe.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA && get(START_COMP) != null && get(END_COMP) != null) {

			// returns information about an area of a wall or ceiling for the multiplier; discretizes the area to regions shared with its neighbors
			Function<QuadFunction<Model,List<Model>,Point3d,Vector3d,Pair<Double,IGeom>>,Pair<Double,IGeom>>calcMult = (compute) -> {
				
				// returns the model of the wall patch under the point, or the room's model if there's no wall; null if the model is invalid
				TriFunction<ISchematicRoom,ISchematicRoom.IWallComponent,Point3d,Model>getHorizontalModel = (room,wall,pt) -> {
					// Without a wall, the room's whole model stands in for the surface.
					if (wall == null)
						return room.getModel();
					// Use the wall piece under the point, so only the part shared with the
					// neighbour counts. If there is no piece, the whole wall is used.
					ISchematicRoom.IPatch patch = subdivide(getDomain(), room, wall, pt);
					Pair<Model,Face>nmt = (patch != null ? patch.toNmt(room,false) : wall.toNmt(room, false)); if (nmt == null) return null;
					// A one-face model is used directly. Otherwise a temporary model holds just
					// the matching face, so the size comes from that face only.
					if (nmt.v1.getFaces().size() == 1)
						return nmt.v1;
					else {
						Model tmodel = new Model(); tmodel.addFace(nmt.v2); return tmodel;
					}
				};
				
				// Zero with empty geometry marks a path whose surface could not be resolved.
				Pair<Double,IGeom>invalid = new Pair<>(0.0, EmptyGeom.INSTANCE);
					ISchematicRoom.IWallComponent wall1 = get(START_WALL), wall2 = get(END_WALL);

					// for vertical paths, just take the firm shape (model) for it; otherwise find all the features touching the point/wall
					if (wall1 == null && wall2 == null) {	// vertical path
						// Both ends are off walls, but their xy differ, so no single opening lies
						// under them.
						if (!isVerticalPath()) return invalid;
						ISchematicRoom startComp = get(START_COMP);
						Point3d startLocation = get(START_LOCATION);

						// find the base face that contains the start location; make a temporary model out of it
						SubdividedBaseModel startSubdiv = startComp.getSubdividedBase();
						// A start point outside every face of the subdivided base gives no surface
						// to measure.
						Face startFace = startSubdiv.model().findFace(startLocation); if (startFace == null) return invalid;
							Model startModel;
							if (startSubdiv.model().getFaces().size() == 1)
								startModel = startSubdiv.model();
							else {	// vertical paths compute off the face
								startModel = new Model();
								startModel.addFace(startFace);
							}
						
						List<? extends FlowPath> sibs = FlowPathUtil.getFloorFlowPaths(startComp);	// FLOWPATH LATER: this should make sure the other path is overlapping appropriately
						List<Model>models = sibs
							// find other paths in the floor, then take the ends that aren't equal to the input comp
								.stream()
								.map(flowpath -> {
									ISchematicRoom otherZone1 = flowpath.get(START_COMP), otherZone2 = flowpath.get(END_COMP);
									// Take the far room of each sibling floor path. Paths with
									// both or neither end in this room contribute nothing.
									if (otherZone1 == startComp && otherZone2 != startComp) return otherZone2;
									else if (otherZone2 == startComp && otherZone1 != startComp) return otherZone1;
									else return null;
								}).filter(Objects::nonNull)
							// remove zones that reside on the same element
							.filter(zone -> startSubdiv.idOf(zone).isEmpty())
							.map(ISchematicRoom::getModel).toList();
							
						// Vertical openings are measured facing straight up.
						return compute.apply(startModel, models, startLocation, Util3D.VEC3D_ZPOS);
					}
					else {
						// DIRECTION true measures from the start end, false from the end end.
						boolean direction = get(DIRECTION);
						ConnectionProps c1 = (direction ? ConnectionProps.START : ConnectionProps.END);
						Point3d startLocation = get(c1.location);
						ISchematicRoom startComp = get(c1.comp);
						IWallComponent startWall = get(c1.wall);
						Model startModel = getHorizontalModel.apply(startComp, startWall, startLocation);
						if (startModel == null) return invalid;

						// slightly expensive thing to get all the comps
						if (wall1 != null && wall2 != null) {
							// Only the first face of the start model is tested against sibling
							// points.
							Face startFace = startModel.getFaces().iterator().next();// FLOWPATH LATER: progress to make sure they're coplaner and sharing the same WCS (2 more checks)
								// A one-element array so the lambda below can record that this
								// path was added.
								boolean[]thisAdded = new boolean[] { false };
						List<FlowPath> sibs = FlowPathUtil.getWallFlowPaths(startComp, startWall);
						List<Model>models = new ArrayList<>();
							// adds the model of the other side of a sibling path, if it lies on the start face
							BiConsumer<FlowPath,ConnectionProps>addOtherWall = (fp,otherSide) -> {
								ISchematicRoom.IWallComponent otherWall = fp.get(otherSide.wall);

								// skip the start wall itself; the other path's point must be on the start face unless it's this path
								if (otherWall == null || otherWall.equals(startWall)) return;
								Point3d ptOnStartRoom = fp.get(otherSide.opposite().location);
								// Siblings count only if their point on the start room is not
								// outside the start face. This path is always taken.
								if (!(fp != this && startModel.testPointOnFace(startFace, ptOnStartRoom).outside)) {
									// subdivide the wall piece at the point and make it a model
									Model model = getHorizontalModel.apply(fp.get(otherSide.comp), otherWall, fp.get(otherSide.location));
									if (model != null) {
										if (fp == this) thisAdded[0] = true;
										models.add(model);
									}
								}
							};
							
							for (FlowPath fp: sibs) {
								// Each sibling is tried from both sides, since either of its ends
								// may sit on the start room.
								addOtherWall.accept(fp, ConnectionProps.START);	// end = OTHER's end; start = OTHER's start
								addOtherWall.accept(fp, ConnectionProps.END);	// end = OTHER's start; start = OTHER's end
							}
							// if there's only this path, don't search at a location
							Point3d searchLocation = (thisAdded[0] && models.size() == 1 ? null : startLocation);
							return compute.apply(startModel, models, searchLocation, null);
						}
						// only one end on a wall: use just the start model
						else
							return compute.apply(startModel, List.of(), startLocation, null);
					}
			};
			
			// use the model type to do the length/area/item path generation
			LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
			LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
			return laTypeInfo.get(
				// items just uses 1
				() -> new Pair<>(new UnitDouble(1.0, Unit.ONE), EmptyGeom.INSTANCE),
				// return the length value for the generation
				() -> { Pair<Double,IGeom>lengthM = calcMult.apply(FlowPathUtil::getLengthInfo); return new Pair<>(new UnitDouble(lengthM.v1, SI.METER), lengthM.v2); },
				// return the area value for the generation
				() -> { Pair<Double,IGeom>areaM2 = calcMult.apply(FlowPathUtil::getAreaInfo); return new Pair<>(new UnitDouble(areaM2.v1, SI.METER.pow(2)), areaM2.v2); }
			);
		}	// else: default to units.ONE (default 1) for non-leakage models or unconnected paths
		else
			return new Pair<>(new UnitDouble(1.0, Unit.ONE), EmptyGeom.INSTANCE);
	}
	
	/**
	 * Finds the patch of the room that's under the flow path
	 * @return The patch or null if the wall has no patch there
	 */
	static ISchematicRoom.IPatch subdivide(EvdatorData vd, ISchematicRoom srcRoom, ISchematicRoom.IWallComponent wall, Point3d fpPoint)
	{
		// Without a domain there are no neighbour rooms to split against, so the whole wall is the
		// patch.
		if (vd == null) return wall;	// no domain: use the whole wall
		AABox wallSearch = wall.getBounds(srcRoom);
		Collection<ISchematicRoom>nearRooms = vd.geomLocation.getLocator().find(wallSearch, ISchematicRoom.class, r -> r != srcRoom, 1);
		Collection<?extends ISchematicRoom.IPatch>patch = wall.subdivide(srcRoom, fpPoint, nearRooms);
		// Only the first patch found at the point is used; null when the point is on no patch.
		return (!patch.isEmpty() ? patch.iterator().next() : null);
	}
	
	private void setLocation(ConnectionProps connection, ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall)
	{
		// This check only applies when the two ends are in different rooms; a shared room is the
		// roof/floor case. Replacing a connected room here first detaches it, so the old room does
		// not keep a link to this path.
		if (get(START_COMP) != get(END_COMP) && get(connection.comp) != null && get(connection.comp) != comp) {
			// the zone is being overwritten without disconnecting it properly
			TeciLogging.log(LOGGER, Level.WARNING, "FlowPath zone being overwritten without having disconnected via topology framework. Flowpath = %s, Previous zone = %s, New zone = %s", getName(), get(connection.comp).getName(), (comp != null ? comp.getName() : "null"));
			assert(false) :"You must not overwrite a FlowPath's zone outside the topology framework. Check the condition that led to this.";
			get(connection.comp).disconnectFrom(this);
		}
		
		// All four end values are written under one pause, so listeners see one consistent change
		// instead of four partial ones.
		pauseUpdates(); setToPropertySet(connection.comp, comp); setToPropertySet(connection.normal, normal); setToPropertySet(connection.location, location); setToPropertySet(connection.wall, wall); resumeUpdates();
	}
	// END flow path interface
	
	// region ISchematicRoom.IComponent
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	/**
	 * Updates (overwrites) the start and end connections with the new path.
	 * @param geom An instance of {@link FlowPathGeometry}.
	 */
	public void setGeom(IGeom geom)
	{
		if (geom instanceof FlowPathGeometry fpg) {
			pauseUpdates();
			// keep the current zones
			setConnection(ConnectionProps.START, fpg.begin, false);
			setConnection(ConnectionProps.END, fpg.end, false);
			resumeUpdates();
		}
		else
			assert(false) :"Unable to update model from unknown geom.";
	}
	
	/** Fires a topology-change event. */
	private void markTopoDirty() { changedEvt(EvdatorData.TOPOLOGY); }

	/** Returns the connection data of the given end. */
	public Connection getConnection(ConnectionProps which)
	{
		return new Connection(get(which.location), get(which.normal), get(which.comp), get(which.wall));
	}
	public void setConnection(ConnectionProps which, Connection value, boolean setZone)
	{
		// With setZone false, the stored room and wall are kept and only the point and normal
		// change.
		setLocation(which, (setZone ? value.comp : get(which.comp)), value.normal, value.p, (setZone ? value.wall : get(which.wall)));
	}
	// END ISchematicRoom.IComponent
	
	// region render
	/**
	 * @return A new FlowPathGeometry
	 */
	public FlowPathGeometry getCustomGeom()
	{
		boolean vertical = isVerticalPath();
		Connection begin = getConnection(ConnectionProps.START), end = getConnection(ConnectionProps.END);
		return new FlowPathGeometry(get(INIT_CXN_TYPE), begin, end, isExterior(), vertical, get(SIZE).getValue(Geometry.LENGTH_UNIT));
	}
	
	@Override public IGeomNode getGeom() { return getSearchGeom(false); }
	@Override public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) { return new DisplayGeom(getSearchGeom(true), DEF_PROPS); }
	private IGeomNode getSearchGeom(boolean pickable)
	{
		IGeom geom = getCustomGeom();
		return GeomNodeUtil.newNode(geom);
	}
	// END render
	
	LabelDispMgr.Label3DInfo getLabelOffset()
	{
		FlowPath fp = this;
		// Half the marker diameter. Example: SIZE 1 m gives a radius of 0.5.
		double radius = get(SIZE).get(Geometry.LENGTH_UNIT)/2;
		
		Point3d finalLoc, anchor;
		FlowPathGeometry geom = fp.getCustomGeom();
		AABox geomBounds = geom.getBoundingBox(new AABox());
		if (geom.isDesiredVertical().orElse(false)) {
			anchor = new Point3d(0.5,0.5,0.5);
			
			// vertical needs to project up to avoid the text
			Point3d topLoc = fp.get(START_LOCATION);
			// The label sits 1.5 radii above the start. Example: radius 0.5 puts it 0.75 above.
			finalLoc = Util3D.add(topLoc, new Vector3d(0,0,radius * 1.5));
		}
		else if (!geom.begin.p().epsilonEquals(geom.end.p(), 1e-3)) {	// distinct ends: center on the line connecting the two
			Point3d offset = new Point3d(0,0,0);
			anchor = new Point3d(0.5,0,0);	// bottom center of map no matter what
			
			// Ends closer than 3.1 radii are raised by one radius. Example: radius 0.5 gives a
			// threshold of 1.55.
			if (geom.begin.p().distance(geom.end.p()) < radius*3.1) {
				offset.z += radius;	// raise the label so it doesn't interfere with the link
			}
			
			finalLoc = Util3D.add(geomBounds.getCenter(), offset);
		}
		else {	// horizontal needs to point out a bit and raise it up to avoid collision with linking lines
			Optional<Vector3d>fpn = fp.getWallInteriorNormal();
			Point3d offset;
			if (fpn.isPresent()) {
				// The label is pushed 1.5 radii into the room and raised by one radius.
				Vector3d n = fpn.get(); n.scale(radius * 1.5); n.z += radius;
				offset = new Point3d(n);
			}
			else
				offset = new Point3d(0,0,radius * 1.5);	// center above
			anchor = new Point3d(0.5,0.5,0.5);
			
			finalLoc = Util3D.add(geomBounds.getCenter(), offset);
		}
		
		return new LabelDispMgr.Label3DInfo(finalLoc, anchor);
	}
	
	@Override
	public String toString() { return getName(); }

	// region domain interface
	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent)
	{
		super.addToDomain(domain, parent);
		// These observers let update() re-fire the path's own events when the element's colour or
		// the floor order changes.
		domain.getEvents().addObserverInDomain(this, FlowElement.class, false, false, FlowElement.COLOR);
		domain.getEvents().addObserverInDomain(this, FloorComposite.class, false, false, FloorComposite.SORT_INFO);
	}
	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent)
	{
		// notify the neighboring flow paths before this one is removed
		try (IDomainObject.EventPause pause = openPause()) {
			updateOtherFlowPathsHack();
			domain.getEvents().removeObserverInDomain(this);
			super.removeFromDomain(domain, parent);
		}
	}
	
	@Override
	public void update(Events events)
	{
		// The shown colour may come from the element, so a change in the element's colour re-fires
		// COLOR here.
		if (events.isChanged(get(FLOW_ELEMENT), FlowElement.COLOR)) {	// fire our own events
			changedEvt(FLOW_ELEMENT,COLOR);
		}
		if (getDomain() != null && events.isChanged(getDomain().floors, FloorComposite.SORT_INFO)) {
			// Reordering floors can change which floor a point falls on.
			changedEvt(LEVEL);
		}
	}
	// END domain interface
	
	// region graphics interface
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// get the flow path marker geometry
		if (props instanceof IMerlinDispProps evdatorProps) {
			FlowPathGeometry fpGeom = getCustomGeom();
			Pair<IGeomNode,IPropsSrc>data = fpGeom.getRenderData(this, evdatorProps);
			return new DisplayGeom(data.v1, data.v2);
		}
		
		// else unknown props
		return DisplayGeom.EMPTY;
	}
	@Override public boolean isVisible() { return get(VISIBILITY); }
	@Override public void setVisible(boolean visible) { set(VISIBILITY, visible); }
	// END graphics interface

	// region topology
	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		// When both ends share a room, that room appears twice.
		Collection<ISchematicObj>conns = new ArrayList<>(2);
		if (get(START_COMP) != null)
			conns.add(get(START_COMP));
		if (get(END_COMP) != null)
			conns.add(get(END_COMP));
		return conns;
	}
	
	/**
	 * A shared room at both ends also leaves an open spot for a second room.
	 */
	@Override public boolean hasOpenSpots(Class<? extends ISchematicObj>type) { return get(START_COMP) == null || get(END_COMP) == null || get(START_COMP) == get(END_COMP); }

	/** Sets the connection to null. */
	@Override
	public void disconnectFrom(ISchematicObj conn)
	{
		// A vertical interior path links two rooms through one floor/ceiling opening. Losing the
		// start also clears the end so the path is not left half-attached.
		if (conn == get(START_COMP)) {	// start should be deleted on itself and on floor/roof
			boolean disconnectEnd = isVerticalPath() && !isExterior();
			clearConnection(ConnectionProps.START);
			if (disconnectEnd)
				clearConnection(ConnectionProps.END);
		}
		// Read after the start is cleared. When both ends held the same room, this second check
		// still matches, and both ends are cleared.
		if (conn == get(END_COMP)) {	// end deletes from itself and from the other comp
			clearConnection(ConnectionProps.END);
		}
	}
	private void clearConnection(ConnectionProps conn)
	{
		pauseUpdates();
		set(conn.comp, null); set(conn.wall, (IWallComponent)conn.wall.defVal);
		resumeUpdates();
	}
	/** Connections are made through the topology framework. */
	@Override public void connectTo(ISchematicObj conn) { }
	
	private Collection<GeomUtil.FindResult> findRooms(ConnectionProps cprops, boolean includeCeilingComp)
	{
		// restrict the search to the current comp when connected
		Predicate<ISchematicRoom> roomFilter = Predicates.alwaysTrue();
		// Once an end is connected, the search only accepts its current room, so small moves do
		// not jump to a neighbour. The end is exempt when both ends share a room, so a roof path
		// can find its other room.
		if (get(cprops.comp) != null && (cprops == ConnectionProps.START || get(START_COMP) != get(END_COMP))) {	// end comp should be allowed if it's roof pathing
			roomFilter = Filters.accept(get(cprops.comp));
		}

		Point3d location = get(cprops.location);
		
			// The point must lie within this tiny radius of a room surface to count as touching
			// it.
			final double TEST_RADIUS = 1.0E-6;
			List<FindResult>isects = new ArrayList<>();
			GeomUtil.findRooms(getDomain(), ()->{}, location, TEST_RADIUS, 1, includeCeilingComp, roomFilter, Predicates.<ISchematicRoom.IComponent>alwaysTrue(), isects::add);
			// nearest first
			Collections.sort(isects, (i1, i2) -> (Double.compare(i1.p.distanceSquared(location), i2.p.distanceSquared(location))));
		
		return isects;
	}

	/**
	 * Calculate the zones touching the start and end location points.
	 * The previous start and end normals break ties between candidate connections.
	 */
	@Override
	public boolean updateTopo()
	{
		try (IDomainObject.EventPause pause = openPause()) {
			BiConsumer<ConnectionProps,GeomUtil.FindResult>updateTopo = (conn,found) -> setLocation(conn, found.room, found.faceNormal, found.p, found.getWall().orElse(null));
			// Only the end search includes ceiling components. This lets the end land on the
			// ceiling of the room below a floor start.
			Collection<GeomUtil.FindResult>found1 = findRooms(ConnectionProps.START, false), found2 = findRooms(ConnectionProps.END, true);
			// An end with no room under it loses its room and wall. Its location and normal stay
			// as they are.
			if (found1.isEmpty())
				clearConnection(ConnectionProps.START);
			if (found2.isEmpty())
				clearConnection(ConnectionProps.END);
			// only iterate if we need to
			if (!found1.isEmpty() && !found2.isEmpty()) {
			// The two ends must both be on walls or both off walls. Off walls, they must be the
			// same point in one walled room, or share xy with the start on a floor and the end on
			// a ceiling of another walled room. On walls, they must be in different rooms, or on
			// the same wall at the same point.
			BiPredicate<FindResult,FindResult>isValidConnection = (FindResult c1, FindResult c2) -> {
				// both ends must agree on being on a wall
				if (c1.getWall().isPresent() != c2.getWall().isPresent())
					return false;
				else if (c1.getWall().isEmpty())
					// no walls: the same point in one room with walls, or different rooms with the same xy meeting floor to ceiling
					return (c1.room == c2.room && c1.p.epsilonEquals(c2.p, 1e-9) && c1.room.getType().hasWalls) || (c1.room != c2.room && eq2d(c1.p, c2.p) && c2.room.getType().hasWalls && c1.getFloor().isPresent() && c2.getCeiling().isPresent());
				else
					// on walls: different rooms, or the same wall and point in one room
					return (c1.room != c2.room || c1.getWall().get().equals(c2.getWall().get()) && c1.p.epsilonEquals(c2.p, 1e-9));
			};

			// prefer valid connections, then different rooms, then normals closest to the previous ones
			Vector3d prevNorm1 = get(START_NORMAL), prevNorm2 = get(END_NORMAL);
			List<Pair<FindResult,FindResult>> pairs = new ArrayList<>();
			for (var r1: found1) {
				for (var r2: found2) {
					pairs.add(new Pair<>(r1, r2));
				}
			}
			// The order of the keys matters: a valid connection beats any invalid one, then pairs
			// in different rooms beat pairs in one room, and only then do normals decide. get()
			// cannot fail here because both candidate lists are non-empty, so there is at least
			// one pair.
			Pair<FindResult,FindResult>best = pairs.stream().min((p1,p2) -> {
					boolean valid1 = isValidConnection.test(p1.v1, p1.v2), valid2 = isValidConnection.test(p2.v1, p2.v2);
					if (valid1 != valid2)	// validity first
						return (valid1 ? -1 : 1);
					boolean diffRooms1 = p1.v1.room != p1.v2.room, diffRooms2 = p2.v1.room != p2.v2.room;
					if (diffRooms1 != diffRooms2)	// different before same
						return (diffRooms1 ? -1 : 1);
				// Score each candidate by how well its face normals match the previous ones. The
				// start side counts twice, so the start keeps its face when the two ends disagree.
				// Example: start dot 1 and end dot -1 scores 2·1 − 1 = 1, the same as start dot 0
				// and end dot 1.
				double normalScore1 = 2*prevNorm1.dot(p1.v1.faceNormal) + prevNorm2.dot(p1.v2.faceNormal);
				double normalScore2 = 2*prevNorm1.dot(p2.v1.faceNormal) + prevNorm2.dot(p2.v2.faceNormal);
				// The arguments are swapped so the higher normal score sorts first. Because the
				// stream takes min, this picks the pair whose normals best match the previous
				// ones.
				return Double.compare(normalScore2, normalScore1);	// big numbers good
			}).get();
			updateTopo.accept(ConnectionProps.START, best.v1);
			updateTopo.accept(ConnectionProps.END, best.v2);
			}
			// only one side found: connect just that side
			else if (!found1.isEmpty()) {
				// Candidates are sorted nearest first, so this takes the closest room to the one
				// end that was found.
				updateTopo.accept(ConnectionProps.START, found1.iterator().next());
			}
			else if (!found2.isEmpty()) {
				updateTopo.accept(ConnectionProps.END, found2.iterator().next());
			}

			// update the connection type and fire an event to other connecting flow paths
			updateInitialConnectionType(false);
			changedEvt();
			updateOtherFlowPathsHack();
		return true;
		}
	}
	private void updateOtherFlowPathsHack()
	{
		// fire change events on the flow paths sharing this path's floor or walls
		EvdatorData vd = getDomain(); if (vd == null) return;
		FlowPath flowpath = this;
		try (IDomainObject.EventPause pause = openPause()) {
			// This path already fires its own event.
			Consumer<FlowPath>updateFp = (fp) -> { if(fp == this) return; fp.changedEvt(); };
			if (isVerticalPath()) {
				// For vertical paths, every path on the start room's floor is notified.
				ISchematicRoom top = get(START_COMP); if (top != null) {
					List<? extends FlowPath>fps = FlowPathUtil.getFloorFlowPaths(top); fps.forEach(updateFp);
				}

			}
			else {	// just set the ones that use the connection
				Consumer<Connection>updateOnConn = (conn) -> {
					if (conn.comp() == null || conn.wall() == null) return;
					List<FlowPath>fps = FlowPathUtil.getWallFlowPaths(conn.comp(), conn.wall()); fps.forEach(updateFp);
				};
				Connection c1 = flowpath.getConnection(ConnectionProps.START), c2 = flowpath.getConnection(ConnectionProps.END);
				// When both ends are in one room, only the start's wall is visited.
				updateOnConn.accept(c1); if (c1.comp() != c2.comp()) updateOnConn.accept(c2);
			}
		}
	}

	/** Returns the connection properties on this path if it matches */
	public ConnectionProps getConnection(ISchematicRoom zone) {
		Pair<ISchematicRoom,ISchematicRoom> zones = getZones();
		// START is checked first, so a zone on both ends reports START.
		if (zones.v1 == zone) return ConnectionProps.START;
		else if (zones.v2 == zone) return ConnectionProps.END;
		else return null;
	}
	/**
	 * true if the zones are not {@link #INVALID_ZONES}.
	 */	
	public boolean isValid() { return getZones() != INVALID_ZONES; }
	
	/** @return The tags associated with the flow path */
	public Set<Tag>getTags() { return get(TAGS); }
	/** Sets the tags for the flow path */
	public void setTags(Set<Tag>tags) { set(TAGS, tags); }
	
	/**
	 * Gets the inward normal for the start wall if the object is a wall path.
	 * @return The negated start wall normal
	 */
	public Optional<Vector3d>getWallInteriorNormal() {
		if (isWallPath()) {
			IWallComponent startWall = get(START_WALL);
			if (startWall != null) {
				Vector3d n = startWall.getNormal(); n.negate();	// flipping it points it toward the inside of the room;
				return Optional.of(n);
			}
		}
		return Optional.empty();
	}
	// END topology
	
	// region serialization
	@Deprecated
	public Set<Tag>getLegacyTags() { return d_properties.get(LEGACY_TAGS); }
	// END serialization
	
	// region FlowPathInitConnection
	/** Returns true if the connection type is predefined and different from the current type. */
	public boolean getShouldWarnForConnectionTypeChange()
	{
		FlowPathInitConnection cxnType = get(INIT_CXN_TYPE);
		if (FlowPathInitConnection.UnSet.equals(cxnType))
			return false;
		// A warning is raised only once the initial type is set and the exterior status differs
		// from it.
		return (isExterior() != cxnType.isExterior());
	}
	/** Builds the error for a flow path whose connection type changed. */
	public static SimError getConnectionTypeError(FlowPath fp)
	{
		assert(fp.getShouldWarnForConnectionTypeChange());
		String
		ZAtoZZ = String.format(Intl.intl("%s has changed from zone-ambient."), fp.getName()),
		ZZtoZA = String.format(Intl.intl("%s has changed from zone-zone to zone-ambient."), fp.getName()),
		error = (fp.isExterior() ? ZZtoZA : ZAtoZZ),
		fix = Intl.intl("Adjust the flow path or validate its connections to accept the new type.");
		return new SimError(SimError.Level.MODERATE, error, fix, fp);
	}
	
	/**
	 * Recomputes the initial connection type.
	 * @param force Always updates if this is true; otherwise it only updates if the type is unset and the zones are valid.
	 */
	public void updateInitialConnectionType(boolean force)
	{
		// update if forced, or the first time the zones are valid
		boolean shouldSet = force || (FlowPathInitConnection.UnSet.equals(get(INIT_CXN_TYPE)) && getZones() != INVALID_ZONES);
		if (shouldSet) {
			// A forced update on invalid zones records IntExt, since invalid zones count as
			// exterior.
			FlowPathInitConnection type = (isExterior() ? FlowPathInitConnection.IntExt : FlowPathInitConnection.IntInt);
			set(INIT_CXN_TYPE, type);
		}
	}

	/** Asserts that the current flow path's initial connection is unset. */
	public void validateLegacyInitCxnType() { assert(get(INIT_CXN_TYPE) == FlowPathInitConnection.UnSet); }
	// END FlowPathInitConnection
	
	// region color source
	private static final Color CONNECTED_WALL_COLOR = new Color(116,166,158);
	@Override
	public void getRoomColors(ISchematicRoom room, BiConsumer<IComponent,Color>compColor)
	{
		// color the walls of the room this path connects to
		Consumer<ConnectionProps>testConnection = (conn) -> { if (room == get(conn.comp)) {
			IWallComponent wall = get(conn.wall);
			if (wall != null) compColor.accept(wall, CONNECTED_WALL_COLOR);
		} };
		testConnection.accept(ConnectionProps.START);
		testConnection.accept(ConnectionProps.END);
	}
	// end color source
	
	// region property set interface
	@Override
	public PropertyDefs<FlowPath> getPropertyDefs() { return PROP_TYPES; }
	// END property set interface
	
	// region merlin obj interface
	@Override
	public FlowPath clone() { return (FlowPath)super.clone(); }
	// END merlin obj interface

	// region topology io interface
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Older files wrote the two rooms directly, with no zone data.
		if (EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215)) {// old: start, end WITHOUT the zones
			set(START_COMP, (ISchematicRoom)ois.readObject());
			set(END_COMP, (ISchematicRoom)ois.readObject());
		} else	// current: serialized with active components
			super.readTopology(ois);
	}
	// END topology io interface
	
	// region naming interface
	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		return findNameInfo(getName(), FlowPathRoot.class, root -> root.getNameGenerator());
	}
	// END naming interface

	/**
	 * A Connection Type is either Interior (zone to zone) or Exterior (zone to ambient)
	 */
	public static enum ConnectionType implements ILabeled
	{
		UNKNOWN		(Intl.intl("Unknown"), Intl.intl("Unknown")),
		INTERIOR	(Intl.intl("Interior"), Intl.intl("Connects one zone to another.")),
		EXTERIOR	(Intl.intl("Exterior"), Intl.intl("Connects a zone to ambient."));
		
		public final String name, desc;
		ConnectionType(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getDescription() { return desc; }
		@Override public String getName() { return name; }
	}
	
	/**
	 * A Connection Alignment is either Horizontal or Vertical
	 */
	public static enum ConnectionAlignment implements ILabeled
	{
		HORIZONTAL		(Intl.intl("Horizontal"), Intl.intl("Connects zones horizontally.")),
		VERTICAL		(Intl.intl("Vertical"), Intl.intl("Connects zones vertically."));
		
		public final String name, desc;
		ConnectionAlignment(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getDescription() { return desc; }
		@Override public String getName() { return name; }
	}
	
	/**
	 * The properties of one end of a flow path: location, normal, component, zone and wall.
	 */
	public static enum ConnectionProps
	{
		START	(FlowPath.START_LOCATION,FlowPath.START_NORMAL,FlowPath.START_COMP,FlowPath.START_ZONE,FlowPath.START_WALL),
		END		(FlowPath.END_LOCATION,FlowPath.END_NORMAL,FlowPath.END_COMP,FlowPath.END_ZONE,FlowPath.END_WALL);
		
		public final TypedProp<Point3d>location;
		public final TypedProp<Vector3d>normal;
		public final TypedProp<ISchematicRoom>comp;
		public final TypedProp<ISchematicRoom>zone;
		public final TypedProp<IWallComponent>wall;
		
		ConnectionProps(TypedProp<Point3d>loc, TypedProp<Vector3d>norm, TypedProp<ISchematicRoom>comp, TypedProp<ISchematicRoom>zone, TypedProp<IWallComponent>wall) {
			this.location=loc;
			this.normal=norm;
			this.comp=comp;
			this.zone=zone;
			this.wall=wall;
		}
		
		/**
		 * @return The opposite connection point -- START/END is END/START.
		 */
		public ConnectionProps opposite()
		{
			switch (this) {
			case START:	return END;
			case END:	return START;
			// Unreachable with two constants; it returns itself if asserts are off.
			default: assert(false); return this;
			}
		}
	}
	
	public static record Connection(Point3d p, Vector3d normal, ISchematicRoom comp, IWallComponent wall)
	{
		/** true IFF the connection is on a wall and all comps are not null. */
		public boolean isOnWall() { return (comp != null && wall != null && normal != null); }
		
		/** true IFF all parts are tolerably equal. */
		public boolean tolEquals(Connection c, double tol)
		{
			// A null point or normal equals only a null one; rooms and walls use equals.
			return ((p != null ? (c.p != null && p.epsilonEquals(c.p, tol)) : (c.p == null))
					&& (normal != null ? (c.normal != null && normal.epsilonEquals(c.normal, tol)) : (c.normal == null))
					&& Objects.equals(comp, c.comp)
					&& Objects.equals(wall, c.wall));
		}
	}
}
