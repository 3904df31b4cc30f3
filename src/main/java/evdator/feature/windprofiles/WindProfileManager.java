package evdator.feature.windprofiles;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The wind profiles listed by the manager dialog, sorted by name (case ignored), and the root that
 * new ones are added to.
 */
public class WindProfileManager extends EditObjects.CompositeManager<WindProfile> {
	private final WindProfileRoot d_root;

	public WindProfileManager(WindProfileRoot root) {
		super(root, Comparator.comparing(WindProfile::getName, String.CASE_INSENSITIVE_ORDER), WindProfile.class);
		d_root = root;
	}

	public WindProfileRoot getRoot() {
		return d_root;
	}
}
