/*
 * Finds geometry near a point, supplying a box test and a result collector that match the test and
 * result parameters of GeomLocator's find. The test checks each bounding box against a sphere of
 * radius tol around loc. The result records every marked object of the requested class that passes
 * the filter, keyed by identity in insertion order, each as a vertex hit at loc.
 */
package evdator.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

public class PointGeomFinder<T extends IDisplayableGeomSrc>
{
    public final ITest<AABox> test;
    public final IResult<IDisplayableGeomSrc> result;

    public PointGeomFinder(Point3d loc, double tol, Class<T> type)
    {
        // Filters.acceptAll(type) is used as the filter, so only the class check limits hits.
        this( loc, tol, type, Filters.acceptAll( type)); 
    }

    public PointGeomFinder(Point3d loc, double tol, Class<T> type, Predicate<T> filter)
    {
        test = new ITest<AABox>() {
                @Override public Containment test(AABox bounds)
                {
                    // The check works on bounding boxes only, so a box touching the sphere
                    // qualifies even when the shape inside lies farther than tol from loc.
                    return Inter3D.testSphereAABB( loc, tol, bounds.getMin(), bounds.getMax());
                }
            };

        result = new Result<T>( loc, type, filter);
    }


    @SuppressWarnings("unchecked")
    public Map<T, IsectInfo> getResults() { return ((Result<T>) result).d_isects; }

    private static class Result<T extends IDisplayableGeomSrc> implements IResult<IDisplayableGeomSrc>
    {
        private final Map<T, IsectInfo> d_isects = new LinkedIdentityHashMap<>();
            private final Point3d loc;
            private final Class<T> type;
            private final Predicate<T> filter;


        public Result(Point3d loc, Class<T> type, Predicate<T> filter)
        {
            this.loc = loc;
            this.type = type;
            this.filter = filter;
        }

        @Override public void mark(IDisplayableGeomSrc geom, Containment ctmt) {
            // Containment is ignored and every hit is placed at the query point rather than on the
            // geometry; marking the same object twice replaces its earlier entry.
            if (type.isInstance( geom) && filter.test( type.cast( geom)))
                d_isects.put( type.cast( geom),
                              new IsectInfo( GeomType.VERTEX, geom, loc, () -> new Point( loc),
                                             null, IPrimElements.NONE, IPrimProps.DEF, null)); }
    }
}
