package evdator.geom;

import java.util.Set;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.data.EvdatorData;

/**
 * The spatial index of a model's geometry sources. Moved sources are re-indexed lazily: before the
 * index is next used.
 */
public class GeomLocation {
	private final GeomLocator d_locator;
	private final Set<IMerlinGeomSrc> d_dirty = new LinkedIdentityHashSet<>();

	public GeomLocation(EvdatorData md) {
		d_locator = new GeomLocator(md);
	}

	/** The index, with all changed sources re-indexed. */
	public GeomLocator getLocator() {
		updateDirty();
		return d_locator;
	}

	public synchronized void add(IMerlinGeomSrc src) {
		d_dirty.remove(src);
		d_locator.remove(src);
		d_locator.add(src, false);
	}

	public synchronized void remove(IMerlinGeomSrc src) {
		d_dirty.remove(src);
		d_locator.remove(src);
	}

	/** Marks the geometry of src as changed. */
	public synchronized void update(IMerlinGeomSrc src) {
		d_dirty.add(src);
	}

	/** Re-indexes the sources whose geometry changed. */
	public synchronized void updateDirty() {
		if(d_dirty.isEmpty())
			return;
		d_locator.pauseCondensing();
		for(IMerlinGeomSrc src : d_dirty)
			d_locator.update(src);
		d_locator.resumeCondensing();
		d_dirty.clear();
	}

	/** The indexed bounds of obj; null when it is not indexed or unbounded. */
	public AABox getBounds(Object obj) {
		return getLocator().getBounds(obj);
	}
}
