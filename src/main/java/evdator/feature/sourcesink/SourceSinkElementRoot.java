/*
 * Top-level container for source/sink elements and their groups. It owns a name generator that
 * produces unique default names, and that generator is cleared on reset and copied in restoreFrom.
 * Groups are SourceSinkElementNode instances, which create further nodes of the same kind.
 */
package evdator.feature.sourcesink;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;

public class SourceSinkElementRoot extends Composite<SourceSinkElement> {
    static final long serialVersionUID = 1L;

    /**
     * Shared by nextName and by the dialogs that call getNameGenerator to propose valid names.
     */
    private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("SourceSinkElement"));

    public SourceSinkElementRoot() {
        super(Intl.intl("Source/Sink Elements"));
    }
	
	public void reset() {
        clear();
        // The generator is reset along with the contents, so names can start over after a clear.
        d_nameGen.reset();
	}

	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		// Generator state is copied only when the source is also a root; the contents are restored
		// by the superclass either way.
		if (obj instanceof SourceSinkElementRoot root)
			d_nameGen.restoreFrom(root.d_nameGen);
	}

    /**
     * Gets the next Source/sink element name, for convenience.
     *
     * @return Next Source/sink element name.
     */
    public String nextName() {
        String name = d_nameGen.generateName();
        // Registering the name makes the next call return a different one.
        d_nameGen.registerName(name);
        return name;
    }

    public NameGenerator getNameGenerator() {
        return d_nameGen;
    }

    public SourceSinkElement getDefault() {
        // Searches nested groups too and returns the first element found, or null when the tree
        // holds no elements.
        var elements = getDeepMembers(SourceSinkElement.class);
        if (!elements.isEmpty())
            return elements.iterator().next();
        else
            return null;
    }

    @Override
    public Composite<SourceSinkElement> newGroup(String name) {
        return new SourceSinkElementNode(name);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Source/Sink Element Group");
    }

    /**
     * Group node whose newGroup returns another node, so groups can nest to any depth.
     */
    static class SourceSinkElementNode extends Composite<SourceSinkElement> {
        private static final long serialVersionUID = 1L;

        public SourceSinkElementNode(String name) {
            super(name);
        }

        @Override
        public Composite<SourceSinkElement> newGroup(String name) {
            return new SourceSinkElementNode(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("Source/Sink Element Group");
        }
    }
}
