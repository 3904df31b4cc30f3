/*
 * Top-level container of AHS zone points; subgroups it creates are AHSNode containers. Two name
 * generators number supply and return points independently. clear() resets both, and restoreFrom
 * copies their state from another root. Custom serialization writes the default fields and then
 * the topology of every deep ISchematicObj member, and reading follows the same order. readObject
 * also builds the return generator when it deserializes as null.
 */
package evdator.feature.ahs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class AHSRoot extends Composite<AHSPoint> {

static final long serialVersionUID = 1L;

// NameGenerator is compatible with serialization
private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("Supply"));
/**
 * Not final, unlike d_nameGen, because readObject may have to assign it.
 */
private NameGenerator d_returnNameGen = new NameGenerator(Intl.intl("Return"));


public AHSRoot() {
    super( Intl.intl( "AHS Zone Points" ) );
}

@Override
public void clear() {
    // Both counters are reset after the members are cleared, so names start over in an empty root.
    super.clear();
    d_nameGen.reset();
    d_returnNameGen.reset();
}

@Override
public void restoreFrom( Object obj ) {

    // Generator state is copied only from another AHSRoot; for any other source the generators
    // keep their current state.
    super.restoreFrom( obj );

    if ( obj instanceof AHSRoot ) {
        AHSRoot o = (AHSRoot)obj;
        d_nameGen.restoreFrom( o.d_nameGen );
        d_returnNameGen.restoreFrom( o.d_returnNameGen );
    }
}

/** Returns next available name for the given ahs type. */
public String nextName(AHSPoint.Types type) {
	NameGenerator ngen = getNameGenerator(type);
	// The name is registered right away, so the next call for the same type returns a different
	// name.
	String name = ngen.generateName();
	ngen.registerName(name);
	return name;
}

/** NameGenerator for use for the given ahs type. Never null. */
public NameGenerator getNameGenerator(AHSPoint.Types type) {
	// A null type throws from the switch. A type matching neither case trips the assert, or with
	// assertions off falls back to the supply generator.
	switch (type) {
	case RETURN:
		return d_returnNameGen;
	case SUPPLY:
		return d_nameGen;
	}
	
	assert(false);
	return d_nameGen;
}

//--------------------------
// Composite overrides
//--------------------------

@Override
public Composite<AHSPoint> newGroup(String name) {
    return new AHSNode( name );
}

@Override
public String getNewGroupName() {
    return Intl.intl("AHS Zone Points Group");
}


//--------------------------
// Serialization
//--------------------------

private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
{
    // Default read-object first.
    in.defaultReadObject();

    // Read topology after.
    for(ISchematicObj obj : getDeepMembers( ISchematicObj.class ))
        obj.readTopology( in );

    //If newly added field
    if (d_returnNameGen == null) {
    	// A fresh root supplies the current localized base names: the existing supply generator is
    	// rebased, and the return generator is created new.
    	AHSRoot tempRoot = new AHSRoot();
    	d_nameGen.setBaseName(tempRoot.d_nameGen.getBaseName());
    	d_returnNameGen = new NameGenerator(tempRoot.d_returnNameGen.getBaseName());
    }
    
    
}

/**
 * Topology is written in the order getDeepMembers returns, and readObject depends on that same
 * order to read it back.
 */
private void writeObject(java.io.ObjectOutputStream out) throws IOException
{
    // Default write-object first.
    out.defaultWriteObject();

    // Write topology after.
    for(ISchematicObj obj : getDeepMembers( ISchematicObj.class ))
        obj.writeTopology( out );
}

//--------------------------
// Composite types
//--------------------------

static class AHSNode extends Composite<AHSPoint> {

    public AHSNode( String name ) {
        super( name );
    }

    @Override
    public Composite<AHSPoint> newGroup(String name) {
        return new AHSNode( name );
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("AHS Zone Points Group");
    }

    /**
     * Nested groups read and write their own members' topology after their default fields,
     * matching the root's format.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Default read-object first.
        in.defaultReadObject();
        
        // Read topology after.
        for(ISchematicObj obj : getDeepMembers( ISchematicObj.class ))
            obj.readTopology( in );

    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        // Default write-object first.
        out.defaultWriteObject();

        // Write topology after.
        for(ISchematicObj obj : getDeepMembers( ISchematicObj.class ))
            obj.writeTopology( out );
    }
}
}
