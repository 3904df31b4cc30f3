/*
 * Groups schematic objects that share one level and keeps per-level drawing settings: the working
 * Z, a default zone height, optional min/max Z filter bounds and the working group that drawing
 * tools add to. The static property definitions expose these values through the getters and
 * setters below, and each setter fires changedEvt only when the value actually changes.
 * Serialization writes the default fields and then the topology of every deep ISchematicObj
 * member, in getDeepMembers order; reading mirrors this only for an EvdatorOIS. repairBrokenFloors
 * moves floors found nested inside this one up to a FloorComposite.
 */
package evdator.data.schematics;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.io.EvdatorOIS;
import evdator.util.Dependencies;

/**
 * A level, used for group items on the same Z plane. There are several
 * 2D geometries available within a level. Drawings are automatically
 * drawn on a working {@link GeomComposite}.
 */
public class Floor extends GeomComposite<IMerlinObj>
        implements IMerlinObj, IDirectDependent<EvdatorData>
{
    static final long serialVersionUID = 1L;
    
	/**
	 * Sentinels for "current floor" and "next floor" bounds. setZFilter compares them with ==, so
	 * callers must pass these exact instances; a fresh NaN UnitDouble would be stored as an
	 * explicit bound.
	 */
	public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);
	public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);

    // PROPERTIES
    public static final PropertyDefs<Floor> PROP_TYPES =
        PropertyDefs.defsInheritStorageAndProps(Floor.class, null, GeomComposite.PROP_TYPES,
            Filters.reject(NamedMerlinObj.NAME, GeomComposite.STORED_VISIBILITY));

    /**
     * Getter and setter go through getWorkingZ and setWorkingZ, so an edit made through this
     * property fires the same WORKING_Z change event as a direct call.
     */
    public static final DisplayProp<UnitDouble> WORKING_Z =
        DisplayProps.build(
            "Floor.WORKING_Z", null,
            Intl.intl("Working Z"),
            Intl.intl("The default elevation for drawing tools when the Level is active."), 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getWorkingZ(), Stream.empty())
            .attrSetter((BiConsumer<Floor, UnitDouble>) Floor::setWorkingZ, null)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();

    /**
     * Derived name. Because STORED_NAME and WORKING_Z are listed as inputs, the displayed name
     * refreshes when either one changes.
     */
    public static final DisplayProp<String> NAME =
        buildCustomNameProp(PROP_TYPES)
            .attrGetter(obj -> {
                String name = obj.getStoredName();
                // With no stored name, the label is built from the working Z converted to the
                // domain's length unit, so a level at 3 m shows "Level " followed by Global.format
                // of 3 when the unit system uses meters.
                if (name == null)
                {
                    // A floor not yet attached to a domain has no unit system, so meters are used
                    // instead.
                    EvdatorData md = obj.getDomain();
                    Unit lu = md != null ? md.getUnitSystem().getLength() : SI.METER;
                    name = String.format(Intl.intl("Level %s"),
                        Global.format(obj.getWorkingZ().convert(lu)));
                }
                return name;
            },
            Stream.of(STORED_NAME, Floor.WORKING_Z))
            .attrFinish();

    public static final DisplayProp<Boolean> VISIBILITY = defineVisibilityLocally(PROP_TYPES, false);

    /**
     * The default height when placing zones.
     */
    public static final DisplayProp<UnitDouble> DEFAULT_HEIGHT =
        DisplayProps.build(
            "Floor.HEIGHT", (UnitDouble) FloorOptions.MIN_AUTO_FLOOR_DIST.defVal, Intl.intl("Default Zone Height"),
            Intl.intl("The default height for Zone drawing tools when the Level is active."), 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getDefaultHeight(), Stream.empty())
            .attrSetter((BiConsumer<Floor, UnitDouble>) Floor::setDefaultHeight, null)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();

    /**
     * The setter rereads the current max and passes it back. An unset max comes back as
     * NEXT_FLOOR, which setZFilter maps back to null, so the max bound stays unset.
     */
    public static final DisplayProp<UnitDouble> ZMIN_FILTER =
        DisplayProps.build(
            "Floor.ZMIN_FILTER", null, Intl.intl("Z Min Filter"), "", 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getZFilter()[0], Stream.empty())
            .attrSetter((BiConsumer<Floor, UnitDouble>) (floor, value) -> floor.setZFilter(value, floor.getZFilter()[1]), null)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();

    public static final DisplayProp<UnitDouble> ZMAX_FILTER =
        DisplayProps.build(
            "Floor.ZMAX_FILTER", null, Intl.intl("Z Max Filter"), "", 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getZFilter()[1], Stream.empty())
            .attrSetter((BiConsumer<Floor, UnitDouble>) (floor, value) -> floor.setZFilter(floor.getZFilter()[0], value), null)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();

    /** The working group for this floor. */
    public static final TypedProp<GeomComposite<IMerlinObj>> WORKING_GROUP =
        TypedProps.buildGeneric("Floor.WORKING_GROUP", GeomComposite.class, null)
            .attrStoreAsPlainOldData(PROP_TYPES)
            // Use a weak link.
            .attrDependency(prop -> Dependencies.newDependencyGeneric(prop, DLink.WEAK,
                    GeomComposite.class, null,
                (md, src, group) -> Stream.of(group),
                null,
                (md, src, val, old, repl) -> repl))
            .attrSetter((BiConsumer<Floor, GeomComposite>) Floor::setWorkingGeomGroup, null)
            .attrGetter(floor -> floor.getWorkingGeomGroup(), Stream.empty())
            .attrCloneValue((src, val) -> null)
            .attrRestoreValue((dest, val) -> val)
            .attrSurrogateEquals(null)
            .attrFinish();

    // MEMBERS
    private UnitDouble d_defWorkingZ;
    private UnitDouble d_height;
    /**
     * Null means no explicit bound; getZFilter reports CURR_FLOOR or NEXT_FLOOR in its place.
     */
    private UnitDouble d_zminFilter, d_zmaxFilter;

    /**
     * Never null after construction; when no separate group is chosen, this floor is the working
     * group.
     */
    private GeomComposite<IMerlinObj> d_workingNavGroup;

    // METHODS
    public Floor(UnitDouble defWorkingZ, UnitDouble defHeight) {
        this(null, defWorkingZ, defHeight); }
    public Floor(String name, UnitDouble defWorkingZ, UnitDouble defHeight)
    {
        super(name);
        d_defWorkingZ = defWorkingZ;
        d_height = defHeight;
        // Starting with this floor keeps getWorkingGeomGroup non-null and satisfies the assertion
        // in setWorkingGeomGroup.
        d_workingNavGroup = this;
    }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Default fields must be read first because the topology records follow them in the
        // stream.
        in.defaultReadObject();
        // Topology is read only from a EvdatorOIS but is always written. Reading must visit
        // getDeepMembers in the same order as writing, and only after the default fields.
        if (in instanceof EvdatorOIS)
        {
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
            { obj.readTopology(in); }
        }
    }

    private void writeObject(java.io.ObjectOutputStream out)
        throws IOException
    {
        // Topology is written for every stream type, even though readObject reads it back only
        // from an EvdatorOIS.
        out.defaultWriteObject();
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
        { obj.writeTopology(out); }
    }

    /** Returns the same value as {@link #getStoredName} */
    public String getBaseName() { return getStoredName(); }

    /**
     * Changes the default group for drawing.
     *
     * @param group the new working group, or {@code null} to use this floor.
     */
    public void setWorkingGeomGroup(GeomComposite<IMerlinObj> group)
    {
        // Null is mapped to this floor, so clearing the working group restores the default.
        if (group == null) { group = this; }
        // Identity check, so selecting the current group again fires no events.
        if (d_workingNavGroup == group) { return; }
        pauseUpdates(); // Delay full updates until done
        // Notify the previous working group
        if (d_workingNavGroup == null)
        {
            assert (false) : "Working group must not be null";
        }
        else if (d_workingNavGroup != this)
        {
            // The previous group is notified before the field changes so it can refresh while it
            // is still the old group. The floor itself is not notified here because it is notified
            // below in any case.
            d_workingNavGroup.changedEvt(WORKING_GROUP);
        }
        // Set the working group
        d_workingNavGroup = group;

        // The floor and then the new group are notified. When the new group is the floor itself,
        // only one event is fired.
        changedEvt(WORKING_GROUP);
        if (d_workingNavGroup != this)
        {
            d_workingNavGroup.changedEvt(WORKING_GROUP);
        }

        resumeUpdates(); // Resume updates and cause update
    }

    /** Returns the working geometry group for this floor. */
    public GeomComposite<IMerlinObj> getWorkingGeomGroup() { return d_workingNavGroup; }

    public UnitDouble getWorkingZ() { return d_defWorkingZ; }
    public void setWorkingZ(UnitDouble workingZ)
    {
        // Objects.equals also handles null, so setting the same value, null included, fires no
        // event.
        if (Objects.equals(workingZ, d_defWorkingZ)) { return; }
        d_defWorkingZ = workingZ;
        changedEvt(WORKING_Z);
    }

    /** Returns the default height created by the schematic
     * editor's draw modes. */
    public UnitDouble getDefaultHeight() { return d_height; }
    /** Sets the default height created by the schematic
     * editor's draw modes. */
    public void setDefaultHeight(UnitDouble height)
    {
        if (Objects.equals(d_height, height)) { return; }
        d_height = height;
        changedEvt(DEFAULT_HEIGHT);
    }
    /** Returns the default height. */
    @Deprecated
    public UnitDouble getLegacyHeight() { return d_height; }

    /**
     * A new array is returned on each call, so callers may modify it without affecting the stored
     * bounds.
     */
    public UnitDouble[] getZFilter() {
        UnitDouble min = (d_zminFilter == null) ? CURR_FLOOR : d_zminFilter;
        UnitDouble max = (d_zmaxFilter == null) ? NEXT_FLOOR : d_zmaxFilter;
        return new UnitDouble[] {min, max}; }
    public void setZFilter(UnitDouble zMin, UnitDouble zMax) {
        // The pause batches both change events into one update and is closed even if an event
        // handler throws.
        try (IDomainObject.EventPause pause = openPause())
        {
            // Passing a sentinel clears the stored bound to null; any other value, even one equal
            // in magnitude, is stored as given.
            UnitDouble t_min = (zMin == CURR_FLOOR) ? null : zMin;
            UnitDouble t_max = (zMax == NEXT_FLOOR) ? null : zMax;
            if (!Objects.equals(t_min, d_zminFilter))
            {
                d_zminFilter = t_min;
                changedEvt(ZMIN_FILTER);
            }
            if (!Objects.equals(t_max, d_zmaxFilter))
            {
                d_zmaxFilter = t_max;
                changedEvt(ZMAX_FILTER);
            } } }

    @Override public PropertyDefs<Floor> getPropertyDefs() {
        return PROP_TYPES; }

    @Override public Floor clone() {
        return (Floor)super.clone(); }

    @Override public String toString() {
        return String.format("Level[name=\"%s\", z=%s]", getName(),
            d_defWorkingZ.toString()); }
    
    public void repairBrokenFloors(FloorComposite topFloorNode)
    {
        // The deep members are copied first because moving floors changes the membership being
        // iterated.
        Collection<Floor> brokenFloors = new ArrayDeque<>(getDeepMembers(Floor.class));
        for (Floor f : brokenFloors)
        {
            System.out.println("Moving level to Levels node: "+f.toString());
            // The parent is searched for from this floor downward. A nested floor with no parent
            // found cannot be moved, so repair stops with an exception.
            final Composite<IMerlinObj> parent = Composite.findParent(this, f);
            if (parent != null)
            {
                // The floor is detached from its current parent before it is added under
                // topFloorNode, so it ends up with a single parent.
                parent.remove(f);
                topFloorNode.add(f);
            }
            else
            {
                throw new RuntimeException("Unable to repair level grouping error." );
            }
        }
    }
}
