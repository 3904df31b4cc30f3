package evdator.feature.runsim;

import evdator.feature.Feature;

/**
 * Running the simulation: menu item, toolbar button and shortcut of {@link RunSimulation}.
 */
public class RunSimFeature {
	public static Feature create() {
		return new Feature(new RunSimulation());
	}
}
