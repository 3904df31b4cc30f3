package evdator.feature.species;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The species listed by the manager dialog, sorted by name (case ignored), and the root that new
 * ones are added to.
 */
public class SpeciesManager extends EditObjects.CompositeManager<Species> {
	private final SpeciesRoot d_root;

	public SpeciesManager(SpeciesRoot root) {
		super(root, Comparator.comparing(Species::getName, String.CASE_INSENSITIVE_ORDER), Species.class);
		d_root = root;
	}

	public SpeciesRoot getRoot() {
		return d_root;
	}
}
