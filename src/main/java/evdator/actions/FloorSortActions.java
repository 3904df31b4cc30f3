package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

/**
 * Actions to associate components with the appropriate floor.
 */
public class FloorSortActions
{
    /**
     * Get all the ISchematicComps that are sortable in the given collection. An object is sortable if it's a descendent
     * of a floor in the flattened hierarchy.
     */
    public static Collection<ISchematicComp> getSortableObjs(EvdatorData md, Collection<? extends IMerlinObj> objs)
    {
        return MerlinUtil.flatten(objs, ISchematicComp.class, o -> isSortable(md, o));
    }

    /**
     * Test if the given ISchematicComp is sortable, i.e. it is a descendent of the floor node.
     */
    public static boolean isSortable(EvdatorData md, ISchematicComp obj)
    {
        return md.hierarchy.isDescendent(md.floors, obj);
    }

    /**
     * Resorts the given components into the appropriate groups/floors. Creates new groups as needed, and deletes empty
     * groups again if they're no longer needed.
     */
    public static void updateComponentFloors(EvdatorData md, Collection<? extends ISchematicComp> comps)
    {
        if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) return;
        assert comps.stream().allMatch(o -> isSortable(md, o)) : "updateComponentFloors must only be called on "
            + "sortable components. Call getSortableObjs() to obtain";

        // Associate components with the correct floor.
        for(ISchematicComp comp : comps) chooseFloor(md, comp);

        // Re-sort the components between groups/floors as needed.
        resortComponents(md, comps, md.floors.getMembers(Floor.class));
    }

    /**
     * Move the components into groups on the floors at their Z location. Creates groups as needed, and deletes those
     * groups that become empty.
     */
    public static void resortComponents(EvdatorData md, Collection<? extends ISchematicComp> components,
        Collection<? extends Floor> allowedFloors)
    {
        // Nothing to do when there are no components or no allowed floors; the groupMap clean-up
        // below is skipped as well.
        if (components.isEmpty() || allowedFloors.isEmpty()) return;
        // A given Set is used as-is; any other collection is wrapped in an IdentityHashSet so the
        // contains() test below compares floors by identity.
        Set<? extends Floor> floors = allowedFloors instanceof Set ? (Set<? extends Floor>)allowedFloors
            : new IdentityHashSet<>(allowedFloors);
        // Iterates over a private copy, so the moves below cannot change the list being walked,
        // even if the caller's collection follows the hierarchy.
        components = new ArrayList<>(components);

        // Maps each new floor/old group combo to the new group. This allows all the components in an old group
        // to be moved into the same group on the target floor.
        Map<Pair<Floor,Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<>();

        // For each component, move it to the appropriate group on the appropriate floor. Create new
        // groups as needed to mimic the original group.
        for(ISchematicComp comp : components)
        {
            Floor desiredFloor = findFloor(md, comp);

            // Components already on their target floor, or whose target floor is not in
            // allowedFloors, stay where they are.
            if (floors.contains(desiredFloor) && getParentFloor(md, comp) != desiredFloor)
            {
                // This will be the right move-to group for comp. This is either desiredFloor itself,
                // or a composite on it that mimics the component's old group.
                @SuppressWarnings("unchecked") Composite<IMerlinObj> moveToGroup
                    = (Composite<IMerlinObj>)FloorSortActions.getMoveToGroup(md, desiredFloor, comp, groupMap);

                // Appends comp after the existing children of the target group.
                ChangeGroupAction.move(md, Arrays.asList(comp), moveToGroup, moveToGroup.getChildren().size());
            }
        }

        // Find the groups which have become empty. Delete them.
        Set<Composite<?>> delGroups = new LinkedIdentityHashSet<>();
        // Only old groups that got a replica on some floor are checked; keys hold the old group in
        // v2.
        for(Pair<Floor,Composite<?>> oldGroup : groupMap.keySet())
        {
            if (oldGroup.v2.isEmpty()) delGroups.add(oldGroup.v2);
        }
        Delete.headlessDelete(md, delGroups, true);
    }

    /**
     * Walks up the hierarchy to the nearest Floor ancestor; returns null if comp has none.
     */
    private static Floor getParentFloor(EvdatorData md, Object comp)
    {
        Object parent = md.hierarchy.getParent(comp);
        while(parent != null && !(parent instanceof Floor)) parent = md.hierarchy.getParent(parent);
        return (Floor)parent;
    }

    /**
     * Return the appropriate group to hold <code>obj</code> on the indicated floor. Used for moving the given
     * component onto the floor. If <code>obj</code> is directly under its floor (the normal case), then the
     * indicated floor is returned. Otherwise, ensures that a new group has been created on the new floor to match the
     * old group-structure of this object.
     *
     * @param groupMap Map recording all the groups previously created. This parameter allows multiple objects that
     *                 previously were siblings to be moved together to the same group on the new floor.
     */
    private static Composite<?> getMoveToGroup(EvdatorData md, Floor newFloor, IMerlinObj obj,
        Map<Pair<Floor,Composite<?>>, Composite<?>> groupMap)
    {
        // The path runs from the top of the hierarchy down to obj; the last entry (obj itself) is
        // skipped by the loop bound.
        Object[] path = md.hierarchy.getPath(obj);

        Composite<?> currGroup = newFloor;
        boolean replicatingGroups = false;
        // Example: path [.., F1, G1, G2, comp] onto F2 gives G1 under F2, then G2 under that G1,
        // and returns that G2. With path [.., F1, comp] no groups follow the floor and newFloor is
        // returned.
        for(int m = 0; m < path.length-1; ++m)
        {
            Object oldParent = path[m];
            if (!replicatingGroups)
            {
                // We haven't encountered the floor yet.
                replicatingGroups |= oldParent instanceof Floor;
            } else
            {
                // Every entry between the floor and obj is expected to be a Composite.
                Composite<?> oldGroup = (Composite<?>)oldParent;
                Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);
                assert newGroup != null;
                currGroup = newGroup;
            }
        }

        return currGroup;
    }

    /**
     * Finds the composite in <code>groupMap</code> corresponding to oldGroup on the given floor. If no such group has
     * yet been created, then a group of the same name is looked up or created under <code>parent</code>.
     */
    private static Composite<?> getNewGroup(EvdatorData md, Floor newFloor, Composite<?> parent, Composite<?> oldGroup,
        Map<Pair<Floor,Composite<?>>, Composite<?>> groupMap)
    {
        Composite<?> newGroup = groupMap.get(new Pair<>(newFloor, oldGroup));
        if (newGroup == null)
        {
            // See if there is a group with that name under the parent composite.
            newGroup = findGroup(parent, oldGroup.getName());
            if (newGroup == null)
            {
                // Didn't find a match. Create one.
                newGroup = new GeomComposite<>(oldGroup.getName());
                // The undo entry is recorded before the group is added, so undoing removes it
                // again.
                Undo.insertUndoEntry_delete(parent, newGroup);
                parent.add(newGroup);
            }
            groupMap.put(new Pair<>(newFloor, oldGroup), newGroup);
        }
        return newGroup;
    }

    private static Composite<?> findGroup(Composite<?> parent, String name)
    {
        Collection<Composite> members = parent.getMembers(Composite.class);
        for(Composite<?> member : members)
            if (member.getName().equals(name)) return member;
        return null;
    }

    /**
     * Tries to choose the group to hold the <code>ISchematicComp</code>. This is its current parent if it stays on
     * its current floor, otherwise the working group of the chosen floor.
     */
    public static Composite<?> chooseGroup(EvdatorData md, ISchematicComp comp)
    {
        Floor floor = chooseFloor(md, comp);
        // A component that stays on its floor keeps its current parent; one that changes floor
        // goes to that floor's working group.
        if (floor == getParentFloor(md, comp)) return (Composite<?>)md.hierarchy.getParent(comp);
        return floor.getWorkingGeomGroup();
    }

    /**
     * Tries to choose the floor to hold the <code>ISchematicComp</code>. If auto-selecting floors, this is chosen from
     * the component's Z location. Otherwise it is its existing floor or, if it has none, the active floor.
     */
    public static Floor chooseFloor(EvdatorData md, ISchematicComp comp)
    {
        // If auto-sorting floor, then choose floor based on comp's extent.
        if (md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR))
        {
            // Invalid bounds fall through to the existing floor, then the active floor.
            AABox bounds = comp.getBounds();
            if (bounds.isValid())
            {
                // The bottom of the component's bounds decides the floor.
                UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
                return chooseFloor(md, z);
            }
        }

        // If already on a floor, return it.
        Floor existing = getParentFloor(md, comp);
        if (existing != null) return existing;

        // Return the active floor.
        return md.activeFloor();
    }

    /**
     * Tries to choose the floor to hold components at the indicated Z. This is either a pre-existing floor, a newly
     * created floor or the active floor.
     */
    public static Floor chooseFloor(EvdatorData md, UnitDouble z)
    {
        // If not auto-sorting floors, return the active floor.
        if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) return md.activeFloor();

        // Find surrounding floors and snap Z to the floor spacing.
        Floor[] surrFloors = md.floors.getSurroundingFloors(z);
        // Snaps z to the tick grid of the base floor; see calcFloorLoc.
        z = calcFloorLoc(md, surrFloors, z);

        // For empty models, adjust the ground zone to match the new geometry.
        if (isEmptyModel(md))
        {
            // Set the working Z of the floor to the new components Z.
            Undo.insertUndoEntry_propRestore(md, md.floors.getActive(), Floor.WORKING_Z);
            md.floors.getActive().setWorkingZ(z);
            return md.floors.getActive();
        }

        // New floor should be created. Create it.
        if (shouldCreateNewFloor(md, z, surrFloors))
        {
            // The minimum auto-floor distance also serves as the default height of the new floor.
            UnitDouble defHeight = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST);
            return NewFloor.createFloor(md, z, defHeight, false, false);
        }

        // If we get here, then we should sort geometry onto one of the two floors. First floor is the low floor on the
        // storey. Otherwise choose the higher floor.
        return findFloor(surrFloors);
    }

    /** Return true if md is essentially empty (a single floor and working Z of zero on the active floor). */
    private static boolean isEmptyModel(EvdatorData md)
    {
        // Empty models have only one floor. Additionally, that floor must be at Z=0.
        return md.floors.getDeepMembers(IMerlinObj.class).size() == 1
            && md.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER));
    }

    /**
     * Return true if a new floor should be created given the new component and surrounding floors.
     */
    private static boolean shouldCreateNewFloor(EvdatorData md, UnitDouble z, Floor[] surrFloors)
    {
        // If auto create floors is not enabled, then never create a floor.
        if (!md.floorOptions.get(FloorOptions.AUTO_CREATE_FLOOR)) return false;

        // No floor surrounds. Create one to hold that geometry
        if (surrFloors[0] == null) return true;

        // A new floor is refused when any surrounding floor is closer than this distance (1e-6
        // tolerance).
        double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);

        // There must be open space in either direction before the next floor. New floors should be added for ANY geometry
        // above or below the existing floor.
        for(Floor floor : surrFloors) if (floor != null)
        {
            double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
            if (theUtil.lt(dist, minDist, 1e-6)) return false;
        }

        // This is the right place for a new floor.
        return true;
    }

    /**
     * Calculate the location for a new floor. The returned location will be the requested location rounded down to
     * a multiple of the minimum auto-floor distance above the base floor, unless it lies on the next tick up.
     */
    private static UnitDouble calcFloorLoc(EvdatorData md, Floor[] surrFloors, UnitDouble zud)
    {
        // Use the base floor as the reference for the floor ticks.
        Floor baseFloor = findFloor(surrFloors);
        // Expects at least one of surrFloors to be non-null.
        double z = zud.getValue(Geometry.LENGTH_UNIT);
        double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double dist = z-baseZ;
        double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
        // Example: baseZ=0, minDist=3, z=7 gives div≈2.33; the ceil tick 9 is not within 1e-6 of
        // 7, so 6 is returned. z=8.9999995 returns 9. z=-1 gives div≈-0.33 and returns -3.
        double div = dist/minDist;

        // If z is directly on a "tick" then return that tick.
        double v2 = baseZ + minDist*Math.ceil(div);
        if (theUtil.eq(z, v2, 1e-6)) return new UnitDouble(v2, Geometry.LENGTH_UNIT);

        // The location falls between two ticks, floor and ceil. Return the floor tick.
        double v1 = baseZ + minDist*Math.floor(div);
        return new UnitDouble(v1, Geometry.LENGTH_UNIT);
    }

    /** Finds the Floor closest to the given Z location. Only looks at existing floors. */
    public static Floor findFloor(EvdatorData md, UnitDouble z)
    {
        return md.floors.findFloor(z);
    }

    /** Extract the desired Floor off the output of floors.getSurroundingFloors() */
    private static Floor findFloor(Floor[] surrFloors)
    {
        // Prefers the lower surrounding floor and falls back to the upper one.
        return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
    }

    /** Finds the Floor closest to the schematic comp. Only looks at existing floors. */
    public static Floor findFloor(EvdatorData md, ISchematicComp comp)
    {
        AABox bounds = comp.getBounds();
        // Components without valid bounds go to the active floor.
        if (!bounds.isValid()) return md.activeFloor();
        return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
    }
}
