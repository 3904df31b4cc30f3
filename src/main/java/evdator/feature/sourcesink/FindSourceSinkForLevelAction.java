/*
 * Gives the level-selection action every SourceSink flattened from the tree under
 * SourceSinkFeature.GUID as its candidates, together with its menu text and shortcut id.
 */
package evdator.feature.sourcesink;

import evdator.Intl;
import evdator.actions.SelectObjectsForLevel;

/**
 * Selects the sources/sinks within the selected levels.
 */
public class FindSourceSinkForLevelAction extends SelectObjectsForLevel<SourceSink> {
	public FindSourceSinkForLevelAction() {
		super(vd -> vd.getComponentData(SourceSinkFeature.GUID).flatten(SourceSink.class).stream(), Intl.intl("Select Sources/Sinks within Level"), "selectSourceSinkWithinLevel");
	}
}
