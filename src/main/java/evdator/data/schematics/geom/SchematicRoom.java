/*
 * Models one schematic room as an editable floor outline (an NMT Model) plus a height, type,
 * temperature schedule, material and manual volume, and derives walls, ceiling, a closed volume
 * and a top model from that outline. Derived results sit in lazily rebuilt caches; each mutator
 * clears the affected caches and fires change events through markCachesDirty or changedEvt.
 * Outline edits (add, subtract, addBoundary, subdivide) work on clones: they tag faces or edges
 * with temporary groups near Integer.MAX_VALUE, merge, use the tags to choose what to delete or
 * retag, and only then install the result. Connections and volume overlaps with other rooms, found
 * through the domain's spatial locator, are kept in d_topology and d_conflicts. The nested
 * RoomGeom node carries floor, walls and ceiling together and supplies the handles that edit the
 * outline and the height.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.AExtrudeHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.ProxyIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.value.Schedule;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.unitsystem.SIUS;
import evdator.util.Dependencies;

/**
 * Edge group 1 marks boundary edges, which are the only edges that get walls, and group 0 is the
 * default face group that the overlap and subtraction tests look for. The temporary group tags
 * used during edits are removed or replaced before a model is stored in d_geometry.
 */
public class SchematicRoom extends ASchematicComp implements Serializable, ISchematicRoom, IDirectDependent<EvdatorData> {
	/** Serialization version */
	static final long serialVersionUID = 1L;
	/**
	 * Shared result for rooms that produce no walls: a type without walls, a null or unbounded
	 * model, or no usable boundary quads; built once in the static block from empty meshes.
	 */
	private static final WallGeom s_emptyWallGeom;

	public static final Logger LOGGER = Logger.getLogger(SchematicRoom.class.getSimpleName());
	/**
	 * Default room color, applied in the constructor through super.setColor.
	 */
	private static final Color COLOR = new Color(0.86f, 0.83f, 1.0f);

	/// Geometry Elements
	public static final Elements.ElemProp<Boolean> PICKABLE_ELEM = new Elements.ElemProp<>(0xeb324a69, "SchematicRoom.PICKABLE_ELEM", Boolean.class, new ElementUniform<>(true));
	
	/**
	 * Default options passed to
	 * {@link RoomUtil#cleanup(Model, int, java.util.function.Predicate)}.
	 * See that method for details on the allowed options.
	 */
	public static final int DEFAULT_CLEANUP_OPTIONS = 23;

	// listen messages
	public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED = "CopPolyNavGeom.CLEARED";
	
	/**
	 * Property definitions that inherit the ASchematicComp and ISchematicRoom definitions; the
	 * legacy hook rebuilds the caches and topology set through initCacheAndTopology.
	 */
	public static final PropertyDefs<SchematicRoom> PROP_TYPES;
	
	/**
	 * Publishes d_topology as topology data so the connected objects are stored and restored with
	 * the room.
	 */
	static final TypedProp<Set<ISchematicObj>> TOPOLOGY;

	/**
	 * Schedule defining the room temperature.
	 */
	public static final DisplayProp<Schedule> TEMPERATURE_SCHEDULE;
	
	/**
	 * Property for the d_tempDefinedLocally flag, false by default, stored as plain data.
	 */
	public static final TypedProp<Boolean> TEMP_DEFINEDLOCALLY;

	/**
	 * Exposes the single material as a one-element array, matching the shared EvdatorData.MATERIAL
	 * definition, with a material dependency attached.
	 */
	public static final DisplayProp<IMaterial[]> MATERIAL;

	/**
	 * Overlap results computed by calcConflicts, stored as indirect topology with an empty list as
	 * the default.
	 */
	static final TypedProp<Collection<Pair<ISchematicComp,ConflictType>>> CONFLICTS;
	/////
	
	private static final Matrix4d s_identity;
	
	static {
		// PROP_TYPES must be built first because every property below registers its storage into
		// it.
		PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(SchematicRoom.class, PropertyDefs.legacy(SchematicRoom::initCacheAndTopology), 
				List.<PropertyDefs<? super SchematicRoom>>of(ASchematicComp.PROP_TYPES, ISchematicRoom.PROP_TYPES), Predicates.alwaysTrue());
		
		// Each setter pair has two forms: the first assigns the value and fires a change event,
		// the second only assigns it.
		TOPOLOGY = TypedProps.<Set<ISchematicObj>>buildGeneric("SchematicRoom.TOPOLOGY", Set.class, new LinkedHashSet<>()).
			attrStoreAsTopologyIndirect(PROP_TYPES, obj -> new LinkedHashSet<>()).
			<Set<ISchematicObj>,SchematicRoom>attrGetter(room -> room.d_topology, Stream.empty()).
			<Set<ISchematicObj>,SchematicRoom>attrSetter((prop,room,val) -> {
				// Replacing the topology set fires a TOPOLOGY change so dependents see the new
				// connections.
				room.d_topology = val;
				room.markTopoDirty();
			},
			(prop,room,val) -> {
				room.d_topology = val;
			}).
			attrSurrogateEquals(null).
			attrFinish();
		
		// The default schedule is a constant 20 °C, the same default the constructor assigns to
		// d_temperatureSchedule.
		TEMPERATURE_SCHEDULE = (DisplayProp<Schedule>)DisplayProps.build("SchematicRoom.TEMPERATURE_SCHEDULE", Schedule.class, Schedule.newConstant(new UnitDouble(20.0, SI.CELSIUS)), Intl.intl("Temperature"), "").
				attrFormatValue(sch -> sch.format(14)).
				attrStoreAsPlainOldData(PROP_TYPES).
				<SchematicRoom>attrGetter(SchematicRoom::getTemperatureSchedule, Stream.empty()).
				<SchematicRoom>attrSetter(SchematicRoom::setTemperatureSchedule, null).
				attrSurrogateEquals(null).
				attrComparisonEditor(PropComparisons.factory().schedule(14)).
				attrFinish();
		
		TEMP_DEFINEDLOCALLY = TypedProps.build("SchematicRoom.TEMP_OVERWRITE", false).
				attrStoreAsPlainOldData(PROP_TYPES).
				<Boolean,SchematicRoom>attrGetter(SchematicRoom::getTempDefinedLocally, Stream.empty()).
				<Boolean,SchematicRoom>attrSetter(SchematicRoom::setTempDefinedLocally, null).
				attrSurrogateEquals(null).
				attrFinish();

		// The getter and setter convert between the array view and the single d_material field.
		MATERIAL = (DisplayProp<IMaterial[]>)PROP_TYPES.storeAsPlainOldData(EvdatorData.MATERIAL).
				<SchematicRoom>attrGetter(SchematicRoom::getMaterialArray, Stream.empty()).
				<SchematicRoom>attrSetter(SchematicRoom::setMaterialArray, null).
				attrDependency(prop -> GeomUtil.newMatDependency()).
				attrSurrogateEquals(null).
				attrFinish();

		CONFLICTS = TypedProps.build("SchematicRoom.CONFLICTS", theUtil.<Collection<Pair<ISchematicComp,ConflictType>>>makeGeneric(Collection.class), Collections.<Pair<ISchematicComp,ConflictType>>emptyList()).
				attrStoreAsTopologyIndirect(PROP_TYPES, room -> Collections.<Pair<ISchematicComp,ConflictType>>emptyList()).
				<Collection<Pair<ISchematicComp,ConflictType>>,SchematicRoom>attrGetter(door -> door.getConflicts(), Stream.empty()).
				<Collection<Pair<ISchematicComp,ConflictType>>,SchematicRoom>attrSetter((prop,obj,conflicts) -> {
					// An equal collection returns early, so re-applying the same conflicts fires
					// no event.
					if (obj.d_conflicts.equals(conflicts)) return;
					obj.d_conflicts = conflicts;
					obj.changedEvt(prop);
				},
				(prop,obj,conflicts) -> {
					obj.d_conflicts = conflicts;
				}).
				attrSurrogateEquals(null).
				attrFinish();
		
		// Identity matrix built once in the static block.
		s_identity = new Matrix4d();
		s_identity.setIdentity();

		// Both meshes have no vertices and no indices, so callers can use this value like any
		// other wall result.
		s_emptyWallGeom = new WallGeom(GeomNodeUtil.EMPTY_NODE, new Mesh(new Point3d[] {}, new int[] {}, (byte) 3), new Mesh(new Point3d[] {}, new int[] {}, (byte) 1));
	}

	/**
	 * The constructors always pass it through RoomUtil.cleanup, but direct assignments in setModel
	 * and setGeom store whatever they are given.
	 */
	@SkipDep
	private Model d_geometry; // can be null.
	/**
	 * Self-overlap cache; only markGeomCachesDirty clears it, so edits that leave the outline
	 * unchanged keep the old answer.
	 */
	private CachedValue<Boolean> d_overlapsSelf;
	/**
	 * Wall geometry and wall display props are rebuilt on the next get after markCachesDirty
	 * clears them.
	 */
	@SkipDep private SoftCachedValue<WallGeom> d_wallGeom;
	@SkipDep private SoftCachedValue<IPropsSrc> d_wallDrawProps;
	/**
	 * The volume and top models derive from outline and height and are always cleared together.
	 */
	@SkipDep private SoftCachedValue<Model> d_volModel;
	@SkipDep private SoftCachedValue<Model> d_topModel;
	/**
	 * Floor subdivided by other rooms' tops; depends on the domain, so it is cleared on domain
	 * changes and topology updates too.
	 */
	@SkipDep private SoftCachedValue<SubdividedBaseModel> d_subdividedBase;

	/**
	 * When true, getVolume returns d_manualVolume instead of the computed volume.
	 */
	private boolean d_useManualVolume;
	private UnitDouble d_manualVolume;
	/**
	 * Height above the floor, zero metres by default; a stream without it is corrected to zero
	 * length in readObject.
	 */
	private UnitDouble d_height = new UnitDouble(0.0, SI.METER);
	
	/**
	 * Previously used to represent the room temperature; replaced by {@link #TEMPERATURE_SCHEDULE}.
	 */
	@Deprecated
	private UnitDouble d_temperature = null;
	/**
	 * Current temperature source; readObject converts d_temperature into a constant schedule when
	 * this is missing from the stream.
	 */
	private Schedule d_temperatureSchedule;
	private boolean d_tempDefinedLocally;
	/**
	 * ZONE by default and again after reading; the type's hasWalls flag decides whether walls,
	 * volume and height handles exist.
	 */
	private ISchematicRoom.Type d_type = ISchematicRoom.Type.ZONE;
	/**
	 * Transient, so it is reset on read and repopulated by updateTopo; empty is always an
	 * immutable List.of.
	 */
	private transient Collection<Pair<ISchematicComp,ConflictType>> d_conflicts = List.<Pair<ISchematicComp,ConflictType>>of();
	/**
	 * Material for faces of floor and walls; null is allowed and passed through to the display
	 * props.
	 */
	private IMaterial d_material;

	/**
	 * Objects connected to this room. Other {@link ISchematicRoom}s are not kept here.
	 */
	@SkipDep
	private transient Set<ISchematicObj> d_topology;

	/**
	 * Decides whether a connected region of faces, found by flood fill in subdivide, belongs to
	 * the new room.
	 */
	@FunctionalInterface
	public interface IFaceClassifier {
		public boolean test(Model model, Collection<Face> area);
	}

	/**
	 * Creates a new room with the specified name and no geometry
	 * 
	 * @param name Name of the room
	 */
	public SchematicRoom(String name) {
		// An empty model with cleanup options 0.
		this(name, new Model(), 0);
	}

	/**
	 * Creates a new room with the specified name and geometry
	 * 
	 * @param name Name of the room
	 * @param geometry Geometry to assign to the new room
	 */
	public SchematicRoom(String name, Model geometry) {
		this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
	}
	
	/**
	 * Creates a new room with the specified name and geometry
	 * 
	 * @param name Name of the room
	 * @param geometry Geometry to assign to the new room
	 * @param cleanupOptions Options to pass to
	 * {@link RoomUtil#cleanup(Model,int,java.util.function.Predicate)}.
	 */
	public SchematicRoom(String name, Model geometry, int cleanupOptions) {
		// The superclass is set up first so the name and color exist before any cache work.
		super(name);
		// Calls the superclass setter directly: this class's setColor override clears
		// d_wallDrawProps, which is still null until initCacheAndTopology runs.
		super.setColor(COLOR);
		// Creates the caches and the topology set before anything can touch them.
		initCacheAndTopology();

		d_geometry = geometry;
		// Cleanup may return a different Model instance, so its result replaces the input.
		d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());
		d_temperatureSchedule = Schedule.newConstant(new UnitDouble(20.0, SI.CELSIUS));
		d_tempDefinedLocally = false;
		// Manual volume starts from the interface property defaults.
		d_useManualVolume = USE_MANUAL_VOLUME.defVal.booleanValue();
		d_manualVolume = MANUAL_VOLUME.defVal;
	}
	
	/**
	 * Also run as the legacy hook of PROP_TYPES, so it must stay safe to call on an already built
	 * room.
	 */
	private void initCacheAndTopology() {
		d_topology = new LinkedIdentityHashSet<>();
		d_wallGeom = new SoftCachedValue<>();
		d_wallDrawProps = new SoftCachedValue<>();
		d_overlapsSelf = new CachedValue<>();
		d_volModel = new SoftCachedValue<>();
		d_topModel = new SoftCachedValue<>();
		d_subdividedBase = new SoftCachedValue<>();
	}
	
	/**
	 * Sets type, conflicts and three caches, reads the stored fields, then gives the room an empty
	 * topology set that readTopology later fills.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_type = ISchematicRoom.Type.ZONE;
		d_conflicts = List.<Pair<ISchematicComp,ConflictType>>of();
		d_volModel = new SoftCachedValue<>();
		d_topModel = new SoftCachedValue<>();
		d_subdividedBase = new SoftCachedValue<>();
		in.defaultReadObject();
		d_topology = new LinkedIdentityHashSet<>();
		// A stream without a schedule carries the value in d_temperature instead; it is wrapped as
		// a constant schedule and the field is cleared.
		if (d_temperatureSchedule == null) {
			d_temperatureSchedule = Schedule.newConstant(d_temperature);
			d_temperature = null;
		}
		if (d_height == null) {
			d_height = GeomUtil.GEOM_LEN_ZERO;
		}
	}

	@Override
	public UnitDouble getStoredHeight() {
		return d_height;
	}

	/**
	 * Sets the stored height of the room above its floor.
	 */
	@Override
	public void setStoredHeight(UnitDouble height) {
		// Equal heights return early so no caches are cleared and no event fires.
		if (Objects.equals(d_height, height)) return;

		d_height = height;
		// Height changes the walls, volume, top model and subdivided base but not the outline, so
		// the self-overlap cache is kept; TOPOLOGY is also announced because other rooms'
		// subdivided bases read this room's top.
		markCachesDirty(true, true, true, true, false, STORED_HEIGHT, EvdatorData.TOPOLOGY);
	}

	public Schedule getTemperatureSchedule() {
		return d_temperatureSchedule;
	}

	public void setTemperatureSchedule(Schedule temp) {
		// Equal schedules return early without an event.
		if (Objects.equals(d_temperatureSchedule, temp)) return;
		d_temperatureSchedule = temp;
		changedEvt(TEMPERATURE_SCHEDULE);
	}

	public boolean getTempDefinedLocally() {
		return d_tempDefinedLocally;
	}

	public void setTempDefinedLocally(Boolean flag) {
		// Unboxes the argument, so a null flag throws before any state changes.
		boolean tempDefinedLocally = flag.booleanValue();
		if (d_tempDefinedLocally == tempDefinedLocally) return;
		d_tempDefinedLocally = tempDefinedLocally;
		changedEvt(TEMP_DEFINEDLOCALLY);
	}

	public void colorPropsChanged() {
		// Only the wall display props depend on colors, so only that cache is cleared.
		markCachesDirty(false, false, false, true, false, EvdatorData.COLOR);
	}

	/**
	 * Each flag clears one cache; volumeModel clears both the volume and top models, which derive
	 * from the same outline and height. The event fires after the clears, so a listener that asks
	 * for derived data sees rebuilt values rather than stale ones.
	 */
	private void markCachesDirty(boolean volumeModel, boolean subdividedBase, boolean wallGeom, boolean wallDrawProps, boolean overlap, Object... changes) {
		if (wallGeom) this.d_wallGeom.clear();
		if (wallDrawProps) this.d_wallDrawProps.clear();
		if (overlap) this.d_overlapsSelf.clear();
		if (volumeModel) {
			this.d_volModel.clear();
			this.d_topModel.clear();
		}
		if (subdividedBase) this.d_subdividedBase.clear();
		this.changedEvt(changes);
	}

	private void markGeomCachesDirty() {
		// Outline changes invalidate every cache, the self-overlap result included.
		markCachesDirty(true, true, true, true, true, GEOMETRY);
	}

	/**
	 * Combines the superclass hash with area and outline bounds; it reads d_geometry, so it needs
	 * a non-null model.
	 */
	@SuppressWarnings("unused")
	private int surrogateHashCode() {
		int hash = super.hashCode();
		hash = 31*hash + theUtil.hashCode(getArea());
		hash = 31*hash + theUtil.hashCode(d_geometry.getBoundingBox());
		return hash;
	}

	/**
	 * Recomputes overlap conflicts and clears the subdivided base, which depends on the other
	 * rooms' tops; it always reports true.
	 */
	@Override
	public boolean updateTopo() {
		d_conflicts = calcConflicts();

		markCachesDirty(false, true, false, false, false, GEOMETRY);
		return true;
	}

	/**
	 * For each other room whose bounds touch this room's box within 1e-6, both full models are
	 * merged and each side is tested for faces inside the other's volume. Example: two rooms with
	 * walls whose floors overlap by half give a face of one inside the other's extruded volume, so
	 * an OVERLAP pair is recorded. Without a domain there is nothing to search, so the result is
	 * empty.
	 */
	private Collection<Pair<ISchematicComp,ConflictType>> calcConflicts() {
		EvdatorData domain = this.getDomain();
		if (domain == null) return List.<Pair<ISchematicComp,ConflictType>>of();
		Set<Pair<ISchematicComp,ConflictType>> result = new LinkedHashSet<>();
		AABox bounds = getBounds();
		try {
			Consumer<ISchematicRoom> consumer = otherRoom -> {
				// Both models are fetched inside the consumer, so a NoModel thrown there aborts
				// the whole search.
				FullModel thisModel = getFullModel();
				FullModel otherModel = otherRoom.getFullModel();
				// With neither model a volume no containment test is possible.
				if (!thisModel.isVolume() && !otherModel.isVolume()) return;
				int thisId = 0;
				int otherId = 1;
				// The other model is cloned before being retagged with id 1, so the other room's
				// own cached model is not altered; this model's faces are expected to carry id 0.
				otherModel = otherModel.clone();
				otherModel.model().setUniformIds(Optional.of(new int[] { otherId }), Optional.<int[]>empty(), Optional.<int[]>empty());
				Model mergedModel = thisModel.model().clone();
				mergedModel.merge(otherModel.model());
				// An overlap in either direction counts, and each side is tested only when that
				// side has a volume.
				if (thisModel.isVolume() && isInVolume(mergedModel, otherId, thisId) || otherModel.isVolume() && isInVolume(mergedModel, thisId, otherId)) {
					result.add(new Pair<>(otherRoom, ConflictType.OVERLAP));
				}
			};
			domain.geomLocation.getLocator().<ISchematicRoom>find(new AABoxTest(bounds, 1e-6), ISchematicRoom.class, room -> room != this, 1, consumer);
		} catch (NoModel fail) {}
		// An empty result becomes the shared immutable empty list; a non-empty one stays a mutable
		// LinkedHashSet, which removeConflict relies on.
		return result.isEmpty() ? List.<Pair<ISchematicComp,ConflictType>>of() : result;
	}
	
	/**
	 * True when any face tagged testFacesId lies inside the closed volume made of the faces tagged
	 * volumeModelId. A face that carries both ids is coincident with the volume's boundary, so it
	 * is skipped; rooms that only touch along faces are therefore not reported.
	 */
	private static boolean isInVolume(Model mergedModel, int testFacesId, int volumeModelId) {
		Predicate<Face> faceInModel = mergedFace -> {
			if (NmtUtil.findGroup(mergedFace.groups, volumeModelId)) return false;
			Point3d testPt = mergedModel.findPointInFace(mergedFace);
			// Faces with no interior point found cannot be classified and are not counted as
			// inside.
			if (testPt == null) return false;
			Model.VolumeClassify classified = mergedModel.classifyPointInVolume(face -> NmtUtil.findGroup(face.groups, volumeModelId), testPt, 10);
			return classified.inside;
		};
		return mergedModel.getFaces(testFacesId).stream().anyMatch(faceInModel);
	}

	private boolean hasVolume() {
		// A volume needs a walled type, at least one face and a height above 1e-6 in the geometry
		// length unit; a height of 0 m therefore yields no volume.
		return getType().hasWalls && !d_geometry.getFaces().isEmpty() && theUtil.gt0(this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT), 1e-6);
	}

	@Override
	public Optional<Model> getVolumeModel() {
		if (!hasVolume()) return Optional.empty();
		// The volume is built from the outline, the cached wall faces and the current height, then
		// cached until the volume flag of markCachesDirty clears it.
		Model result = d_volModel.get(() -> ISchematicRoom.calcVolumeModel(d_geometry, () -> getWallGeom().faces(), this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT)));
		return Optional.<Model>ofNullable(result);
	}

	/**
	 * Returns a model matching the top of the volumetric model - the ceiling or upper room boundary.
	 */
	@Override
	public Optional<Model> getModelTop() {
		if (!hasVolume()) return Optional.empty();
		// The top is cached alongside the volume model and cleared with it.
		Model result = d_topModel.get(() -> ISchematicRoom.calcModelTop(d_geometry, this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT)));
		return Optional.of(result);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
		// Rooms accept any number of connections of any type.
		return true;
	}

	private void markTopoDirty() {
		// Announces only a topology change; caches are left alone.
		changedEvt(EvdatorData.TOPOLOGY);
	}

	public boolean isConnected(ISchematicObj conn) {
		// Membership is by identity, since d_topology is an identity set.
		return d_topology.contains(conn);
	}

	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		Iterable<ISchematicObj> iterable = () -> {
			Stream<ISchematicObj> stream = Stream.concat(d_topology.stream(), d_conflicts.stream().map(p -> p.v1));
			return stream.iterator();
		};
		return theUtil.toCollection(iterable);
	}

	@Override
	public <T> Collection<? extends T> getConnections(Class<T> type) {
		// Requests for ISchematicComp or any of its supertypes are answered by the superclass;
		// narrower types are filtered from d_topology alone.
		if (type.isAssignableFrom(ISchematicComp.class)) return super.getConnections(type);
		return theUtil.filter(d_topology, type);
	}

	@Override
	public void connectTo(ISchematicObj conn) {
		// other rooms are not tracked as connections.
		if (conn instanceof ISchematicRoom) return;
		// The identity set ignores a second add of the same object, but the draw props are still
		// cleared and the event still fires.
		d_topology.add(conn);
		markCachesDirty(false, false, false, true, false, EvdatorData.CONNECTION);
	}

	@Override
	public void disconnectFrom(ISchematicObj conn) {
		// Removing an object also drops its conflict pairs, then clears the draw props that may
		// have used its color.
		d_topology.remove(conn);
		removeConflict(d_conflicts, conn);
		markCachesDirty(false, false, false, true, false, EvdatorData.CONNECTION);
	}

	/**
	 * Returns whether any pair naming obj was removed. The empty check matters because the empty
	 * state is an immutable list, while a non-empty one from calcConflicts can be changed in
	 * place.
	 */
	private static boolean removeConflict(Collection<Pair<ISchematicComp,ConflictType>> conflicts, ISchematicObj obj) {
		if (!(obj instanceof ISchematicComp)) return false;
		if (conflicts.isEmpty()) return false;
		return conflicts.removeIf(p -> p.v1 == obj);
	}

	@Override
	public Model getModel() {
		// Returns the live model, not a copy; callers that edit it must go through setModel to
		// refresh caches.
		return d_geometry;
	}

	@Override
	public boolean isModelCached() {
		return true;
	}

	@Override
	public void setModel(Model geometry) {
		// Installs the model without cleanup, then announces topology and clears every cache.
		d_geometry = geometry;
		markTopoDirty();
		markGeomCachesDirty();
	}

	@Override
	public SubdividedBaseModel getSubdividedBase() {
		// Without a domain the plain outline is returned uncached. Otherwise each other room whose
		// top touches this floor is merged into a clone of the floor, with ids from 100 upward,
		// and the result is cached.
		EvdatorData md = getDomain();
		Supplier<SubdividedBaseModel> getBaseModel = () -> new SubdividedBaseModel(d_geometry, Map.<Integer,ISchematicRoom>of());
		if (md == null) return getBaseModel.get();

		return d_subdividedBase.get(() -> {
			CachedValue<Model> merged = new CachedValue<>();
			Map<Integer,ISchematicRoom> subjMap = new LinkedHashMap<>();
			AABoxTest baseBounds = new AABoxTest(d_geometry.getBoundingBox(), 1e-6);
			// Ids start at 100 and advance only when a room is recorded, so an unused id is reused
			// by the next room.
			MutableInt nextSubjId = new MutableInt(100);
			md.geomLocation.getLocator().<ISchematicRoom>find(baseBounds, ISchematicRoom.class, 1, r -> {
				if (r == this) return;
				// Rooms without a top, for example ones with no volume, cannot split the floor.
				Model top = r.getModelTop().orElseGet(() -> null);
				if (top == null) return;
				// The locator matched the other room by its own bounds, so the top's box is tested
				// against this floor again.
				if (!baseBounds.test(top.getBoundingBox()).positive) return;
				// The floor clone is made lazily, on the first top that qualifies, and shared by
				// all later merges.
				Model mergedModel = merged.get(() -> d_geometry.clone());
				Model topToMerge = top.clone();
				Optional<int[]> newIds = Optional.<int[]>of(new int[] { nextSubjId.val });
				topToMerge.setUniformIds(newIds, newIds, newIds);
				if (mergedModel.merge(topToMerge).merged) {
					// Faces outside group 0 came only from the top. If their count differs from
					// the count of faces with the new id, some faces carry both, meaning the top
					// covers part of the floor, and the room is recorded. Example: a top lying
					// inside the floor leaves no top-only faces but one shared face, 0 versus 1,
					// so it is recorded.
					ArrayList<Face> toDelete = new ArrayList<>(mergedModel.getFaces(f -> !NmtUtil.findGroup(f.groups, 0)));
					if (toDelete.size() != mergedModel.getFaces(nextSubjId.val).size()) subjMap.put(nextSubjId.val++, r);
					// The top-only faces are removed so the merged model keeps just the floor, now
					// split where the tops cross it.
					toDelete.forEach(f -> mergedModel.deleteFace(f, true, true));
				}
			});
			// No recorded rooms means the plain outline is used even when a merge happened.
			SubdividedBaseModel newResult = merged.
				map(mergedModel -> subjMap.isEmpty() ? getBaseModel.get() : new SubdividedBaseModel(mergedModel, subjMap)).
				orElseGet(getBaseModel);
			return newResult;
		});
	}

	public boolean getModificationsAllowed() {
		// Always true, so getFloorGeom always adds the modification option.
		return true;
	}

	/**
	 * Combines another room with this. The two rooms must
	 * be touching for the add to succeed
	 * 
	 * @param other The room to add to this
	 * 
	 * @return True if the add succeeded, false if the rooms are not touching
	 */
	public boolean add(SchematicRoom other) {
		// Works on clones and tags each side's faces with its own temporary group so, after
		// merging, each edge can tell which rooms its faces came from.
		Model ownModel = d_geometry.clone();
		Model otherModel = other.d_geometry.clone();
		
		final int ownGroup = Integer.MAX_VALUE;
		final int otherGroup = Integer.MAX_VALUE - 1;
		
		for(Face face : otherModel.getFaces()) {
			face.addGroup(otherGroup);
		}
		for(Face face : ownModel.getFaces()) {
			face.addGroup(ownGroup);
		}

		ownModel.merge(otherModel);
		
		// If the rooms share an edge or are otherwise connected, they will need to be merged
		List<Edge> sharedEdges = new ArrayList<>();
		// Only edges with more than one face can join the two rooms.
		for(Edge edge : ownModel.getEdges()) {
			// If this is an interior edge
			if(edge.faces.size() > 1) {
				boolean ownFound = false;
				boolean otherFound = false;
				// See if the edge is part of each room
				for(Face face : edge.faces) {
					if(face.partOfGroup(ownGroup)) {
						ownFound = true;
					}
					if(face.partOfGroup(otherGroup)) {
						otherFound = true;
					}
				}
				if(ownFound && otherFound) {
					// If the edge is part of each room, it is a shared edge
					sharedEdges.add(edge);
				}
			}
		}
		
		// Rooms that share no edge are not combined, and this room is left unchanged.
		if(sharedEdges.isEmpty()) {
			return false;
		}

		// Remove the shared edges from each room and put them in the group for non-boundary edges
		final int[] nonBoundGroup = new int[]{0};
		// Shared edges that carried boundary group 1 are retagged as group 0 so no wall is built
		// along the seam between the two rooms.
		for(Edge edge : sharedEdges) {
			if(edge.partOfGroup(1) || edge.partOfGroup(otherGroup)) {
				edge.groups = nonBoundGroup;
			}
		}

		// Remove group tags that were added to the incoming rooms' faces
		final int[] remGroups = new int[]{ownGroup, otherGroup};
		// The temporary room tags are removed before the model is installed; the other room itself
		// is not modified.
		for(Face face : ownModel.getFaces()) {
			face.removeGroups(remGroups);
		}
		
		// Set the geometry on this room to the combined room model
		d_geometry = ownModel;
		
		// Both notifications happen inside one paused span.
		pauseUpdates();
		
		markTopoDirty();
		
		markGeomCachesDirty();
		
		resumeUpdates();
		
		return true;
	}

	/**
	 * Subtracts another room from this.
	 * @param comp2 room to subtract from this.
	 * @return True if the subtraction succeeded, i.e., there were common faces. False otherwise
	 */
	public boolean sub(SchematicRoom comp2) {
		// Subtracts another room's outline by group tags only, without the volume containment
		// test.
		return subtract(comp2.getModel(), false);
	}

	/**
	 * Subtracts the specified model from this room.
	 * @param volume The volume of the subtracted mesh, i.e., the solid's faces.
	 */
	public boolean subVolume(Model volume) {
		return subtract(volume, true);
	}

	/**
	 * Returns whether a face of the merged model is to be deleted: faces tagged with the
	 * subtracted model's temporary group always are, and for a volume, faces whose
	 * interior point lies inside the volume.
	 */
	private static boolean delFace(Model mergeModel, Model subModel, Face face, boolean isVolume) {
		// Faces tagged with the subtracted model's temporary group belong to the subtracted part.
		if(face.partOfGroup(Integer.MAX_VALUE)) {
			return true;
		}
		
		// otherwise it is a subtract of a room from a room, no further filtering, group is representative enough.
		if(!isVolume) {
			return false;
		}
		
		// Check if the point is inside the Volume
		Point3d testP = mergeModel.findPointInFace(face);
		// A face without an interior point cannot be tested, so it is deleted.
		return testP == null ? true : subModel.contains(testP);
	}

	/**
	 * Runs the subtraction test without modifying this room, returning the merged faces that would
	 * be deleted and also carry group 0, that is, faces where this room and the subtracted model
	 * coincide.
	 */
	public List<Face> haveCommonFaces(Model subModel, boolean isVolume) {
		// Mark the faces of the subtracted model with a temporary group
		Model subCopy = subModel.clone();
		// Assigns one shared array to every face, which replaces any groups the copy carried.
		final int[] tempGroup = new int[]{Integer.MAX_VALUE};
		for(Face face : subCopy.getFaces()) {
			face.groups = tempGroup;
		}
		
		// Create the merged model
		Model merged = d_geometry.clone();
		merged.merge(subCopy);
		return haveCommonFaces(merged, subCopy, isVolume, new ArrayList<>());
	}
	
	/**
	 * Fills delFaces with every face to delete and returns only those also in group 0; subtract
	 * needs both lists.
	 */
	private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean isVolume, List<Face> delFaces) {
		List<Face> commonFaces = new ArrayList<>();
		
		// Collects the faces to delete and, among them, those also in the default group
		for(Face face : mergeModel.getFaces()) {
			if(delFace(mergeModel, subModel, face, isVolume)) {
				delFaces.add(face);
				if(face.partOfGroup(0)) {
					commonFaces.add(face);
				}
			}
		}
		
		return commonFaces;
	}
	
	/**
	 * Subtracts the specified model from this room.
	 * @param subModel Room or Volume model to subtract.
	 * @param isVolume True indicates that subModel is a volume pattern.
	 * @return True indicates if subtraction succeeded.
	 */
	public boolean subtract(Model subModel, boolean isVolume) {
		// Mark the fact that this is a subtraction
		final int[] tempGroup = new int[]{Integer.MAX_VALUE};
		// Clone subModel to not affect the real model since it will be used later
		Model subCopy = subModel.clone();
		// The clone's faces all get the temporary group, so after merging any face in the
		// subtracted region carries it.
		for(Face face : subCopy.getFaces()) {
			face.groups = tempGroup;
		}
		
		// Create the merged model
		Model merged = d_geometry.clone();
		merged.merge(subCopy);
		
		List<Face> delFaces = new ArrayList<>();
		// The original subModel is passed for the containment test; it has the same shape as the
		// tagged copy.
		List<Face> commonFaces = haveCommonFaces(merged, subModel, isVolume, delFaces);
		
		// No overlap leaves this room unchanged and reports false.
		if(commonFaces.isEmpty()) {
			return false;
		}
		
		// Deletions come after the full scan so the face list is not changed while it is read.
		for(Face delFace : delFaces) {
			merged.deleteFace(delFace, true, true);
		}
		
		// Edges left with a single face that are not internal to it become boundary edges
		final int[] boundGroup = new int[]{1};
		// Example: cutting a square out of a corner leaves the new cut edges with one face each,
		// so they join group 1 and get walls.
		for(Edge edge : merged.getEdges()) {
			if(edge.faces.size() == 1) {
				Face face = edge.faces.get(0);
				if(!face.isInternalEdge(edge)) {
					edge.groups = boundGroup;
				}
			}
		}

		// make mods
		pauseUpdates();
		// The merged model is installed without cleanup.
		d_geometry = merged;

		// clean up the cached & topology data
		markTopoDirty();
		markGeomCachesDirty();
		resumeUpdates();
		return true;
	}

	public Predicate<Edge> getInUseEdgeFilter() {
		// Reports no edge as in use, for both cleanup and the non-display floor geometry.
		return Predicates.alwaysFalse();
	}

	public Model cleanup(Model model) {
		// Uses cleanup options 31, unlike the constructor's default of 23.
		return RoomUtil.cleanup(model, 31, getInUseEdgeFilter());
	}

	/**
	 * Used to remove any surplus vertices.
	 */
	private void cleanupModel() {
		Model original = getModel();
		Model cleaned = cleanup(original);
		// Compares by reference, so when cleanup returns the same model no events fire.
		if (original != cleaned) setModel(cleaned);
	}

	/**
	 * Attempts to remove any surplus vertices for the specified rooms.  Verifies that the model's topology is up to date before doing so.
	 * For the moment, it is assumed that all rooms belong to the specified domain model.
	 * @param md Domain model used for room update verification.
	 * @param rooms The rooms for which vertices should be removed.
	 */
	public static void cleanup(EvdatorData md, Collection<? extends SchematicRoom> rooms) {
		// An empty collection skips the topology update entirely.
		if (rooms.isEmpty()) return;
		// Topology is brought up to date before any room model is cleaned.
		md.updateTopology();
		// Each room installs its cleaned model separately, so each changed room fires its own
		// events.
		rooms.forEach(SchematicRoom::cleanupModel);
	}

	/**
	 * New edges are added to this room's own model directly, not to a clone.
	 */
	public List<SchematicRoom> addBoundary(Collection<? extends ICurve> boundary, double edgeError) {
		d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));
		List<Edge> toDelete = new ArrayList<>();
		// new edges are tagged with a temporary group; those without faces are deleted, the rest become boundary edges.
		final int[] boundaryid = new int[] { 1 };
		// Edges tagged with the temporary group are the new ones; the rest of the model is left
		// alone.
		for (Edge edge : d_geometry.getEdges()) {
			boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE); 
			// New edges with no faces lie off the room and are deleted; the rest become boundary
			// edges with walls.
			if (newEdge && edge.faces.isEmpty()) {
				toDelete.add(edge);
			} else if(newEdge) {
				edge.groups = boundaryid;
			}
		}

		for (Edge delEdge : toDelete) {
			d_geometry.deleteEdge(delEdge, true);
		}

		markTopoDirty();
		markGeomCachesDirty();

		// When the new boundary splits the room into disjoint parts, the list holds clones, one
		// per part, and this room keeps the combined model; otherwise the list holds only this
		// room.
		List<SchematicRoom> separated = separate();
		return separated;
	}

	/**
	 * Unchecked exception that calcConflicts catches to end its overlap search early.
	 */
	private static class NoModel extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	@Override
	public IGeomNode getGeom(boolean includeCeilingComp) {
		// Floor, walls and an optional ceiling are combined with the current height and type.
		IGeomNode base = getFloorGeom();
		IGeomNode walls = getWallGeom().geom;
		IGeomNode ceiling = includeCeilingComp ? getCeilingGeom(base) : GeomNodeUtil.EMPTY_NODE;

		return new RoomGeom(base, walls, ceiling, this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT), getType());
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps) {
		// Wraps the collector so primitives tagged non-pickable are dropped; a primitive with no
		// tag counts as pickable. The wall border edges are the ones tagged false.
		IBoxCollector skipNonPickable = new IBoxCollector() {
			@Override
			public void addNonFace(Object obj, int primIx, IPrimElements primElements)
					throws CancelObjectPicking {
				if(!primElements.getElement(PICKABLE_ELEM).orElse(true)) {
					return;
				}
				result.addNonFace(obj, primIx, primElements);
			}

			@Override
			public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
					IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking {
				if(!faceElements.getElement(PICKABLE_ELEM).orElse(true)) {
					return;
				}
				result.addFace(obj, primIx, getPointAndNormal, faceElements, faceProps);
			}
		};
		super.pickBox(skipNonPickable, filter, region, dispProps);
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps dprops) {
		// Same filtering for ray picks; base is the collector the proxy forwards to.
		IIsectCollector skipNonPickable = new ProxyIsectCollector(isects) {
			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
					IPrimElements primElements) {
				if(!primElements.getElement(PICKABLE_ELEM).orElse(true)) {
					return;
				}
				base.addNonFace(obj, p, type, primIx, primElements);
			}

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
					Supplier<Vector3d> getNormal, IPrimElements faceElements,
					IPrimProps faceProps) {
				if(!faceElements.getElement(PICKABLE_ELEM).orElse(true)) {
					return;
				}
				base.addFace(obj, p, primIx, getPrim, getNormal, faceElements, faceProps);
			}};
		super.pickPoints(skipNonPickable, filter, rayBegin, rayDirN, maxDist, tester, dprops);
	}

	public IGeomNode getFloorGeom() {
		return getFloorGeom(d_geometry, false);
	}

	private IGeomNode getFloorGeom(Model roomModel, boolean displayable) {
		// option flags for SchematicModelGeom
		int options = 1;
		if(displayable) {
			options |= 4;
		}
		if(getModificationsAllowed()) {
			options |= 2;
		}
		// Display geometry rejects every edge; otherwise the in-use edge filter applies.
		SchematicModelGeom geom = new SchematicModelGeom(roomModel, displayable ? Filters.rejectAll(Edge.class) : getInUseEdgeFilter(), Predicates.alwaysTrue(), getBoundaryEdgeFilter(), options);
		
		IPropertySet elements = Elements.newElements();
		// Every floor primitive is labelled the default floor component, so picks can tell floor
		// from walls and ceiling.
		elements.setIfNotDefault(COMPONENT_ELEMENT, new ElementUniform<>(DEFAULT_FLOOR_COMPONENT));

		elements.setIfNotDefault(Elements.CREASE, Elements.NO_CREASE);
		elements = Elements.finalizeElements(elements);

		return GeomNodeUtil.newNode(geom, elements);
	}

	@Override
	public void setGeom(IGeomNode node) {
		assert node instanceof RoomGeom;
		// With assertions off, a node that is not a RoomGeom is ignored.
		if (!(node instanceof RoomGeom rg)) return;

		// The pause ends when the try block closes, covering both the outline and the height
		// change.
		try (IDomainObject.EventPause pause = openPause()) {
			// The floor child is moved into this room's coordinates by the node's transform,
			// flattened, and handed to setGeom(IGeom).
			TransformInfo xformInfo = rg.getLocalTransform().getInfo();
			// transform the node to be in our local coordinates.
			setGeom(rg.room.transform(xformInfo).flatten().getLocalGeom());

			// The height is carried as a vertical vector through the same transform and its length
			// becomes the new height; a transform that scales z by 2 turns a height of 3 into 6.
			Vector3d heightVec = new Vector3d(0, 0, rg.height);
			xformInfo.getTransformer().transform(heightVec);
			set(HEIGHT, new UnitDouble(heightVec.length(), Geometry.LENGTH_UNIT));
		}
	}
	
	public void setGeom(IGeom geom) {
		// With assertions off, geometry that is not a SchematicModelGeom is ignored.
		assert geom instanceof SchematicModelGeom;
		if (!(geom instanceof SchematicModelGeom mg)) return;

		// The model is installed as given, without cleanup, and every cache is cleared.
		d_geometry = mg.model;
		markTopoDirty();
		markGeomCachesDirty();
	}

	private IPrimProps getFaceProps(IMerlinDispProps props) {
		// Face props combine material, color and opacity for the ROOM type.
		return props.getFaceProps(this, IMerlinDispProps.SchematicType.ROOM, d_material, getColor(), getOpacity());
	}
	private IPrimProps getBoundaryProps(IMerlinDispProps props) {
		return props.getEdgeProps(this, IMerlinDispProps.SchematicType.BOUNDARY, null, getOpacity());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		// Only the application's display props can style rooms; other props get empty geometry.
		if (!(dprops instanceof IMerlinDispProps props)) return DisplayGeom.EMPTY;

		Model displayModel = d_geometry;
		IGeomNode floorGeom = getFloorGeom(displayModel, true);
		// Face and boundary edge counts are taken from the display floor geometry so the props
		// line up with its primitives in order.
		int numFaces = floorGeom.getNumPrims(1);
		int numBEdges = floorGeom.getNumPrims(2);

		IPrimProps fprops = getFaceProps(props);
		IPrimProps bprops = getBoundaryProps(props);
		PropsBuilder floorProps = new PropsBuilder();
		floorProps.add(fprops, numFaces);
		floorProps.add(bprops, numBEdges);

		// Display geometry has no ceiling and is not made pickable.
		return getDisplayAndPickableGeom(props, floorGeom, floorProps, false, false, () -> {});
	}

	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent) {
		// Only a real domain change resets state: the subdivided base reads other rooms and the
		// draw props read connected color sources.
		if (domain != this.getDomain()) {
			super.setDomain(domain, parent);
			markCachesDirty(false, true, false, true, false, GEOMETRY);
		}
	}

	@Override
	public UnitDouble getBaseOffsetAboveLevel() {
		// Without a level or a model the offset is zero.
		if (getLevel() == null) return GeomUtil.GEOM_LEN_ZERO;
		Model m = get(GEOMETRY);
		if (m == null) return GeomUtil.GEOM_LEN_ZERO;
		// Example: a floor at a minimum z of 3.2 on a level working z of 3.0 gives an offset of
		// 0.2; a difference within tolerance of zero becomes exact zero.
		UnitDouble baseZ = new UnitDouble(m.getBoundingBox().getMinZ(), Geometry.LENGTH_UNIT);
		UnitDouble diff = baseZ.diff(getLevel().getWorkingZ());
		if (diff.tolEquals(GeomUtil.GEOM_LEN_ZERO)) return GeomUtil.GEOM_LEN_ZERO;
		return diff;
	}

	@Override
	public Collection<Pair<ISchematicComp,ConflictType>> getConflicts() {
		// Returns the stored collection itself, not a copy.
		return d_conflicts;
	}

	/**
	 * Builds one vertical quad per use of a boundary edge, from the edge up to the final height,
	 * and caches the result. Example: a square room with four boundary edges gives four quads over
	 * 8 shared points, 16 face indices and 16 border indices.
	 */
	private WallGeom getWallGeom() {
		return d_wallGeom.get(() -> {
			// Types without walls, a null model or an invalid or infinite box all yield the shared
			// empty result.
			if (!getType().hasWalls) return s_emptyWallGeom;
			if (d_geometry == null) return s_emptyWallGeom;
			AABox geomBounds = d_geometry.getBoundingBox();
			if (!geomBounds.isValid() || geomBounds.isInfinite()) return s_emptyWallGeom;

			double htOffset = getFinalHeight().get(Geometry.LENGTH_UNIT);
			Vector3d htOffsetVec = new Vector3d(0, 0, htOffset);

			Map<Point3d,Integer> points = new LinkedHashMap<>();
			// A new point gets the current map size as its index before insertion, so indices run
			// 0, 1, 2 in insertion order and shared corners reuse their first index.
			Function<Point3d,Integer> nextIx = point -> points.size();
			List<Integer> faceIxes = new ArrayList<>();
			List<Integer> borderEdgeIxes = new ArrayList<>();
			List<IComponent> components = new ArrayList<>();
			List<Vector3d> normals = new ArrayList<>();

			for (Face face : d_geometry.getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						if (!eu.edge.partOfGroup(1)) continue;
						Point3d p1 = eu.v1().loc;
						Point3d p2 = eu.v2().loc;
						Point3d p2Top = Util3D.add(p2, htOffsetVec);
						Point3d p1Top = Util3D.add(p1, htOffsetVec);
						List<Point3d> facePoints = Arrays.asList(p1, p2, p2Top, p1Top);
						Plane3d plane = Util3D.simplePolygonPlane(facePoints, true, 1e-12);
						// Zero-length edges or a zero height give no plane, and that quad is
						// skipped.
						if (plane == null) continue;
						for (Point3d p : facePoints) {
							faceIxes.add(points.computeIfAbsent(p, nextIx));
						}
						// One Wall, one normal and two border edges per quad keep the
						// per-primitive lists aligned with the quads.
						components.add(new Wall(face, eu));
						normals.add(plane.getNormal());
						// Each quad adds its vertical edge at p2 and its top edge; the bottom edge
						// is the floor's own boundary.
						borderEdgeIxes.add(points.get(p2));
						borderEdgeIxes.add(points.get(p2Top));
						borderEdgeIxes.add(points.get(p2Top));
						borderEdgeIxes.add(points.get(p1Top));
					}
				}
			}
			// No boundary edges means no walls.
			if (faceIxes.isEmpty()) return s_emptyWallGeom;

			List<IGeomNode> nodes = new ArrayList<>(2);
			Point3d[] pointsArr = theUtil.toArray(points.keySet());
			Mesh faceMesh = new Mesh(pointsArr, theUtil.toIntArray(faceIxes), (byte) 3);
			IPropertySet elements = Elements.newElements();
			// Per-primitive components tie each quad to its Wall, so display props and picks find
			// the original face and edge.
			elements.setIfNotDefault(COMPONENT_ELEMENT, new ElementMesh<IComponent>(ElementMesh.Mapping.PER_PRIM, theUtil.toArray(components), 1));
			elements.setIfNotDefault(Elements.NORMAL, new ElementMesh<Vector3d>(ElementMesh.Mapping.PER_PRIM, theUtil.toArray(normals), 1));
			elements.setIfNotDefault(Elements.ORIENT, Elements.CCW);
			elements.setIfNotDefault(Elements.CREASE, Elements.ALL_CREASE);
			IGeomNode faceNode = GeomNodeUtil.newNode(faceMesh, Elements.finalizeElements(elements));
			nodes.add(faceNode);

			// the wall's border edges are included, but never pickable.
			Mesh edgeMesh = new Mesh(pointsArr, theUtil.toIntArray(borderEdgeIxes), (byte) 1);
			IPropertySet edgeElements = Elements.newElements();
			edgeElements.setIfNotDefault(PICKABLE_ELEM, new ElementUniform<>(false));
			edgeElements = Elements.finalizeElements(edgeElements);
			IGeomNode edgesNode = GeomNodeUtil.newNode(edgeMesh, edgeElements);
			nodes.add(edgesNode);

			IGeomNode result = GeomNodeUtil.newNode(nodes);
			return new WallGeom(result, faceMesh, edgeMesh);
		});
	}

	/**
	 * The ceiling is the floor moved up by the current height and relabelled as the default
	 * ceiling component.
	 */
	private IGeomNode getCeilingGeom(IGeomNode floorGeom) {
		double height = this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT);
		IGeomNode ceilingGeom = floorGeom.quickTransform(TransformUtil.translate(new Vector3d(0, 0, height)).getInfo());
		IPropertySet ceilingElems = Elements.copyOf(ceilingGeom.getLocalElements());
		ceilingElems.setIfNotDefault(COMPONENT_ELEMENT, new ElementUniform<IComponent>(DEFAULT_CEILING_COMPONENT));
		ceilingElems = Elements.finalizeElements(ceilingElems);
		ceilingGeom = ceilingGeom.applyLocalElements(ceilingElems);
		return ceilingGeom;
	}

	/**
	 * Wall props are cached in d_wallDrawProps; building them walks the same node order as the
	 * wall geometry so each primitive gets one prop entry.
	 */
	private IPropsSrc getWallDisplayProps(IMerlinDispProps mprops, IGeomNode wallGeom) {
		Function<Color,IPrimProps> getFaceProps = color -> mprops.getFaceProps(this, IMerlinDispProps.SchematicType.ROOM, d_material, color, getOpacity()); 
		return d_wallDrawProps.get(() -> {
			// find wall attachment colors
			Map<IComponent,IPrimProps> componentColors = new HashMap<>();
			// Connected color sources may color individual walls; the first color given for a
			// component wins.
			for (ISchematicRoomColorSrc colorSrc : getConnections(ISchematicRoomColorSrc.class)) {
				colorSrc.getRoomColors(this, (comp,compColor) -> {
					componentColors.computeIfAbsent(comp, c -> getFaceProps.apply(compColor));
				});
			}
			IPrimProps edgeProps = getBoundaryProps(mprops);
			// The default wall color is a random offset of the room color, fixed until the cache
			// is cleared; a null room color passes null.
			IPrimProps defaultWallFaceProps = getFaceProps.apply(getColor() == null ? null : theUtil.generateRandomOffsetColor(getColor(), 0.3f, 0));
			PropsBuilder props = new PropsBuilder();
			Iterator<IGeomNode> nodeIt = wallGeom.flatIterator();
			while(nodeIt.hasNext()) {
				IGeomNode node = nodeIt.next();
				int numPrims = node.getLocalGeom().getNumPrims(7);
				if (numPrims == 0) continue;
				IPropertySet elements = node.getLocalElements();
				IElemSource<IComponent> components = elements.get(COMPONENT_ELEMENT);
				Iterator<IComponent> componentIt = components.getPerPrimIterator();
				for (int m = 0; m < numPrims; m++) {
					IComponent comp = componentIt.next();
					// Primitives that are not walls, the border edges, get the boundary edge
					// props.
					if (!(comp instanceof Wall wall)) {
						props.add(edgeProps);
						continue;
					}
					// use the attached object's color if it exists
					IPrimProps fprops = componentColors.getOrDefault(wall, defaultWallFaceProps);
					props.add(fprops);
				}
			}
			return props.finalizeProps();
		});
	}

	private DisplayGeom getDisplayAndPickableGeom(IMerlinDispProps mprops, IGeomNode floorGeom, IPropsSrc floorProps, boolean includeCeiling, boolean pickable, Runnable validateProgress) {
		// Props are built from the unpicked wall geometry before it is converted, so their order
		// matches the original primitives.
		IGeomNode wallGeom = getWallGeom().geom;
		IPropsSrc wallProps = getWallDisplayProps(mprops, wallGeom);
		if (pickable) {
			boolean wireframe = mprops.isWireframe(this);
			wallGeom = wallGeom.getPickable(validateProgress, wireframe);
		}

		double height = this.<UnitDouble>get(HEIGHT).get(Geometry.LENGTH_UNIT);
		IGeomNode ceilingGeom = includeCeiling ? getCeilingGeom(floorGeom) : GeomNodeUtil.EMPTY_NODE;
		// Child order floor, walls, ceiling must match the order props are added below.
		IGeomNode geom = new RoomGeom(floorGeom, wallGeom, ceilingGeom, height, getType());

		PropsBuilder propsBuilder = new PropsBuilder();
		propsBuilder.add(floorProps, floorGeom.getNumPrims(7));
		propsBuilder.add(wallProps, wallGeom.getNumPrims(7));
		// The ceiling reuses the floor props, since it is a translated copy of the floor.
		if (includeCeiling) propsBuilder.add(floorProps, floorGeom.getNumPrims(7));
		IPropsSrc finalProps = propsBuilder.finalizeProps();
		if (!pickable) geom = GeomUtil.finalizeTexCoords(geom, finalProps); // pickable geometry gets no texture coordinates
		return new DisplayGeom(geom, finalProps);
	}

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, boolean includeCeiling, Runnable validateProgress) {
		// The application's display props go through the shared builder with default floor props;
		// any other props get the generic pickable room geometry.
		IGeomNode baseGeom = getFloorGeom();
		if (dispProps instanceof IMerlinDispProps) {
			return getDisplayAndPickableGeom((IMerlinDispProps)dispProps, baseGeom, DEF_PROPS, includeCeiling, true, validateProgress);
		} else {
			return new DisplayGeom(getGeom(includeCeiling).getPickable(validateProgress, dispProps.isWireframe(this)), IPickable.DEF_PROPS);
		}
	}

	/**
	 * Splits disjoint rooms included in this room
	 * into multiple rooms.
	 * @return A list containing the new rooms, the largest first. If
	 * the room has no disjoint sections,
	 * a list containing this room is returned.
	 */
	public List<SchematicRoom> separate() {
		// Separate models
		List<Model> separatedModels = RoomUtil.separate(d_geometry);
		
		// If there was only 1 model after separation (no disjoint sections) return one with this
		if(separatedModels.size() <= 1) {
			// A connected room returns itself in a one-element list.
			return Arrays.asList(this);
		}
		
		List<SchematicRoom> separatedRooms = new ArrayList<>(separatedModels.size());
		// Create a new room for each separated model
		for(Model model : separatedModels) {
			// Each part is a clone of this room with the part's model; visibility, color and
			// opacity are set through the setters so each clone's caches and events follow.
			SchematicRoom newRoom = clone();
			newRoom.d_geometry = model;
			newRoom.setVisible(isVisible());
			newRoom.setColor(getColor());
			newRoom.setOpacity(getOpacity());
			separatedRooms.add(newRoom);
		}

		// Determine the largest room
		int biggestRoomIx = getBiggestRoom(separatedRooms);
		SchematicRoom biggestRoom = separatedRooms.get(biggestRoomIx);
		separatedRooms.remove(biggestRoomIx);
		separatedRooms.add(0, biggestRoom);

		return separatedRooms;
	}

	private static int getBiggestRoom(List<SchematicRoom> rooms) {
		// Starting below zero means the first room is chosen even with zero area; ties keep the
		// earliest room.
		UnitDouble biggestRoomArea = new UnitDouble(-1, SIUS.unit(2));
		int biggestRoom = 0;
		for(int m = 0; m < rooms.size(); m++) {
			UnitDouble area = rooms.get(m).getArea();
			if(area.compareTo(biggestRoomArea) > 0) {
				biggestRoomArea = area;
				biggestRoom = m;
			}
		}
		return biggestRoom;
	}

	public boolean overlapsSelf() {
		// Cached until markGeomCachesDirty runs; each recalculation prints its duration to
		// standard output.
		return d_overlapsSelf.get(() -> {
			theTimer timer = new theTimer();
			boolean overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
			double time = timer.curr();
			System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
			return overlapsSelf;
		});
	}

	public double getRoomArea() {
		// Area in the geometry area unit.
		return getArea().getValue(Geometry.AREA_UNIT);
	}

	/**
	 * Subdivides the room by interpreting the boundary as a set of line segments which must
	 * perfectly cover a loop on the room's surface.
	 */
	public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError, int newId) throws Exception {
		// Curves are converted to line segments at edgeError before the face-based subdivision.
		return subdivide(classifier, toParms(boundary, edgeError), newId);
	}
	
	protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
		List<IParametric3D> parms = new ArrayList<>(curves.size());
		for (ICurve curve : curves) {
			Mesh segments = curve.getSegments(edgeError);
			// Segment meshes store index pairs; indices [0,1,1,2] give two segments, vertex 0 to 1
			// and 1 to 2.
			for (int m = 0; m < segments.indices.length; m += 2) {
				parms.add(new LineSeg3D(segments.vertices[segments.indices[m]], segments.vertices[segments.indices[m+1]]));
			}
		}
		return parms;
	}

	/**
	 * Subdivides the room by interpreting the boundary as an arbitrary set of curves, each of which must
	 * not be anywhere on the interior of the room.  These curves then define new rooms according to the
	 * specified classifier.
	 */
	public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary, int newId) throws Exception {
		int tempEdgeId = Integer.MAX_VALUE;
		Predicate<Edge> boundaryEdgeTest = e -> e.partOfGroup(tempEdgeId);
		Model newGeom = d_geometry.clone();
		newGeom.addEdges(tempEdgeId, boundary);
		// Only the edges added by this call carry the temporary id, so they mark the region
		// borders for the flood fill.
		List<Edge> newEdges = new ArrayList<>(newGeom.getGroup(tempEdgeId, false, true, false).edges);
		Set<Face> closedFaces = new LinkedIdentityHashSet<>();
		for (Edge edge : newEdges) {
			for (Face f : edge.faces) {
				// Faces already reached from an earlier seed belong to a region that was explored,
				// so it is not tested again.
				if (closedFaces.contains(f)) continue;
				Set<Face> touching = findTouchingFaces(f, boundaryEdgeTest, Predicates.alwaysFalse());
				closedFaces.addAll(touching);
				// The classifier sees every region, but only accepted regions need the enclosure
				// check.
				if (!classifier.test(newGeom, touching)) continue;
				// if more than one face at this edge belongs to the region, the boundary doesn't enclose it.
				int adjCount = 0;
				for (Face eface : edge.faces) {
					if (touching.contains(eface)) adjCount++;
				}
				// A region on both sides of a new edge means the edge did not separate anything,
				// so the boundary leaves a gap.
				if (adjCount > 1) throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));

				for (Face touchingFace : touching) {
					touchingFace.addGroup(newId);
				}
			}
		}
		// If no face received the new id the room stays as it was and -1 is returned.
		if (newGeom.getGroup(newId, true, false, false).faces.isEmpty()) {
			return -1;
		} else {
			int[] remIds = new int[] { tempEdgeId };
			// The temporary id is stripped from the new edges before the model is installed
			// through setGeom.
			for (Edge edge : newEdges) edge.removeGroups(remIds);
			setGeom(new SchematicModelGeom(newGeom));
			return newId;
		}
	}
	
	/**
	 * Depth-first flood fill: faces are taken from the end of the deque and neighbours are reached
	 * through edges that fail boundaryEdgeTest, skipping faces that pass boundaryTriTest. The seed
	 * is always in the result.
	 */
	private static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest, Predicate<Face> boundaryTriTest) {
		Set<Face> closed = new LinkedIdentityHashSet<>();
		Deque<Face> open = new ArrayDeque<Face>();
		open.addLast(seed);
		closed.add(seed);
		while (!open.isEmpty()) {
			Face face = open.pollLast();
			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (boundaryEdgeTest.test(eu.edge)) continue;
					for (Face adjFace : eu.edge.faces) {
						if (boundaryTriTest.test(adjFace)) continue;
						// The set add doubles as the visited check, so each face is queued at most
						// once.
						if (closed.add(adjFace)) {
							open.addLast(adjFace);
						}
					}
				}
			}
		}
		return closed;
	}

	public IMaterial getMaterial() {
		return d_material;
	}

	public IMaterial[] getMaterialArray() {
		// One-element array holding the material, null included.
		return new IMaterial[] { getMaterial() };
	}

	public void setMaterial(IMaterial material) {
		// Equal materials return early without clearing caches.
		if (Objects.equals(d_material, material)) return;
		d_material = material;
		markCachesDirty(false, false, false, true, false, MATERIAL);
	}
	
	public void setMaterialArray(IMaterial[] mats) {
		// Only the first element is used, so an empty array throws.
		setMaterial(mats[0]);
	}

	@Override
	public void setColor(Color color) {
		if (!Objects.equals(getColor(), color)) {
			// The pause groups the draw-props clear and the superclass color change into one
			// notification span.
			pauseUpdates();
			markCachesDirty(false, false, false, true, false, EvdatorData.COLOR);
			super.setColor(color);
			resumeUpdates();
		}
	}

	@Override
	public void setOpacity(float opacity) {
		// Equal opacity returns early; otherwise the draw props are cleared inside a pause.
		if(getOpacity() != opacity) {
			pauseUpdates();
			markCachesDirty(false, false, false, true, false, OPACITY);
			super.setOpacity(opacity);
			resumeUpdates();
		}
	}

	@Override
	public Type getType() {
		return d_type;
	}

	@Override
	public void setManualVolume(UnitDouble vol) {
		// Assigns and fires an event even when the value is unchanged.
		d_manualVolume = vol;
		changedEvt(MANUAL_VOLUME);
	}

	@Override
	public UnitDouble getManualVolume() {
		return d_manualVolume;
	}

	@Override
	public void setUseManualVolume(boolean use) {
		// Assigns and fires an event even when the value is unchanged.
		d_useManualVolume = use;
		changedEvt(USE_MANUAL_VOLUME);
	}

	@Override
	public boolean getUseManualVolume() {
		return d_useManualVolume;
	}

	@Override
	public UnitDouble getVolume() {
		// With the manual flag set the stored value is returned as is, even if null.
		if (d_useManualVolume) return d_manualVolume;

		return ISchematicRoom.super.getVolume();
	}


	@Override
	public void setType(Type type) {
		if (d_type == type) return;
		d_type = type;
		// The type decides whether walls and a volume exist, so those caches and the draw props
		// are cleared; the outline and subdivided base are kept.
		markCachesDirty(true, false, true, true, false, TYPE, EvdatorData.TOPOLOGY);
	}

	@Override
	public PropertyDefs<SchematicRoom> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public SchematicRoom clone()
	{
		// Narrows the superclass clone to this type; separate relies on it.
		return (SchematicRoom)super.clone();
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Streams older than VER_215 hold the topology set as one serialized object.
		if (EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215)) {
			// older files store the topology as a top-level serialized object
			d_topology = (Set<ISchematicObj>)ois.readObject();
		} else {
			super.readTopology(ois);
		}
	}
	
	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(EvdatorData md) {
		// Connected schematic components come first, then every object that references this room,
		// so an object both connected and referencing appears twice.
		Collection<AMerlinObj> connObjects = new ArrayList<>();
		for (ISchematicObj obj : getConnections()) {
			if (!(obj instanceof ISchematicComp)) continue;
			connObjects.add((AMerlinObj)obj);
		}

		// gather the objects referencing this room
		Collection<AMerlinObj> allReferences = new ArrayList<>();
		Dependencies.getObjReferences(md, o -> o == SchematicRoom.this, (source,link,target) -> {
			allReferences.add((AMerlinObj)source);
		});
		
		
		connObjects.addAll(allReferences);
		return connObjects;
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		// Rooms provide no name info.
		return Optional.empty();
	}

	/**
	 * Geometry node with no geometry of its own and exactly three children, floor, walls and
	 * ceiling; it also carries the height and type that the handles and setGeom read.
	 */
	public static class RoomGeom extends AGeomNode {
		private static final long serialVersionUID = 1L;

		public final IGeomNode room;
		public final IGeomNode walls;
		public final IGeomNode ceiling;
		public final double height;
		public final ISchematicRoom.Type type;

		public RoomGeom() {
			this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, 0.0, ISchematicRoom.Type.ZONE);
		}

		public RoomGeom(IGeomNode roomGeom, IGeomNode wallGeom, IGeomNode ceilingGeom, double height, ISchematicRoom.Type type) {
			this(TransformUtil.IDENTITY, roomGeom, wallGeom, ceilingGeom, height, type);
		}

		public RoomGeom(ITransform xform, IGeomNode roomGeom, IGeomNode wallGeom, IGeomNode ceilingGeom, double height, ISchematicRoom.Type type) {
			super(xform, EmptyGeom.INSTANCE, Elements.newElements());
			this.room = roomGeom;
			this.walls = wallGeom;
			this.ceiling = ceilingGeom;
			this.height = height;
			this.type = type;
		}

		/**
		 * Rebuilds the node from three children in order, keeping height and type.
		 */
		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
			assert geom.getNumPrims(7) == 0;
			assert children.size() == 3;
			Iterator<? extends IGeomNode> childIt = children.iterator();
			return new RoomGeom(xform, childIt.next(), childIt.next(), childIt.next(), height, type);
		}

		@Override
		public Collection<? extends IGeomNode> getChildren() {
			return Arrays.asList(room, walls, ceiling);
		}

		/**
		 * Each floor handle is wrapped so its edits return a whole RoomGeom; the height handle is
		 * offered only for types with walls.
		 */
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			IGeomNode.generateLocalHandles(room, handle -> handles.accept(new SearchGeomHandle((IGeomNode.Handle)handle)));
			// do not allow extrusion if we're not including walls.
			if (type.hasWalls) handles.accept(new HeightHandle(this));
		}

		/**
		 * Inner class so each wrapped handle can read the enclosing RoomGeom's transform, walls,
		 * ceiling, height and type.
		 */
		public class SearchGeomHandle implements IHandle {
			public final IGeomNode.Handle base;

			public SearchGeomHandle(IGeomNode.Handle base) {
				this.base = base;
			}

			@Override
			public boolean equals(Object obj) {
				// Two wrappers are equal when they are the same class and wrap equal handles.
				if(obj == this) {
					return true;
				}
				if(obj == null || !obj.getClass().equals(getClass())) {
					return false;
				}
				
				SearchGeomHandle other = (SearchGeomHandle)obj;
				return other.base.equals(base);
			}
			
			@Override
			public int hashCode() {
				return Objects.hashCode(base);
			}
			
			public IGeomNode getGeom() {
				return base.getGeom();
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return base.getPickFilter();
			}

			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return base.getConstraint(handleLoc);
			}

			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				base.begin(handleLoc, constraint);
			}

			@Override
			public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				return modifySearch(base.modify(constraintInfo, newLoc));
			}

			@Override
			public Object end() {
				return modifySearch(base.end());
			}

			/**
			 * Only the floor child is replaced; walls and ceiling are kept until setGeom rebuilds
			 * them from the new floor.
			 */
			private RoomGeom modifySearch(IGeomNode newRoom) {
				return new RoomGeom(RoomGeom.this.getLocalTransform(), newRoom, RoomGeom.this.walls, RoomGeom.this.ceiling, RoomGeom.this.height, RoomGeom.this.type);
			}
		}

		/**
		 * Drags the room height along +Z, showing the floor's boundary curves at the current
		 * height.
		 */
		public static class HeightHandle extends AExtrudeHandle<RoomGeom> {
			private final IGeomNode d_boundaryGeom;

			public HeightHandle(RoomGeom geom) {
				super(geom);
				// The floor is flattened and split into curves once, at construction, and getGeom
				// only moves them.
				List<ICurve> curves = thunderheadeng.geometry.objs.GeomUtil.explode(geom.room.flatten().getLocalGeom(), ICurve.class);
				d_boundaryGeom = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(curves));
			}

			public IGeomNode getGeom() {
				RoomGeom manipGeom = (RoomGeom)getManipGeom();
				return d_boundaryGeom.quickTransform(TransformUtil.translate(new Vector3d(0, 0, manipGeom.height)).getInfo());
			}

			@Override
			protected Vector3d getExtrudeDir(RoomGeom geom) {
				return GeomConstants.VEC3D_ZPOS;
			}

			@Override
			protected RoomGeom extrude(RoomGeom geom, Vector3d extrudeDir, double t) throws ManipException {
				// The drag distance adds to the height; height 3 dragged by -4 gives -1, which is
				// rejected with a ManipException.
				double newHeight = geom.height + t;
				if (newHeight < 0) throw new ManipException();
				return new RoomGeom(geom.xform, geom.room, geom.walls, geom.ceiling, newHeight, geom.type);
			}
		}
	}

	/**
	 * Combined wall node with the face and edge meshes it was built from; getVolumeModel uses the
	 * face mesh.
	 */
	private record WallGeom(IGeomNode geom, Mesh faces, Mesh edges) {}

	/**
	 * Represents a particular wall component.
	 */
	public static class Wall implements IWallComponent {
		private static final long serialVersionUID = 1L;

		/** The original mesh's face. */
		public final Face face;
		/** The original mesh's edge use. */
		public final EdgeUse edge;
		
		public Wall(Face face, EdgeUse edge) {
			this.face = face;
			this.edge = edge;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj == null) {
				return false;
			}
			if(!Wall.class.isInstance(obj)) {
				return false;
			}
			
			// compare the edge use orientation and the identity of face and edge
			Wall wall = (Wall)obj;
			// Face and edge are compared by identity and the edge use by orientation, so the same
			// edge met from its other side is a different wall.
			return wall.edge.orient == this.edge.orient && wall.face == this.face && wall.edge.edge == this.edge.edge;
		}
		
		@Override
		public int hashCode() {
			// Hashes the same three parts that equals compares, so equal walls hash alike.
			return 0x000af983 ^  Objects.hash(face, edge.orient, edge.edge);
		}

		@Override
		public Pair<Model,Face> toNmt(ISchematicRoom room, boolean modifiable) {
			// Both the NMT model and the polygon use the room's final height.
			return RoomUtil.getWallNmtGeom(edge, room.getFinalHeight());
		}

		@Override
		public IPolygon toPoly(ISchematicRoom wallRoom) {
			return RoomUtil.getWallPoly(edge, wallRoom.getFinalHeight());
		}

		@Override
		public Vector3d getNormal() {
			// The normal is the edge direction crossed with +Z; an edge along +X gives
			// (1,0,0)×(0,0,1) = (0,-1,0). A zero-length edge returns the zero vector.
			Vector3d edir = Util3D.vector(edge.v1().loc, edge.v2().loc);
			if (Util3D.safeNormalize(edir, 0) == 0) return edir;
			Vector3d normal = Util3D.cross(edir, Util3D.VEC3D_ZPOS);
			Util3D.safeNormalize(normal, 1e-12);
			return normal;
		}

		@Override
		public Plane3d getPlane() {
			Vector3d normal = getNormal();
			// a zero-length normal gives no valid plane.
			if (normal.lengthSquared() == 0.0) return new Plane3d(0.0, 0.0, 0.0, 0.0);
			// The plane passes through the edge's first vertex with the horizontal normal.
			return new Plane3d(normal, edge.v1().loc);
		}
	}
}
