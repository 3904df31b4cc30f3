package evdator.data.schematics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.data.EvdatorData;

/**
 * Handles changes to the topology of schematic objects (adds/changes/removes)
 * as well as changes in the topology of connections between objects.
 * See {@link ISchematicObj#getConnections()} for more description about
 * what makes objects "connected".
 *
 * Users of this class should:
 * - Call [add, change, remove] when changes are made
 * - Call [update] before operations that could make use of the topology,
 *   but after the changes are made. That will handle updating all the internal views.
 */
public class SchematicTopology {
    private static final boolean DEBUG_PROGRESS = false;

    private final EvdatorData d_domain;
    private final boolean d_enabled;

    private Set<ISchematicObj> d_adds;
    private Set<ISchematicObj> d_changes;
    private Set<ISchematicObj> d_removes;

    private boolean d_updateLock = false;

    private static final Logger LOGGER = Logger.getLogger(SchematicTopology.class.getName());

    public SchematicTopology(EvdatorData domain, boolean enabled) {
        d_domain = domain;
        d_enabled = enabled;
        reset();
    }

    /**
     * Notify this class that an object has been added.
     */
    public synchronized void add(ISchematicObj obj) {
        if (!d_enabled) { return; }
        // An object still pending removal that is added again cancels the removal and is queued as
        // a change, so its connections are rebuilt rather than counted as new.
        if(! d_removes.remove(obj)) {
            d_adds.add(obj);
        } else {
            // Object was considered removed but was added again, treat as a change
            changed(obj);
        }
    }

    /**
     * Notify this class that an object has been removed.
     */
    public synchronized void remove(ISchematicObj obj) {
        if (!d_enabled) { return; }
        // Removing an object that is still a pending add cancels both; it never entered the
        // topology, so there are no connections to undo. Otherwise removal supersedes any pending
        // change.
        if(! d_adds.remove(obj)) {
            d_changes.remove(obj); // Remove from changes, if present
            d_removes.add(obj);
        }
    }

    /**
     * Notify this class that an object has changed.
     */
    public synchronized void changed(ISchematicObj obj) {
        if (!d_enabled) { return; }
        // A pending add or remove already triggers reconnection, so a change is only recorded for
        // objects with neither.
        if (!d_adds.contains(obj) && !d_removes.contains(obj)) {
            d_changes.add(obj);
        }
    }

    /**
     * Disconnects the object from all of its current connections.
     */
    private void markDirty(ISchematicObj obj) {
        // The loop walks a copy because disconnectFrom may alter the collection being iterated.
        for (ISchematicObj conn : new ArrayList<>(obj.getConnections())) {
            conn.disconnectFrom(obj);
            obj.disconnectFrom(conn);
        }
    }

    /**
     * True when type is assignable to any entry in types; an empty array gives false.
     */
    private static boolean isDescendent(Class<?> type, Class<?>[] types) {
        for (Class<?> parent : types) {
            if (parent.isAssignableFrom(type)) { return true; }
        }
        return false;
    }

    public boolean isDirty() {
        return !d_adds.isEmpty() || !d_changes.isEmpty() ||! d_removes.isEmpty();
    }

    public synchronized void update() {
        // Synchronized methods are reentrant, so a nested call from the same thread during an
        // update would otherwise start a second pass; the flag makes it return at once.
        if(d_updateLock || !isDirty()) { return; }

        d_updateLock = true;

        // Use this so that the downstream functions don't each
        // schedule their own updates.
        d_domain.pauseUpdates();

        try {
            // Snapshot the pending changes.
            List<ISchematicObj> added   = new ArrayList<>(d_adds);
            List<ISchematicObj> changed = new ArrayList<>(d_changes);
            List<ISchematicObj> removed = new ArrayList<>(d_removes);

            // For non-removed objects, collect objects that were
            // disconnected so they can be checked for connections.
            Set<ISchematicObj> dirtyObjs = new LinkedIdentityHashSet();
            dirtyObjs.addAll(added);
            dirtyObjs.addAll(changed);

            // Neighbours of changed or removed objects must be rechecked, except neighbours that
            // are themselves pending removal.
            Consumer<Collection<? extends ISchematicObj>> addDirty =
                    objs -> dirtyObjs.addAll(theUtil.filter(objs, Filters.reject(d_removes)));

            // Calculate which objects need checking for connectivity.
            for (ISchematicObj add : added) {
                markDirty(add);
            }
            for (ISchematicObj changedObj : changed) {
                // Neighbours are read before markDirty clears the connection list; swapping these
                // lines would lose them.
                addDirty.accept(changedObj.getConnections());
                markDirty(changedObj);
            }
            for (ISchematicObj remove : removed) {
                // Removed objects are not added to dirtyObjs, so they are never re-searched; only
                // their neighbours drop the link.
                Collection<? extends ISchematicObj> toRemove = remove.getConnections();
                addDirty.accept(toRemove);

                for (ISchematicObj conn : toRemove) {
                    conn.disconnectFrom(remove);
                }
            }

            // Program correctness check
            Consumer<? super ISchematicObj> syncDomains = o -> {
                if (o.getDomain() == null) {
                    LOGGER.log(Level.SEVERE,
                            String.format("Topology update encountered objects with no domain.", o.getClass()));
                    o.setDomain(d_domain);
                    // When assertions are off, the domain is repaired and the update carries on.
                    // When they are on, it fails here.
                    assert false;
                }
            };
            dirtyObjs.forEach(syncDomains);

            if (!dirtyObjs.isEmpty()) {
                // Search structures are refreshed before the locator is queried in
                // findPotentialConns.
                d_domain.updateSearches();
                Set<PotentialConn> potConns = findPotentialConns(dirtyObjs);
                makeConnections(potConns);
            }

            // Pending sets are cleared only on success; if an exception is thrown they are kept
            // for the next update, while the finally block still resumes updates and releases the
            // lock.
            reset();
        } finally {
            d_domain.resumeUpdates();
            d_updateLock = false;
        }
    }

    private void reset() {
        d_adds = new LinkedIdentityHashSet();
        d_changes = new LinkedIdentityHashSet();
        d_removes = new LinkedIdentityHashSet();
    }

    private Set<PotentialConn> findPotentialConns(Set<ISchematicObj> dirtyObjs) {
        // Objects we need to work with, starting with a list of added/removed objects.
        Set<PotentialConn> potConns = new LinkedHashSet<>();

        for (ISchematicObj dirtyObj : dirtyObjs) {
            findPotentialConns(dirtyObj, potConns);
        }

        return potConns;
    }

    private void findPotentialConns(ISchematicObj obj, Set<PotentialConn> potConns) {
        AABox searchBox = obj.getBounds();
        ITest<AABox> test = new AABoxTest(searchBox, 1E-6);
        IResult<IDisplayableGeomSrc> result = (src, ctmt) -> {
            // The object's own hit and non-schematic sources are skipped; a source is only a
            // candidate if it has an open spot for obj's class.
            if (src != obj && src instanceof ISchematicObj srcObj && srcObj.hasOpenSpots(obj.getClass())) {
                // The object needs to have available slots, check that first
                potConns.add(new PotentialConn(obj, (ISchematicObj) src));
            }
        };

        d_domain.geomLocation.getLocator().find(test, result, 3);
    }

    private void makeConnections(Set<PotentialConn> potConns) {
        // Capacity is twice the pair count because each pair contributes at most two objects.
        Set<ISchematicObj> updateObjs = new LinkedIdentityHashSet(potConns.size() * 2);
        for (PotentialConn potConn : potConns) {
            updateObjs.add(potConn.obj1);
            updateObjs.add(potConn.obj2);
        }

        int counter = 0;
        for (ISchematicObj obj : updateObjs) {
            // When updateTopo reports a change, each new link is mirrored back so both sides list
            // each other; null entries are skipped.
            if (obj.updateTopo()) {
                for (ISchematicObj conn : obj.getConnections()) {
                    if (conn != null) {
                        conn.connectTo(obj);
                    }
                }
            }

            if(DEBUG_PROGRESS && ((++counter % 1000) == 0)) {
                System.out.println("Topo Step 2/3: Added connections to " + counter + " of " + updateObjs.size() + " objects");
            }
        }
    }


    /**
     * Unordered pair: (a, b) equals (b, a), and the summed hash is symmetric to match. Objects are
     * compared by identity.
     */
    private static final class PotentialConn {
        public final ISchematicObj obj1;
        public final ISchematicObj obj2;

        public PotentialConn(ISchematicObj o1, ISchematicObj o2) {
            obj1 = o1;
            obj2 = o2;
        }

        @Override
        public int hashCode() {
            return  obj1.hashCode() + obj2.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) { return true; }
            if (!(obj instanceof PotentialConn c1)) { return false; }

            return (obj1 == c1.obj1 && obj2 == c1.obj2) ||
                    (obj1 == c1.obj2 && obj2 == c1.obj1);
        }
    }
}
