package evdator.feature.plot;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that offers plots: its actions (UIHooks) are listed by the plot toolbar
 * button, in the order of their sequence numbers.
 */
public interface IPlotSrc {
	void addPlotActions(GroupedSequence root);
}
