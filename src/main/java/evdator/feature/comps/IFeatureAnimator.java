package evdator.feature.comps;

import thunderheadeng.animate.IAnimator;

import evdator.events.NonModifyingEvent;

/**
 * A feature component that animates its objects over the time of the results: the model view's
 * playback calls {@link #update} with each time shown, and the time range of all animators sets
 * the range of the playback.
 */
public interface IFeatureAnimator extends IAnimator {

	/** Change reported on the model when the frames of an animator changed (it does not modify the model). */
	Object ANIMATION_CHANGED = new NonModifyingEvent("ANIMATION_CHANGED");
}
