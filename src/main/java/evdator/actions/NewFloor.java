package evdator.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.NewFloorDlg;
import evdator.mv.ModelView;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ZPickListener;

/**
 * This class handles creating floors. These floors can be created directly (with an NewFloorDlg that
 * allows setting the new floor height and optionally moving existing geometry) or indirectly (through
 * auto-sort-floor logic).
 */
public class NewFloor extends AMerlinOp
{
    /**
     * This single instance is shared through the hook, so d_resortComps carries over between
     * dialog uses.
     */
    public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Level..."));

    /// Save the resort-components option from the last NewFloor dialog.
    private boolean d_resortComps = true;
    
    @Override
    public void run(final EvdatorApp app, final EvdatorData md)
    {
        final ModelView mv = app.getModelView();
        final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
        dlg.setAutoResort(d_resortComps);
        
        // Picking a point in the model view fills in only the Z of the new floor location.
        IPointPickListener pickListener = new ZPickListener()
        {
            @Override public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
            {
                dlg.setFloorLoc(p.zu());
            }
            @Override public void stopPicking() {}
        };
        
        dlg.addDlgListener(new AbstractDlgListener()
        {

            public void okPressed()
            {
                // Remembered before creating the floor, so the next dialog starts with the same
                // choice.
                d_resortComps = dlg.getAutoResort();
                createFloorOp(null, md, dlg.getFloorLoc(), dlg.getDefaultZoneHeight(), dlg.setActive(), 
                    d_resortComps);
                // Point picking is stopped on every way the dialog closes: ok, cancel and close.
                mv.stopChoosingPoints();
            }
            
            public void cancelPressed() { mv.stopChoosingPoints(); }
            public void closePressed() { mv.stopChoosingPoints(); }
        });
        // Modeless, so the user can still pick points in the model view while the dialog is open.
        dlg.doModeless();

        md.ui(() -> mv.startChoosingPoints(pickListener));
    }
    
    /**
     * Headless create a new floor.
     */
    private static void createFloorOp(Component c, final EvdatorData md, final UnitDouble loc,
        final UnitDouble defHeight, final boolean setActive, final boolean resortComps)
    {
        AMerlinOp op = new AMerlinOp() { @Override public void run(EvdatorApp app, EvdatorData md)
        {
            // The write lock covers the whole begin/end block, so floor creation is a single undo
            // step.
            try(EvdatorData.WriteLock lock=md.lockWrite())
            {
                Undo.begin(Intl.intl("New Level"));
                NewFloor.createFloor(md, loc, defHeight, setActive, resortComps);
                Undo.end(md);
            }
        }};
        
        UIHook.run(c, "NewFloor.createFloorOp", op, 0);
    }

    /**
     * Create a new floor at the indicated location. The floor is appended to the floor list
     * but not given a new group.
     * 
     * @param setActive If this is true, set the new floor to be active.
     * @param resortComponents If this is true, components between the new floor and the floor above
     *          are moved onto the new floor.
     * @return The new floor.
     */
    public static Floor createFloor(EvdatorData md, UnitDouble loc, UnitDouble defHeight, boolean setActive,
        boolean resortComponents)
    {
        // Add the new floor and re-sort the list
        Floor newFloor = new Floor(loc, defHeight);
        // Records the floor list before the add, so undo restores the list without the new floor.
        Undo.insertUndoEntry_restore(md, md.floors);
        md.floors.add(newFloor);
        // Reorders from the current order (new floor last) to the Z-sorted order; the undo entry
        // comes from perform().
        ReorderGroupOp reorderOp = new ReorderGroupOp(md.floors, new ArrayList<>(md.floors.getMembers(Floor.class)),
            sortFloors(md));
        Undo.insertEntry(md, reorderOp.perform());

        // Re-partition schematic components to the new floor.
        if (resortComponents) resortSchematicComponents(md, newFloor);

        // Set the new floor to be active.
        if (setActive) SetActiveFloor.setActiveFloor2(md, newFloor);

        return newFloor;
    }

    /** Return a sorted list of floors according to their Z position. */
    private static List<Floor> sortFloors(EvdatorData md)
    {
        List<Floor> sorted = new ArrayList<>(md.floors.getMembers(Floor.class));
        // Collections.sort is stable, so floors with equal working Z keep their current order.
        Collections.sort(sorted, new Comparator<Floor>() { @Override public int compare(Floor o1, Floor o2)
        {
            return o1.getWorkingZ().compareTo(o2.getWorkingZ());
        }});
        return sorted;
    }

    /**
     * Resorts all the schematic components between the newly created floor and the floor above.
     *
     * @param newFloor The newly created floor.
     */
    private static void resortSchematicComponents(EvdatorData md, Floor newFloor)
    {
        // Find the floor immediately above newFloor. newFloor is guaranteed to exist. Don't need to double check.
        Floor[] surrFloors = md.floors.getSurroundingFloors(newFloor.getWorkingZ(), 0);
        // getSurroundingFloors is called with the new floor's own Z, so the first entry must be
        // that floor.
        assert surrFloors[0] == newFloor;
        Floor nextFloor = surrFloors[1];

        // Build the convex hull bounding the region to search for geometry.
        Plane3d plane1 = getWorkingPlane(newFloor, -1);
        Plane3d plane2 = nextFloor!=null ? getWorkingPlane(nextFloor, 1) : null;
        // With no floor above, only the bound at the new floor is used.
        ConvexHull ch = nextFloor != null ? new ConvexHull(new Plane3d[] {plane1, plane2}) :
            new ConvexHull(new Plane3d[] {plane1});

        // Find all the components between those floors. Ignore composites, unmanaged meshes, etc.
        List<ISchematicComp> components = new ArrayList<>();
        md.geomLocation.getLocator().find((ITest)ch, new CollResult<>(components, ISchematicComp.class), 3);

        // Filter out non-sortable components (i.e. non-children).
        components = components.stream().filter(comp -> md.hierarchy.isDescendent(md.floors, comp))
                    .collect(Collectors.toList());

        // Only newFloor is allowed, so components only ever move onto it, never off it.
        FloorSortActions.resortComponents(md, components, Arrays.asList(newFloor));
    }

    /**
     * Returns the plane representing the new components that should be sorted into this floor. zHint indicates a
     * bias away floor, whether that's up or down.
     */
    private static Plane3d getWorkingPlane(Floor floor, double zHint)
    {
        // Bias up or down, whichever direction this zHint is pointing, but in a very small amount--just enough 
        // to break ties when points are exactly on the plane.
        double offset = zHint*1e-06;
        // Example: a floor at z=3 gives coefficients (0, 0, -1, 3 - 1e-6) for zHint=-1 and (0, 0,
        // 1, -3 + 1e-6) for zHint=1.
        return new Plane3d(0, 0, zHint, -zHint * floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) + offset);
    }
}
