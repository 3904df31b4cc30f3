/*
 * A source or sink is a point object placed in a room, carrying a location, a face normal, an
 * element, a multiplier schedule, tags, and enabled and visibility flags. Its properties live in
 * two PropertySets reached through the PROP_TYPES storage: a serialized one and a transient one,
 * into which readObject moves ROOM. It connects to at most one room, and updateTopo finds that
 * room again by probing vertically through its location. Its display colour comes from the
 * element's COLOR, and it observes that property so a colour change fires a change event on
 * ELEMENT. Its geometry is a point pin whose drag handle snaps to rooms.
 */
package evdator.feature.sourcesink;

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
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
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
import thunderheadeng.util.Events;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahs.AHSPoint;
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
 * Implements a single source or sink in the scene.
 */
public class SourceSink extends NamedMerlinObj implements Serializable, ISchematicObj,
        IDirectDependent<EvdatorData>, ICyclicSurrogate, IEventObserver {
    private static final long serialVersionUID = 1L;

    /**
     * The storage lambdas give access to the serialized set and the transient set, and the third
     * replaces both with new empty sets.
     */
    public static final PropertyDefs<SourceSink> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(SourceSink.class,
            new PropertyDefsFramework.Storage(
                    (elem) -> ((SourceSink) elem).d_properties,
                    (elem) -> ((SourceSink) elem).d_transientProps,
                    (elem) -> {
                        ((SourceSink) elem).d_properties = new PropertySet();
                        ((SourceSink) elem).d_transientProps = new PropertySet();
                    }
            ),
            NamedMerlinObj.PROP_TYPES);

    /** whether the source/sink is disabled or not */
    public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
            .attrFireEvents((p, fp) -> fp.changedEvt(p, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY))
            .attrFinish();

    /** whether the element is visible */
    static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("SourceSink.VISIBILITY",
            true)
            .attrMarkers(EvdatorData.VISIBILITY_MARKER)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrSurrogateEquals(null)
            .attrFinish();
    /**
     * Reads go through isVisible, which combines STORED_VISIBILITY and ENABLED, both listed as
     * inputs. Writes go to STORED_VISIBILITY, and undo restores STORED_VISIBILITY. Example: stored
     * true with ENABLED false reads false.
     */
    public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
            .attrGetter((Function<SourceSink, Boolean>) SourceSink::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
            .attrSetter((BiConsumer<SourceSink, Boolean>) SourceSink::setVisible, null)
            .attrUndoPropRestore(false, STORED_VISIBILITY)
            .attrFinish();

    /** tags */
    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    /** location of the source/sink in the model */
    public static final TypedProp<ISchematicRoom> ROOM = TypedProps.build("SourceSink.ROOM",
            ISchematicRoom.class)
            .attrStoreAsTopologyDirect(PROP_TYPES)
            .attrDependency((prop) -> Dependencies.newDependencyContainedBy(ISchematicRoom.class))
            .attrSurrogateEquals(null)
            .attrFinish();
    /**
     * Defaults to the origin until a placement or updateTopo sets it.
     */
    public static final TypedProp<Point3d> LOCATION = TypedProps.build("SourceSink.LOCATION",
            Point3d.class,
            new Point3d(0, 0, 0))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();
    /**
     * Defaults to +Z; disconnectFrom also resets the normal to +Z once the room is cleared.
     */
    public static final TypedProp<Vector3d> ROOM_NORMAL = TypedProps.build("SourceSink.ROOM_NORMAL",
            Vector3d.class,
            new Vector3d(0, 0, 1))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrSurrogateEquals(null)
            .attrFinish();

    /** multiplier (applied to the source or sink amount) */
    public static final DisplayProp<Schedule> MULTIPLIER = DisplayProps.build("SourceSink.MULTIPLIER",
            Schedule.class,
            Schedule.newConstant(new UnitDouble(1, Unit.ONE)),
            Intl.intl("Multiplier"),
            Intl.intl("Multiplier applied to the contaminant generation and removal rate."))
            .attrFormatValue((sch) -> sch.format(10))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.factory()
                    .schedule(10))
            .attrFinish();

    /** source/sink element */
    public static final DisplayProp<SourceSinkElement> ELEMENT = DisplayProps.build("SourceSink.ELEMENT",
            SourceSinkElement.class,
            null,
            Intl.intl("Element"),
            Intl.intl("Source/Sink element defining the contaminant species,\nas well as the generation and removal rate."))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrDependency((prop) -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, SourceSinkElement.class, Predicates.alwaysTrue()))
            .attrComparisonEditor(PropComparisons.factory()
                    .singleObj(PropComparisons.getFeatureSrc(SourceSinkElementData.GUID, Intl.intl("<none>"))))
            .attrFinish();

    /** floor resided on */
    public static final DisplayProp<Floor> LEVEL = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
            .attrGetter((Function<SourceSink, Floor>) SourceSink::getLevel,
                    Stream.of(ROOM, LOCATION))
            .attrFinish();

    private PropertySet d_properties = new PropertySet(); // must remain non-null at all times!
    /**
     * Transient, so it is not serialized; readObject must recreate it before any property access.
     */
    private transient PropertySet d_transientProps = new PropertySet();

    public SourceSink(String name) {
        super(name);
    }

    /**
     * Converts serialized data in two steps. A ROOM kept in the serialized set is copied to the
     * transient set, only when it is not the default, and then removed. A value stored under the
     * VISIBILITY key is moved to STORED_VISIBILITY.
     */
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        is.defaultReadObject();
        d_transientProps = new PropertySet();
        if (d_properties.isDefined(ROOM)) {
            d_transientProps.setIfNotDefault(ROOM, d_properties.get(ROOM));
            d_properties.remove(ROOM);
        }
        if (d_properties.isDefined(VISIBILITY)) {
            d_properties.set(STORED_VISIBILITY, d_properties.get(VISIBILITY));
            d_properties.remove(VISIBILITY);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
        super.addToDomain(domain, parent);

        // Registers for changes to SourceSinkElement objects limited to COLOR, so update can
        // redraw when the element's colour changes.
        domain.getEvents().addObserverInDomain(this, SourceSinkElement.class, false, false,
                SourceSinkElement.COLOR);
    }

    @Override
    protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
        // The observer is removed before the base class leaves the domain, so no element events
        // reach an object that is being removed.
        domain.getEvents().removeObserverInDomain(this);

        super.removeFromDomain(domain, parent);
    }

    /**
     * Uses the room's level when a room is set. Otherwise it asks the domain for the floor at the
     * location's z. It returns null when there is no room and no domain.
     */
    public Floor getLevel() {
        ISchematicRoom zone = get(ROOM);
        if (zone != null) {
            return zone.getLevel();
        }

        EvdatorData domain = getDomain();
        if (domain != null) {
            return domain.floors.findFloor(get(LOCATION).z);
        }

        return null;
    }

    /**
     * Gets the element definition for this source/sink.
     * @return the element definition
     */
    public SourceSinkElement getElement() {
        return get(ELEMENT);
    }

    /**
     * Gets whether the source/sink is enabled.
     * @return whether the source/sink is enabled
     */
    public boolean isEnabled() {
        return get(ENABLED);
    }

    public void setEnabled(boolean enabled) {
        setToPropertySet(ENABLED, enabled);
    }

    @Override
    public boolean isVisible() {
        // Hidden whenever disabled, whatever the stored flag says.
        return get(STORED_VISIBILITY) && get(ENABLED);
    }

    @Override
    public void setVisible(boolean visible) {
        set(STORED_VISIBILITY, visible);
    }

    @Override
    public Collection<? extends ISchematicObj> getConnections() {
        // At most one connection: the room, or an empty list when none is set.
        return (get(ROOM) != null) ? Collections.singleton(get(ROOM)) : Collections.emptyList();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
        // The type argument is ignored; the only spot is the room, and it is open exactly when
        // ROOM is null.
        return get(ROOM) == null;
    }

    @Override
    public void disconnectFrom(ISchematicObj conn) {
        if (conn == get(ROOM)) {
            // Clearing the room also resets the normal so no stale face normal remains. Both sets
            // and the change event run between pauseUpdates and resumeUpdates.
            pauseUpdates();
            set(ROOM, null);
            set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
            changedEvt();
            resumeUpdates();
        }
    }

    @Override
    public void connectTo(ISchematicObj conn) {
        // nothing to do
    }

    @Override
    public boolean updateTopo() {
        Point3d location = get(LOCATION);

        // find the room at the current location
        GeomUtil.FindResult room = GeomUtil.findRoom(getDomain(), new Point3d(location.x, location.y, location.z + 1e-06), new Point3d(location.x, location.y, location.z - 1e-06), 1, getRoomFilter());
        // When no room is found, ROOM, ROOM_NORMAL and LOCATION keep their values; the method
        // returns true in both cases.
        if (room != null) {
            pauseUpdates();
            set(ROOM, room.room);
            set(ROOM_NORMAL, room.faceNormal);
            set(LOCATION, room.p);
            resumeUpdates();
        }

        return true;
    }

    @Override
    public void update(Events events) {
        // Refires only when the COLOR of this object's own element changed, reported as an ELEMENT
        // change so the display picks up the new colour.
        if (events.isChanged(get(ELEMENT), SourceSinkElement.COLOR)) {
            changedEvt(ELEMENT);
        }
    }

    /**
     * Gets a filter for determining whether a room is applicable to source/sink.
     * @return the filter
     */
    public static BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> getRoomFilter() {
        // source/sink must be located in non-wall components of zones
        return (room, comp) -> (room.getType() == ISchematicRoom.Type.ZONE && !(comp instanceof ISchematicRoom.IWallComponent));
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getPointGeom());
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node and uses its local geometry.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        if (geom instanceof PointEntityGeom pointGeom) {
            set(SourceSink.LOCATION, pointGeom.location);
        }

        // The TOPOLOGY change fires even when the geometry was not a PointEntityGeom and the
        // location stayed the same.
        changedEvt(EvdatorData.TOPOLOGY);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();

        PropsBuilder pb = new PropsBuilder();
        // Faces take the element's colour, or red when no element is set; edges are always black
        // with width 2.
        if (get(ELEMENT) instanceof SourceSinkElement elem) {
            pb.add(new IPrimProps.Face(elem.get(SourceSinkElement.COLOR), null, 0), 12);
        } else {
            pb.add(new IPrimProps.Face(Color.RED, null, 0), 12);
        }
        pb.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0), 18);

        return new DisplayGeom(geom, pb);
    }

    /**
     * Gets the source/sink geometry (location).
     * @return the geometry
     */
    private SourceSinkGeom getPointGeom() {
        // Built fresh on each call from the current domain and LOCATION.
        return new SourceSinkGeom(getDomain(), get(LOCATION));
    }

    /**
     * Defines the geometry of a source/sink as a single pin location.
     */
    private static class SourceSinkGeom extends PointEntityGeom {
        private static final long serialVersionUID = 1L;
        /**
         * Kept so the drag handle can build its snap constraint against this model's rooms.
         */
        private final EvdatorData vd;

        public SourceSinkGeom(EvdatorData vd, Point3d loc) {
            super(loc, 0.6);
            this.vd = vd;
        }

        @Override
        public PointEntityGeom newPoint(Point3d loc) {
            // Copies keep the same data reference, so moved points still snap against the same
            // model.
            return new SourceSinkGeom(vd, loc);
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            handles.accept(new Handle());
        }

        /**
         * Defines the interactive handle which moves the source/sink pin.
         */
        public class Handle extends PointEntityGeom.Handle {

            /**
             * constructs an interactive handle
             */
            public Handle() {
                // Bound to the enclosing geometry instance, which is the point being moved.
                super(SourceSinkGeom.this);
            }

            @Override
            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                // Drag picking uses two-pass filtered snapping with a default intersection filter.
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
            }

            @Override
            public ISnapConstraint getConstraint(Point3d handleLoc) {
                // A new constraint is built on each call, snapping to rooms of this model accepted
                // by AHSPoint's room filter.
                return new RoomSnapConstraint(vd, null, AHSPoint.getRoomFilter());
            }
        }
    }

    @Override
    public PropertyDefs<SourceSink> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    public SourceSink clone() {
        return (SourceSink) super.clone();
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Streams written before VER_215 hold the room as a single serialized object that is read
        // straight into ROOM; newer streams use the base class's topology reading.
        if (EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215)) {
            set(ROOM, (ISchematicRoom) ois.readObject());
        } else {
            super.readTopology(ois);
        }
    }

    @Override
    protected Optional<AMerlinObj.NameInfo> getNameInfo() {
        // Name information is looked up through SourceSinkRoot's name generator.
        return findNameInfo(getName(), SourceSinkRoot.class, SourceSinkRoot::getNameGenerator);
    }
}
