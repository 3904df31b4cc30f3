package evdator.mv.tools;

import thunderheadeng.units.UnitPoint3D;

import evdator.geom.IMerlinGeomSrc;

/**
 * Told about the points the user picks in the model view while point picking runs
 * ({@link evdator.mv.ModelView#startChoosingPoints}).
 */
public interface IPointPickListener {
	/** A point was picked; source is the object under it, or null where nothing was hit. */
	void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

	/** Point picking ended. */
	void stopPicking();
}
