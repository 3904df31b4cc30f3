package evdator.feature.species;

import evdator.actions.NamedObjectsManager;

/** The species listed by the manager dialog, sorted by name, and their root. */
public class SpeciesManager extends NamedObjectsManager<Species, SpeciesRoot> {
	public SpeciesManager(SpeciesRoot root) {
		super(root, Species.class);
	}
}
