/*
 * Holds the top-level wind profiles and their groups, and owns the name generator that suggests
 * names for new profiles. restoreFrom copies the generator's state along with the contents, and
 * clear resets it with them. New groups are created as WindProfileNode, which also creates
 * WindProfileNode for its own subgroups.
 */
package evdator.feature.windprofiles;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;

public class WindProfileRoot extends Composite<WindProfile> {
    static final long serialVersionUID = 1L;

    public WindProfileRoot(String name) {
        super(name);
    }

    public NameGenerator getNameGenerator() { return d_nameGen; }
    
    public String getSuggestedName() { return d_nameGen.generateName(); }

    /**
     * Generated names are based on the "windprofile" text.
     */
    private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("windprofile"));

    @Override public void restoreFrom(Object original) {
        super.restoreFrom(original);

        // The generator state is copied only when restoring from another WindProfileRoot.
        if (original instanceof WindProfileRoot) {
            d_nameGen.restoreFrom(((WindProfileRoot)original).d_nameGen);
        }
    }

    @Override public void clear() {
        super.clear();
        d_nameGen.reset();
    }
    
    @Override public String getNewGroupName() {
        return Intl.intl("Wind Profile Group");
    }

    @Override
    public Composite<WindProfile> newGroup(String name) {
        return new WindProfileNode(name);
    }
    
    /**
     * Tree node used for organizing profiles in the tree model.
     */
    static class WindProfileNode extends Composite<WindProfile>
    {
        public WindProfileNode(String name) { super(name); }

    	@Override public String getNewGroupName() {
            return Intl.intl("Wind Profile Group");
        }

        @Override
        public Composite<WindProfile> newGroup(String name) {
            return new WindProfileNode(name);
        }
    }
}
