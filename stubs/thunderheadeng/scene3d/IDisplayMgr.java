/* Stand-in for the 3D scene framework's display manager (thunderheadeng.scene3d): keeps the displays of objects of type T. */
package thunderheadeng.scene3d;

import java.util.Collection;

import thunderheadeng.scene3d.transformpreview.ITransformPreview;

public interface IDisplayMgr<T>
	{
	void addDisplays (Collection<? extends T> objs);
	void updateDisplays (Collection<? extends T> objs);
	void removeDisplays (Collection<? extends T> objs);
	void removeAll();
	/** Takes the objects' displays out of their scenes, keeping the displays. */
	void removeFromScene (Collection<? extends T> objs);
	void addToScene (Collection<? extends T> objs);
	void updateVisibility (Collection<? extends T> objs);

	/** Preview of the objects under a transform; copyMgr (may be null) shows copies in copy mode. */
	ITransformPreview getTransformPreview (IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode);
	}
