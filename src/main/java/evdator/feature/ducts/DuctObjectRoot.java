/*
 * Root of the duct object tree: junctions, segments, waypoints and their groups. It owns two name
 * generators, one for junction names and one for segment names, and clear and restoreFrom keep
 * both in step with the tree contents. Serialization is custom: after the default fields, the
 * topology of each ISchematicObj found by getDeepMembers is written to the same stream. It is read
 * back in that same traversal order, so reading and writing must visit the members in the same
 * sequence. DuctNode groups follow the same read/write scheme.
 */
package evdator.feature.ducts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.NamedMerlinObj;
import evdator.data.schematics.ISchematicObj;

public class DuctObjectRoot extends Composite<NamedMerlinObj> {
    private static final long serialVersionUID = 1L;

    private final NameGenerator d_junctionNameGen = new NameGenerator(Intl.intl("Junction"));
    private final NameGenerator d_segmentNameGen = new NameGenerator(Intl.intl("Segment"));

    public DuctObjectRoot() {
        super(Intl.intl("Ducts"));
    }
    /**
     * clear is overridden so that emptying the tree also restarts both name sequences; reset
     * relies on this.
     */
    @Override
    public void clear() {
        super.clear();
        d_junctionNameGen.reset();
        d_segmentNameGen.reset();
    }
    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);

        if (obj instanceof DuctObjectRoot) {
            DuctObjectRoot root = (DuctObjectRoot)obj;
            // Both generators are copied after the tree contents, so names handed out after a
            // restore continue from the source's state and not from this root's old state.
            d_junctionNameGen.restoreFrom(root.d_junctionNameGen);
            d_segmentNameGen.restoreFrom(root.d_segmentNameGen);
        }
    }

    public NameGenerator getJunctionNameGen() { return d_junctionNameGen; }
    /**
     * The generated name is registered before it is returned, so the generator records it as
     * taken; the segment variant below works the same way.
     */
    public String nextJunctionName() {
        String name = d_junctionNameGen.generateName();
        d_junctionNameGen.registerName(name);
        return name;
    }
    public NameGenerator getSegmentNameGen() { return d_segmentNameGen; }
    public String nextSegmentName() {
        String name = d_segmentNameGen.generateName();
        d_segmentNameGen.registerName(name);
        return name;
    }

    public void reset() {
        clear();
    }

    @Override
    public Composite<NamedMerlinObj> newGroup(String name) {
        return new DuctNode(name);
    }
    @Override
    public String getNewGroupName() { return Intl.intl("Duct Group"); }

    /**
     * Members can only be found after defaultReadObject has rebuilt the fields. Each readTopology
     * call then consumes exactly what the matching writeTopology call wrote, in the same
     * getDeepMembers order, so changing the traversal on one side breaks the other.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.readTopology(in);
        }
    }
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.writeTopology(out);
        }
    }

    /**
     * Group node for ducts. It repeats the root's topology serialization for its own deep members,
     * because it is serialized through its own readObject and writeObject.
     */
    static class DuctNode extends Composite<NamedMerlinObj> {
        public DuctNode(String name) {
            super(name);
        }
        @Override
        public Composite<NamedMerlinObj> newGroup(String name) {
            return new DuctNode(name);
        }
        @Override
        public String getNewGroupName() { return Intl.intl("Duct Group"); }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.readTopology(in);
            }
        }
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.writeTopology(out);
            }
        }
    }
}
