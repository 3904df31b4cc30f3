package evdator.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.BasicTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;

import evdator.data.schematics.Floor;

/**
 * A display manager that tracks objects of one type that pass its filter, and keeps one
 * IMerlinDisplay for each of them.
 */
public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {

	/**
	 * Perform a true update, rebuilding the IMerlinDisplays for all objects we track when necessary.
	 * @param events Events which have occurred
	 */
	void update(Events events);

	/**
	 * Rebuild all IMerlinDisplays for all objects we track which exist and pass the filter.<br/>
	 * Call this directly in response to global updates.<br/>
	 */
	void updateAll();

	Class<T> getType();

	Predicate<T> getFilter();

	/**
	 * @param obj The object to find the display for
	 * @return The IMerlinDisplay that handles the object, or null if there is none
	 */
	IMerlinDisplay getDisplay(T obj);

	/**
	 * Pass the underlying model view's updated clipping manager to be referenced when building objects
	 * @param clipMgr The new {@link ClippingDisplayMgr}
	 */
	void updateClipping(ClippingDisplayMgr clipMgr);

	/**
	 * @param o An arbitrary object
	 * @return true if this mgr handles the object, otherwise false
	 */
	default boolean isManaged(Object o) {
		// The isInstance check runs before the cast, so the cast never throws. Objects of other
		// types return false without reaching the filter.
		return getType().isInstance(o) && getFilter().test(getType().cast(o));
	}

	/**
	 * @param obj The object to calculate visibility for
	 * @return null if the object is not explicitly associated with a level
	 */
	Floor getFloorLinkedToVisibility(T obj);

	/**
	 * Gets all {@link ModelScene}s used to track display objects managed by this
	 * @param cons Each ModelScene will be passed as a parameter to this
	 */
	void getScenes(Consumer<ModelScene> cons);

	/**
	 * Gets all {@link ModelScene}s used to render the specified object
	 * @param cons Each ModelScene will be passed as a parameter to this
	 */
	void getScenes(T obj, Consumer<ModelScene> cons);

	/**
	 * Gets objects that represent the specified items in project transform preview mode
	 * @param copyMgr If this is being used in copy mode, this is a manager for the copies
	 * (may be null) 
	 * @param objs Objects previews are being built for
	 * @param copyMode true if these are copies, otherwise false
	 * @return the object with the previews
	 */
	default ITransformPreview getTransformPreview(
		IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode)
	{
		// The default preview is built from this manager's own displays. copyMgr is passed through
		// unchanged and may be null.
		return new BasicTransformPreview<>(this, copyMgr, objs, copyMode);
	}

}
