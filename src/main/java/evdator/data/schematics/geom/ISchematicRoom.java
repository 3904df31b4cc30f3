/*
 * Describes a room in the schematic as property descriptors wired to its getters and setters, plus
 * default geometry work on the room's base model. Height flows from STORED_HEIGHT through
 * getFinalHeight into HEIGHT, which feeds VOLUME along with AREA; EFFECTIVE_VOLUME picks the
 * manual volume when its flag is set. Base models can be extruded into a top copy or a closed
 * volume model. Other helpers project points downward onto the room, test containment and search
 * connections for a path to ambient. Nested types cover room kinds, singleton floor and ceiling
 * components, subdivided base models, and wall patches that can be split against walls of nearby
 * rooms.
 */
package evdator.data.schematics.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;

public interface ISchematicRoom extends ISchematicComp, ISurrogate {
    /**
     * Element property that tags a geometry primitive with the room component it belongs to;
     * subdivide reads it back from primitives found in neighbouring rooms.
     */
    public static final Elements.ElemProp<IComponent> COMPONENT_ELEMENT = new Elements.ElemProp<>(1404609423, "COMPONENT", IComponent.class,
            new ElementUniform(null));
    /**
     * Shared singleton components, also reachable through their own INSTANCE fields.
     */
    public static final DefaultFloorComponent DEFAULT_FLOOR_COMPONENT = DefaultFloorComponent.INSTANCE;
    public static final DefaultCeilingComponent DEFAULT_CEILING_COMPONENT = DefaultCeilingComponent.INSTANCE;

    /**
     * Registry root; every descriptor below registers itself here through its attrStoreAs... call.
     */
    public static final PropertyDefs<ISchematicRoom> PROP_TYPES = PropertyDefs.defsRoot(ISchematicRoom.class, PropertyDefs.legacy(null));
    /**
     * Plain stored room kind, defaulting to ZONE; the comparison editor offers every Type value as
     * an option.
     */
    public static final DisplayProp<Type> TYPE = (DisplayProp<Type>)DisplayProps
            .build("ISchematicRoom.TYPE", Type.class, Type.ZONE, Intl.intl("Room Type"), "").attrStoreAsPlainOldData(PROP_TYPES)
            .attrSetter(ISchematicRoom::setType, null).attrGetter(ISchematicRoom::getType, Stream.empty()).attrComparisonEditor(PropComparisons.factory().options(Type.values()))
            .attrFinish();
    /**
     * Live mutable model; the clone-and-restore hook copies the model with clone(), and surrogate
     * equality compares the two models directly.
     */
    public static final TypedProp<Model> GEOMETRY = TypedProps
            .build("SchematicRoom.GEOMETRY", Model.class).attrStoreAsMutable(PROP_TYPES).attrGetter(ISchematicRoom::getModel, Stream.empty())
            .attrSetter(ISchematicRoom::setModel, ISchematicRoom::setModel).attrCloneAndRestoreValue((room, model) -> model.clone())
            .attrSurrogateEquals((r1, geom1, r2, geom2, pendingSet) -> {
                // Two geometries count as equal here only when the models themselves are equal.
                return geom1.equals(geom2);
            }).attrFinish();
    /**
     * Read-only area recomputed from GEOMETRY; surrogate comparisons accept differences within
     * 0.001.
     */
    public static final DisplayProp<UnitDouble> AREA = (DisplayProp<UnitDouble>)DisplayProps
            .build("ISchematicRoom.AREA", new UnitDouble(0, SI.METER.pow(2)), Intl.intl("Area"), "", 2).attrStoreAsReadOnly(PROP_TYPES)
            .attrGetter(ISchematicRoom::getArea, GEOMETRY).attrSurrogateEquals((r1, area1, r2, area2, pendingSet) -> area1.epsilonEquals(area2, .001))
            .attrComparisonEditor(PropComparisons.factory().unitdouble(2))
            .attrFinish();
    /**
     * Raw height as set by the user, kept regardless of room type.
     */
    public static final TypedProp<UnitDouble> STORED_HEIGHT = TypedProps
            .build("ISchematicRoom.STORED_HEIGHT", new UnitDouble(0, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(ISchematicRoom::getStoredHeight, Stream.empty()).attrSetter(ISchematicRoom::setStoredHeight, null).attrFinish();
    /**
     * Wrapper over STORED_HEIGHT: reads go through getFinalHeight, so they depend on TYPE as well;
     * writes and undo restores act on STORED_HEIGHT only.
     */
    public static final DisplayProp<UnitDouble> HEIGHT = (DisplayProp<UnitDouble>)DisplayProps
            .build("ISchematicRoom.HEIGHT", new UnitDouble(0, SI.METER), Intl.intl("Height"), Intl.intl("The zone's height."), 0)
            .attrStoreAsWrapper(PROP_TYPES).attrGetter(ISchematicRoom::getFinalHeight, Stream.of(TYPE, STORED_HEIGHT))
            .attrSetter((room, value) -> room.setStoredHeight(value), null).attrUndoPropRestore(false, STORED_HEIGHT).attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();
    /**
     * Type setter that also seeds a height when a room becomes a ZONE with no stored height yet,
     * so the new zone does not start with zero volume.
     */
    public static final DisplayProp<Type> TYPE_WITH_HEIGHT = (DisplayProp<Type>)DisplayProps
            .build("ISchematicRoom.TYPE_WITH_HEIGHT", Type.class, TYPE.defVal, TYPE.name, TYPE.desc).attrStoreAsWrapper(PROP_TYPES)
            .attrGetter(room -> room.get(TYPE), TYPE).attrSetter((room, val) -> {
                // Pausing events lets TYPE and STORED_HEIGHT change together before listeners
                // react.
                try (IDomainObject.EventPause ep = room.openPause()) {
                    room.set(TYPE, val);
                    final UnitDouble zero = new UnitDouble(0, SI.METER);
                    // Only an effectively zero stored height, within 1e-6 m, is replaced; any
                    // height the user already set is kept.
                    if (val == Type.ZONE && room.get(STORED_HEIGHT).epsilonEquals(zero, 1e-6)) {
                        // Fallback used when the room has no level.
                        UnitDouble defHeight = new UnitDouble(3, SI.METER);
                        Floor floor = room.getLevel();
                        if (floor != null) {
                            // The level's own default height replaces the 3 m fallback.
                            defHeight = floor.get(Floor.DEFAULT_HEIGHT);
                            // Check if the floor above us is close enough to reduce the height:
                            EvdatorData domain = room.getDomain();
                            if (domain != null) {
                                Floor floorUp = domain.floors.getNextFloorUp(floor);
                                if (floorUp != null) {
                                    UnitDouble floorUpZ = floorUp.get(Floor.WORKING_Z);
                                    // The room's bottom is taken from its bounding box, in
                                    // geometry length units.
                                    UnitDouble bottomZ = new UnitDouble(room.getBounds().getMinZ(), Geometry.LENGTH_UNIT);
                                    UnitDouble topZ = bottomZ.add(defHeight);
                                    // Example: bottom at 0 m, default 3 m, next floor at 2.5 m;
                                    // the top reaches 3 m, which is above 2.5 m, so the height
                                    // shrinks to 2.5 m.
                                    if (topZ.compareTo(floorUpZ, 1e-6) > 0) {
                                        UnitDouble upperDist = floorUpZ.sub(bottomZ);
                                        if (!upperDist.epsilonEquals(zero, 0.01)) { // must be at least 1 cm
                                            defHeight = upperDist;
                                        }
                                    }
                                }
                            }
                        }
                        // Reached on every path in this branch, storing either the default or the
                        // clipped height.
                        room.set(STORED_HEIGHT, defHeight);
                    }
                }
            }, null).attrUndoPropRestore(false, TYPE, STORED_HEIGHT).attrFinish();
    /**
     * Read-only computed volume, refreshed when HEIGHT or AREA changes.
     */
    public static final DisplayProp<UnitDouble> VOLUME = (DisplayProp<UnitDouble>)DisplayProps
            .build("ISchematicRoom.VOLUME", new UnitDouble(0, SI.METER.pow(3)), Intl.intl("Volume"), "", 16).attrStoreAsReadOnly(PROP_TYPES)
            .attrGetter(ISchematicRoom::getVolume, Stream.of(HEIGHT, AREA)).attrFinish();
    /**
     * User-entered volume, used only while USE_MANUAL_VOLUME is true.
     */
    public static final DisplayProp<UnitDouble> MANUAL_VOLUME = (DisplayProp<UnitDouble>)DisplayProps
            .build("ISchematicRoom.MANUAL_VOLUME", new UnitDouble(0, SI.METER.pow(3)), Intl.intl("Volume"), "", 16).attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(ISchematicRoom::getManualVolume, Stream.empty()).attrSetter(ISchematicRoom::setManualVolume, null).attrFinish();
    public static final DisplayProp<Boolean> USE_MANUAL_VOLUME = (DisplayProp<Boolean>)DisplayProps.build("ISchematicRoom.USE_MANUAL_VOLUME", false, "",
            Intl.intl("When checked, volume is input manually instead of calculated automatically by Zone dimensions.")).attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(ISchematicRoom::getUseManualVolume, Stream.empty()).attrSetter(ISchematicRoom::setUseManualVolume, null).attrFinish();
    /**
     * Depends on all four inputs because getEffectiveVolume switches between the computed and
     * manual values.
     */
    public static final DisplayProp<UnitDouble> EFFECTIVE_VOLUME = (DisplayProp<UnitDouble>)DisplayProps
            .build("ISchematicRoom.EFFECTIVE_VOLUME", new UnitDouble(0, SI.METER.pow(3)), Intl.intl("Volume"), "", 16).attrStoreAsReadOnly(PROP_TYPES)
            .attrGetter(ISchematicRoom::getEffectiveVolume, Stream.of(HEIGHT, AREA, MANUAL_VOLUME, USE_MANUAL_VOLUME))
            .attrComparisonEditor(PropComparisons.factory().unitdouble(16)).attrFinish();
    /**
     * Reuses the domain-wide LEVEL descriptor, read-only and resolved through getLevel.
     */
    public static final DisplayProp<Floor> LEVEL = (DisplayProp<Floor>)PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL).attrGetter(ISchematicRoom::getLevel, Stream.empty())
            .attrFinish();

    /**
     * Sums the areas of all base-model faces; an empty model gives 0. Example: faces of 6 and 4
     * square units give 10.
     */
    default UnitDouble getArea() {
        double area = 0;
        for (Face face : getModel().getFaces()) {
            area += face.getArea();
        }
        return new UnitDouble(area, Geometry.AREA_UNIT);
    }

    /**
     * Area times final height; a CEILING has final height 0, so its volume is 0. Example: 12 m² at
     * 2.5 m gives 30 m³.
     */
    default UnitDouble getCalculatedVolume() {
        UnitDouble height = getFinalHeight();
        UnitDouble area = getArea();
        return area.multiply(height);
    }

    /**
     * VOLUME reads through this method, which by default returns the calculated volume.
     */
    default UnitDouble getVolume() {
        return getCalculatedVolume();
    }

    /**
     * The manual value wins whenever the flag is set, even if it is zero.
     */
    default UnitDouble getEffectiveVolume() {
        if (getUseManualVolume()) {
            return getManualVolume();
        }
        return getVolume();
    }

    UnitDouble getStoredHeight();

    void setStoredHeight(UnitDouble newHeight);

    /**
     * Types without walls report zero height whatever is stored; otherwise the value comes from
     * STORED_HEIGHT through the property system.
     */
    default UnitDouble getFinalHeight() {
        if (!getType().hasWalls) {
            return GeomUtil.GEOM_LEN_ZERO;
        }
        return get(STORED_HEIGHT);
    }

    void setManualVolume(UnitDouble volume);

    UnitDouble getManualVolume();

    void setUseManualVolume(boolean isManual);

    public boolean getUseManualVolume();

    UnitDouble getBaseOffsetAboveLevel();

    void setType(Type type);

    Type getType();

    default boolean isCeiling() {
        return getType().equals(Type.CEILING);
    }

    Model getModel();

    void setModel(Model newModel);

    SubdividedBaseModel getSubdividedBase();

    public Optional<Model> getModelTop();

    public Optional<Model> getVolumeModel();

    /**
     * Clones first so the base model is untouched, then shifts the copy up the z axis by the
     * height.
     */
    static public Model calcModelTop(Model baseModel, double height) {
        ITransform topXform = TransformUtil.translate(new Vector3d(0, 0, height));
        Model topModel = baseModel.clone();
        topModel.transform(topXform, topXform.toMatrix(false));
        return topModel;
    }

    /**
     * Builds a closed volume by joining the base, a raised copy and the side quads; returns null
     * if no top faces can be added or no side face is accepted.
     */
    static public Model calcVolumeModel(Model baseModel, Supplier<Mesh> getSideMesh, double height) {
        /* The model may have dangling edges (edges with only one face). Start by removing the dangling edges,
         * then merge in a copy of the model translated up by the height */
        Model model = baseModel.clone();
        // Internal edges with exactly one face are collected before any removal, so the stream is
        // not walking the model while it changes.
        List<Edge> edgesToRemove = model.getFaces().stream().flatMap(f -> f.getInternalEdges().stream()).filter(e -> e.faces.size() == 1).toList();
        edgesToRemove.forEach(e -> model.removeEdgeFromFace(e));
        int id0 = 0;
        Optional<int[]> ids0 = Optional.of(new int[] { id0 });
        // Gives everything id 0, the same id later passed to addPolygonFace for the side faces.
        model.setUniformIds(ids0, ids0, ids0);
        // If merging the raised copy adds no faces, there is no top and the volume cannot be
        // closed.
        int nFacesBefore = model.getFaces().size();
        Model topModel = calcModelTop(model, height);
        model.merge(topModel);
        if (nFacesBefore == model.getFaces().size()) {
            // we could not make a top model
            return null;
        }
        // The side mesh is only requested once the top has been merged.
        Mesh side = getSideMesh.get();
        assert side.primtype == 3;
        // extend side quad faces
        // note that we don't explicitly ensure that the faces are adjacent
        Point3d vquad[] = new Point3d[4];
        boolean sideFacesAdded = false;
        // q advances inside the inner loop, four indices per quad, so the index array is read as
        // consecutive quads.
        for (int q = 0; q < side.indices.length;) {
            for (int i = 0; i < 4; ++i) {
                vquad[i] = side.vertices[side.indices[q++]];
            }
            // A null plane marks a degenerate quad, which is skipped rather than failing the whole
            // model.
            Plane3d plane = Util3D.simplePolygonPlane(List.of(vquad), true);
            if (plane == null) {
                // if no general plane can be constructed (e.g. degenerate), then it can't form a real face
                continue;
            }
            // Records whether at least one side face was accepted; a volume with no sides is
            // rejected below.
            sideFacesAdded |= model.addPolygonFace(id0, plane, vquad);
        }
        if (!sideFacesAdded) {
            return null;
        }
        return model;
    }

    /**
     * Pairs a model with whether it is the extruded volume; clone copies the model so the copy can
     * be edited separately.
     */
    public static record FullModel(Model model, boolean isVolume) implements Cloneable {
        @Override
        public FullModel clone() {
            return new FullModel(model.clone(), isVolume);
        }
    }

    /**
     * Prefers the volume model and falls back to the flat base model flagged as not a volume.
     */
    default FullModel getFullModel() {
        return getVolumeModel().map(vmod -> new FullModel(vmod, true)).orElseGet(() -> new FullModel(getModel(), false));
    }

    DisplayGeom getPickGeom(IDisplayProps dispProps, boolean forceLoad, Runnable ticker);

    /**
     * Picking does not force geometry loading by default.
     */
    @Override
    default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable ticker) {
        return getPickGeom(dispProps, false, ticker);
    }

    /**
     * Nearest Floor ancestor in the domain hierarchy; null when the room is not in a domain.
     */
    default Floor getLevel() {
        EvdatorData domain = getDomain();
        if (domain == null) {
            return null;
        }
        return domain.hierarchy.getAncestor(this, false, Floor.class, Predicates.alwaysTrue());
    }

    /**
     * Boundary edges are those that still have a face and belong to group 1.
     */
    default Predicate<Edge> getBoundaryEdgeFilter() {
        return e -> !e.faces.isEmpty() && e.partOfGroup(1);
    }

    boolean isModelCached();

    /**
     * By default geometry is not loaded synchronously.
     */
    @Override
    default IGeomNode getGeom() {
        return getGeom(false);
    }

    IGeomNode getGeom(boolean loadSynchronously);

    /**
     * Finds the first intersection of a downward z-projection from {@code loc} on this room.
     * @param loc
     * @return point of intersection, if any
     */
    default Point3d getZProjectedLoc(Point3d loc) {
        GeomUtil.FindResult result = findZProjectedLoc(loc);
        return result != null ? result.p : null;
    }

    /**
     * Starts 0.001 above the point so a point lying exactly on the floor still hits it; casts
     * straight down with unlimited range, ignores wall components, and returns the first result
     * the collection yields, or null if there is none.
     */
    default GeomUtil.FindResult findZProjectedLoc(Point3d loc) {
        ISchematicRoom room = this;
        Point3d tolLoc = Util3D.add(loc, new Point3d(0, 0, 0.001));
        Collection<GeomUtil.FindResult> isects;
        {
            isects = GeomUtil.findRoomIsects(Collections.singleton(room), () -> {}, tolLoc, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, false, (r, c) -> !(c instanceof IWallComponent));
        }
        if (isects.isEmpty()) {
            return null;
        }
        return isects.iterator().next();
    }

    /**
     * Depth-first search over enabled connections, returning true as soon as a flow path touches
     * the ambient zone.
     */
    public default boolean connectedToAmbient() {
        if (this == FlowPath.AMBIENT_ZONE) {
            return true;
        }
        // An identity set records each visited object once, so cycles in the connection graph end
        // the search.
        Set<ISchematicObj> closed = new IdentityHashSet<>();
        Deque<ISchematicObj> open = new ArrayDeque<>();
        open.push(this);
        closed.add(this);
        while (!open.isEmpty()) {
            ISchematicObj comp = open.pop();
            for (ISchematicComp adj : comp.getConnections(ISchematicComp.class)) {
                if (!adj.isEnabled()) {
                    continue;
                }
                if (adj instanceof FlowPath) {
                    FlowPath fp = (FlowPath)adj;
                    // Flow paths using a performance-curve model are neither checked for ambient
                    // nor followed.
                    if (fp.getFlowElement().get(FlowElement.POWERLAW_MODEL).equals(PowerlawModel.PERFORMANCE_CURVE)) {
                        continue;
                    }
                    Pair<ISchematicRoom, ISchematicRoom> zones = fp.getZones();
                    if (zones.v1.equals(FlowPath.AMBIENT_ZONE) || zones.v2.equals(FlowPath.AMBIENT_ZONE)) {
                        return true;
                    }
                }

                // add returns false for objects already seen, so each one is pushed at most once.
                if (closed.add(adj)) {
                    open.push(adj);
                }
            }
        }
        return false;
    }

    /**
     * @param p point
     * @return whether this room contains the point (within reason)
     */
    default boolean contains(Point3d p) {
        // A point is inside if a floor lies below it and the point is no higher than that floor
        // plus the height. Example: floor at z 0, height 3: z 2 passes, z 3.5 fails; a point with
        // no floor below fails.
        double height = get(HEIGHT).get(Geometry.LENGTH_UNIT);
        Point3d projected = getZProjectedLoc(p);
        return projected != null && theUtil.le(p.z, projected.z + height, 1e-6);
    }

    /**
     * Room kinds; hasWalls decides whether a stored height counts, as read by getFinalHeight.
     */
    static public enum Type implements ILabeled {
        ZONE(Intl.intl("Zone"), Intl.intl("Represents a volume. Flow Paths can be placed on zone floors and walls\nto connect to adjacent zones or to ambient."), //
                true, true), CEILING(Intl.intl("Ceiling"), Intl.intl("Represents the ceiling of the building. Flow paths can be placed on a\nceiling to connect the zone below to ambient."), //
                        false, false);
        public final String name;
        public final String desc;
        public final boolean hasWalls;
        public final boolean isWritable;

        private Type(String Name, String desc, boolean hasWalls, boolean isWritable) {
            this.name = Name;
            this.desc = desc;
            this.hasWalls = hasWalls;
            this.isWritable = isWritable;
        }

        /**
         * Matches rooms by identity of their type constant.
         */
        public Predicate<? super ISchematicRoom> roomFilter() {
            return r -> r.getType() == this;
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
     * Stateless singleton; readResolve swaps any deserialized copy for INSTANCE, so identity
     * comparisons still hold after loading.
     */
    static public final class DefaultFloorComponent implements IFloorComponent {
        private static final long serialVersionUID = 1;
        public static final DefaultFloorComponent INSTANCE = new DefaultFloorComponent();

        private DefaultFloorComponent() {
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Same singleton pattern as the floor component, for ceilings.
     */
    static public final class DefaultCeilingComponent implements ICeilingComponent {
        private static final long serialVersionUID = 1;
        public static final DefaultCeilingComponent INSTANCE = new DefaultCeilingComponent();

        private DefaultCeilingComponent() {
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * A base model paired with a map from id to the room beneath it; clone copies the model and
     * the map, keeping insertion order.
     */
    public static record SubdividedBaseModel(Model model, Map<Integer, ISchematicRoom> subjacentRooms) implements Cloneable {
        @Override
        public Object clone() {
            return new SubdividedBaseModel(model.clone(), new LinkedHashMap<>(subjacentRooms));
        }

        /**
         * Linear scan matching rooms by identity; returns the first matching key, or empty if the
         * room is absent.
         */
        public OptionalInt idOf(ISchematicRoom room) {
            return subjacentRooms.entrySet().stream().filter(e -> e.getValue() == room).findFirst().map(e -> OptionalInt.of(e.getKey())).orElse(OptionalInt.empty());
        }
    }

    static public interface IComponent extends Serializable {
    }

    static public interface IFloorComponent extends IComponent {
    }

    static public interface ICeilingComponent extends IComponent {
    }

    static public interface IPatch extends IComponent {
        public Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable);
    }

    /**
     * Patch backed directly by a face inside a shared model.
     */
    static public class NmtPatch implements IPatch {
        private static final long serialVersionUID = 1;
        public final Model model;
        public final Face face;

        public NmtPatch(Model model, Face face) {
            this.model = model;
            this.face = face;
        }

        @Override
        public Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable) {
            // The modifiable copy keeps only this face, its edges and adjacent vertices, so its
            // single face is the patch, and edits leave the shared model alone.
            if (modifiable) {
                Model clone = model.clone(v -> v.isAdjacent(face), e -> e.faces.contains(face), f -> f == face);
                return new Pair<>(clone, clone.getFaces().iterator().next());
            }
            // Non-modifiable callers get the shared model and face themselves.
            return new Pair<>(model, face);
        }
    }

    static public interface IWallComponent extends IPatch {
        /**
         * Splits this wall against overlapping walls of nearby rooms; with no neighbours, no
         * overlaps or no model it returns itself unchanged.
         */
        public default Collection<? extends IPatch> subdivide(ISchematicRoom srcRoom, Point3d searchHint, Collection<? extends ISchematicRoom> nearRooms) {
            if (nearRooms.isEmpty()) {
                return Collections.singleton(this);
            }
            AABox search = getBounds(srcRoom);
            List<Pair<ISchematicRoom, IWallComponent>> otherWalls = new ArrayList<>();
            for (ISchematicRoom room : nearRooms) {
                // Collects walls of each near room whose primitives meet this wall's bounds and
                // whose own bounds test positive against them, within 1e-9.
                room.getGeom().find((ITest)search, (fprim, ctmt) -> {
                    Optional<IComponent> comp = fprim.elements.getElement(COMPONENT_ELEMENT);
                    comp.filter(c -> c instanceof IWallComponent).map(c -> (IWallComponent)c).filter(wall -> wall.getBounds(room).test(search, 1e-9).positive) //
                            .ifPresent(c -> otherWalls.add(new Pair<>(room, c)));
                });
            }
            if (otherWalls.isEmpty()) {
                return Collections.singleton(this);
            }
            // A modifiable copy, so adding neighbour faces does not alter this wall's stored
            // model.
            Pair<Model, Face> thisModel = toNmt(srcRoom, true);
            if (thisModel == null) {
                return Collections.singleton(this);
            }
            // This wall's face goes in group 0 and neighbour faces in group 1, so getFaces(0)
            // afterwards yields only pieces of this wall.
            thisModel.v2.groups = new int[] { 0 };
            int otherGroups[] = { 1 };
            for (Pair<ISchematicRoom, IWallComponent> otherWall : otherWalls) {
                Pair<Model, Face> otherFace = otherWall.v2.toNmt(otherWall.v1, false);
                if (otherFace == null) {
                    continue;
                }
                thisModel.v1.addFace(otherFace.v2, otherGroups);
            }
            // With a hint, only the piece found at the hint is returned, or nothing if no face is
            // found there.
            if (searchHint != null) {
                Face face = thisModel.v1.findFace(searchHint);
                if (face != null) {
                    return Collections.singleton(new NmtPatch(thisModel.v1, face));
                } else {
                    return Collections.emptyList();
                }
            }
            // Without a hint, every group-0 piece becomes its own patch, all sharing the one
            // copied model.
            return thisModel.v1.getFaces(0).stream().map(f -> new NmtPatch(thisModel.v1, f)).collect(Collectors.toList());
        }

        public IPolygon toPoly(ISchematicRoom room);
        
        /**
         * Bounds come from the wall polygon, written into a fresh box.
         */
        public default AABox getBounds(ISchematicRoom room) {
            return toPoly(room).getBoundingBox(new AABox());
        }

        public Vector3d getNormal();

        public Plane3d getPlane();
    }
}
