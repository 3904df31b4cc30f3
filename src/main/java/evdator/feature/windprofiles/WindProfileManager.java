package evdator.feature.windprofiles;

import evdator.actions.NamedObjectsManager;

/** The wind profiles listed by the manager dialog, sorted by name, and their root. */
public class WindProfileManager extends NamedObjectsManager<WindProfile, WindProfileRoot> {
	public WindProfileManager(WindProfileRoot root) {
		super(root, WindProfile.class);
	}
}
