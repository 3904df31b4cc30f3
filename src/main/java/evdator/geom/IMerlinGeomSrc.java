/*
 * Supplies default picking, bounds, transform and z-range behaviour for geometry sources whose
 * shape is held in a geometry node read by getGeom and replaced by setGeom. Picking overloads
 * without display properties pass NO_DISP_PROPS, and both ray and box picking delegate to
 * IPickable's static helpers with a supplier that builds the pick geometry on demand.
 */
package evdator.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc
{
    /**
     * Zero curve and face error and no wireframe; used when a pick call supplies no display
     * properties.
     */
    static IDisplayProps NO_DISP_PROPS = new IDisplayProps() {
            @Override public double getCurveError() { return 0; }
            public double getFaceError() { return 0; }
            @Override public boolean isWireframe(Object key) { return false; }
        };

    // default implementation
    default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
        // Ignores both arguments and wraps the current geometry with DEF_PROPS; implementers
        // override this when pick geometry should depend on display settings.
        return new DisplayGeom( getGeom(), DEF_PROPS);
    }

    /**
     * Recomputed from the geometry on each call into a fresh box, so it tracks setGeom without
     * caching.
     */
    @Override default AABox getBounds() { return getGeom().getBoundingBox( new AABox()); }

    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
                            Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        pickPoints( isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS);
    }

    @Override
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
                            Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops)
    {
        // The supplier defers building pick geometry until IPickable asks for it, and progress is
        // reported through isects.validate.
        IPickable.pickPoints( this, () -> getPickGeom( dprops, isects::validate),
                              isects, filter, rayBegin, rayDirN, maxDist, tester);
    }

    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
    {
        pickBox( result, filter, region, NO_DISP_PROPS);
    }

    @Override
    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps)
    {
        // Box picking has no progress reporting, so an empty callback is passed.
        IPickable.pickBox( this, () -> getPickGeom( dispProps, () -> {}), result, filter, region);
    }

    default void getAll(Consumer<Object> result, IIsectFilter filter) {
        if (filter.acceptPickObject( this))
            result.accept( this);
    }

    default void transform(TransformInfo ti)
    {
        // Returning early avoids building and setting a new node for a no-op transform.
        if (ti.isIdentity())
            return;

        IGeomNode geom = getGeom().transform( ti);
        setGeom( geom);
    }

    // convenience method for fetching the min/max z of geom
    default double[] getSetZBounds()
    {
        // Yields {minZ, maxZ}; for example a box spanning z 0 to 3 gives {0.0, 3.0}.
        AABox bounds = getBounds();
        return new double[] { bounds.getMinZ(), bounds.getMaxZ() };
    }
}
