/*
 * Top-level container for source/sinks and their groups, with a name generator that supplies
 * default names. clear empties it and restarts the names, restoreFrom copies the name state from
 * another root, and nextName hands out a name and reserves it. Custom serialization writes the
 * topology of every deep ISchematicObj member after the default fields and reads it back in the
 * same order. The nested group nodes do the same.
 */
package evdator.feature.sourcesink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class SourceSinkRoot extends Composite<SourceSink> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Generates names from the localized "SourceSink" prefix; it is serialized and restored
     * together with the root.
     */
    private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("SourceSink")); //$NON-NLS-1$
    
    public SourceSinkRoot() {
        super(Intl.intl("Source/Sinks"));
    }
    
    @Override
    public void clear() {
        super.clear();
        // The names are reset together with the members, so numbering starts over on an empty
        // root.
        d_nameGen.reset();
    }
    
    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);
        // The name state is copied only from another SourceSinkRoot; any other object restores
        // only the base composite state.
        if (obj instanceof SourceSinkRoot) {
            SourceSinkRoot root = (SourceSinkRoot)obj;
            d_nameGen.restoreFrom(root.d_nameGen);
        }
    }
    
    public NameGenerator getNameGenerator() {
        return d_nameGen;
    }
    
    public String nextName() {
        String name = d_nameGen.generateName();
        // Registering the name right away keeps the next call from returning the same name.
        d_nameGen.registerName(name);
        return name;
    }

    @Override
    public Composite<SourceSink> newGroup(String name) {
        return new SourceSinkNode(name);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Source/Sink Group");
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The default fields, including membership, must be read before the members are walked.
        // Topology is read in the same getDeepMembers order that writeObject used, and any
        // difference in that order would misassign the data.
        in.defaultReadObject();
        for (ISchematicObj so : getDeepMembers(ISchematicObj.class)) {
            so.readTopology(in);
        }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        for (ISchematicObj so : getDeepMembers(ISchematicObj.class)) {
            so.writeTopology(out);
        }
    }
    
    /**
     * Group type for nested folders. It creates further nodes of its own type and has no name
     * generator.
     */
    static class SourceSinkNode extends Composite<SourceSink> {

        public SourceSinkNode(String name) {
            super(name);
        }
        
        @Override
        public Composite<SourceSink> newGroup(String name) {
            return new SourceSinkNode(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("Source/Sink Group");
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            for (ISchematicObj so : getDeepMembers(ISchematicObj.class)) {
                so.readTopology(in);
            }
        }
        
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            for (ISchematicObj so : getDeepMembers(ISchematicObj.class)) {
                so.writeTopology(out);
            }
        }
    }
    
}
