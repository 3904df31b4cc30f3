/*
 * Gives SelectObjectsForLevel the junctions to choose from, with the command's label and action
 * id.
 */
package evdator.feature.ducts;

import evdator.Intl;
import evdator.actions.SelectObjectsForLevel;

/**
 * Selects the duct junctions within the selected levels.
 */
public class FindJunctionForLevelAction extends SelectObjectsForLevel<Junction> {
	public FindJunctionForLevelAction() {
		// Each call flattens the current duct tree anew.
		super(vd -> vd.getComponentData(DuctObjectsData.GUID).flatten(Junction.class).stream(), Intl.intl("Select HVAC Junctions within Level"), "selectHvacJunctionWithinLevel");
	}
}
