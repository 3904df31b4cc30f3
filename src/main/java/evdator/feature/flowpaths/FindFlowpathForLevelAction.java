/*
 * Selects the flow paths on the selected levels; the candidates are every flow path flattened from
 * the flow path component data, and SelectObjectsForLevel does the matching by level.
 */
package evdator.feature.flowpaths;

import evdator.Intl;
import evdator.actions.SelectObjectsForLevel;

/**
 * Selects the flow paths within the selected levels.
 */
public class FindFlowpathForLevelAction extends SelectObjectsForLevel<FlowPath> {
	public FindFlowpathForLevelAction() {
		super(vd -> vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class).stream(), Intl.intl("Select Flow Paths within Level"), "selectFlowPathWithinLevel");
	}
}
