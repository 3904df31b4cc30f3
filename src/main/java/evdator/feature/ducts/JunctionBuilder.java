/*
 * Holds one working Junction that an editor fills in through the generic property interface, then
 * turns it into a real duct object. Properties that Junction declares are routed to that junction
 * under the builder's lock, and everything else goes to the MerlinProps base. create() snapshots
 * the junction and queues an undoable operation that names it and appends it to the duct object
 * root, then fires COMPLETED. The nested Display previews a clone of the same junction and redraws
 * when the location or Z offset changes.
 */
package evdator.feature.ducts;

import java.awt.Component;

import javax.vecmath.Point3d;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.geom.GeomUtil;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

public class JunctionBuilder extends MerlinProps {
    /**
     * Sentinel passed to firePropChanged once create() has handed off its operation, so listeners
     * can tell completion apart from ordinary property changes.
     */
    public static final Object COMPLETED = new Object();
    
    public static final DisplayProp<UnitDouble> Z_OFFSET = DisplayProps
            .build("Z_OFFSET", GeomUtil.GEOM_LEN_ZERO, Intl.intl("Z Offset"),
                    Intl.intl("The offset from the snapped location along the Z axis."),
                    0).attrToProp();
    
    /**
     * The single junction that set and get read and write; an empty name here makes create() ask
     * the root for the next junction name.
     */
    private final Junction d_junction = new Junction("");
    
    public Junction getJunction() {
        return d_junction;
    }
    
    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // Only typed properties listed in Junction.PROP_TYPES go to the junction; if lock() fails,
        // the value is dropped and no change event fires, and the finally block releases the lock
        // even when the set throws.
        if(prop instanceof TypedProp<T> tprop && Junction.PROP_TYPES.has(tprop)) {
            if(!lock()) return;
            try {
                d_junction.set(tprop, val);
                firePropChanged(prop);
            } finally {
                release();
            }
        } else {
            super.set(prop, val);
        }
    }
    
    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {
        // Uses the same routing test as set, so a value stored in the junction is read back from
        // it and not from the base property set.
        if(prop instanceof TypedProp<T> tprop && Junction.PROP_TYPES.has(tprop)) {
            return d_junction.get(tprop);
        } else {
            return super.get(prop);
        }
    }
    
    public void setLocation(Point3d location) {
        set(Junction.LOCATION, location);
    }
    
    /** resets junction location to its default value */
    public void reset() {
        pause();
        set(Junction.LOCATION, (Point3d) Junction.LOCATION.defVal);
        resume();
    }
    
    public void cancel() {
        // Cancelling queues nothing and only clears the location through reset().
        reset();
    }
    
    public void create(Component c) {
        // The clone keeps the queued operation independent of later edits to the builder; ROOM is
        // then set on it from get(), which reads the junction or the base set depending on the
        // routing above.
        Junction junction = getJunction().clone();
        junction.set(Junction.ROOM, get(Junction.ROOM));
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                DuctObjectRoot root = md.getComponentData(DuctObjectsData.GUID);
                // Without a duct object root, the operation ends without adding anything or
                // opening an undo step.
                if(root == null) return;
                
                // The write lock is released by try-with-resources, and Undo.begin and Undo.end
                // group the naming and the add into one "New Junction" step.
                try(EvdatorData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("New Junction"));
                    // An empty name takes the root's next junction name; a given name goes through
                    // the root's name generator, which may return a different valid name.
                    String nextName = junction.getName().isEmpty() ?
                            root.nextJunctionName() :
                            root.getJunctionNameGen().generateValidName(junction.getName());
                    junction.setName(nextName);
                    // Inserting at index members.size() appends the junction after all existing
                    // members.
                    AddObject.add(md, root, root.getMembers().size(), junction);
                    Undo.end(md);
                }
            }
        };
        UIHook.run(c, "JunctionBuilder.create", op, 4);
        
        // Fired once UIHook.run returns; nothing here checks whether the junction was actually
        // added.
        firePropChanged(COMPLETED);
    }
    
    public static class Display extends APropsDisplay<JunctionBuilder> {
        public Display(ModelView mv) {
            super(mv);
        }
        @Override
        protected IMerlinGeomSrc constructGeom(JunctionBuilder builder) {
            // Works on a clone with a blank name and forced visibility, so the preview draws
            // whatever the builder's own flags are without changing them.
            Junction junc = builder.getJunction().clone();
            junc.setName("");
            junc.setVisible(true);
            return junc;
        }
        
        @Override
        protected Object[] getInterestingChanges() {
            // Only these two keys trigger a rebuild of the preview.
            return new Object[] { Junction.LOCATION, Z_OFFSET };
        }
    }
}
