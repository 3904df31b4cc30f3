/*
 * Top-level species container that also owns the NameGenerator used to propose species names.
 * reset clears both the contents and the generator. restoreFrom copies the generator state along
 * with the composite contents. nextName registers each generated name with the generator before
 * returning it. Groups made under the root or under any group are SpeciesNode instances, with the
 * same group naming.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

import thunderheadeng.util.NameGenerator;

import evdator.data.Composite;

public class SpeciesRoot extends Composite<Species> {
	static final long serialVersionUID = 1L;

	private final NameGenerator d_nameGen = new NameGenerator(intl("Species"));

	public SpeciesRoot() {
		super(intl("Species"));
	}

	public void reset() {
		clear();
		d_nameGen.reset();
	}

	@Override
	public void restoreFrom(final Object obj) {
		super.restoreFrom(obj);

		// Generator state is copied only from another SpeciesRoot. Any other source restores the
		// composite contents alone.
		if (obj instanceof SpeciesRoot) {
			final SpeciesRoot root = (SpeciesRoot) obj;
			d_nameGen.restoreFrom(root.d_nameGen);
		}
	}

	// ========================================================================
	// Named Components
	// ========================================================================
	public String nextName() {
		final String name = d_nameGen.generateName();
		d_nameGen.registerName(name);
		return name;
	}

	public NameGenerator getNameGenerator() {
		return d_nameGen;
	}

	@Override
	public Composite<Species> newGroup(String name) {
		return new SpeciesNode(name);
	}

	@Override
	public String getNewGroupName() {
		return intl("Species Group");
	}

	static class SpeciesNode extends Composite<Species> {
		private static final long serialVersionUID = 1L;

		public SpeciesNode(String name) {
			super(name);
		}

		@Override
		public Composite<Species> newGroup(String name) {
			return new SpeciesNode(name);
		}
		
		@Override
		public String getNewGroupName() {
			return intl("Species Group");
		}
	}
}
