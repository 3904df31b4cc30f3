/*
 * Indexes displayable geometry for spatial queries. Geometry with finite bounds goes into an
 * R-tree, and geometry with null or infinite bounds goes into an identity set that every query
 * reports as intersecting. A separate permanent set marks the entries that reset keeps. All
 * queries funnel into find(test, result, options), which searches the tree unless EXCLUDE_FINITE
 * is set and then scans the infinite set. The typed overloads fold a class check and a predicate
 * into the result callback, and hidden or disabled objects are dropped per hit unless the option
 * bits include them.
 */
package evdator.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

import evdator.EntryPointFactory;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class GeomLocator
{
    /** Option value indicating that invisible geometry should be included in results */
    public static final int INCLUDE_INVISIBLE = 0x1;
    /**
     * Option bits are combined with bitwise or; for example INCLUDE_INVISIBLE | INCLUDE_DISABLED
     * (0x3) reports every hit without visibility or enabled checks.
     */
    public static final int INCLUDE_DISABLED = 0x2;
    /**
     * Skips the R-tree search, so only geometry held in the infinite set is reported.
     */
    public static final int EXCLUDE_FINITE = 0x4;

    private final EvdatorData d_data;

    /**
     * Geometry whose bounds were finite when it was added, keyed by those bounds.
     */
    private final RTree<IDisplayableGeomSrc> d_finite;
    /**
     * Geometry with null or infinite bounds; it is never spatially tested.
     */
    private final Set<IDisplayableGeomSrc> d_infinite;
    /**
     * Membership flag only: each entry here also lives in d_finite or d_infinite.
     */
    private final Set<IDisplayableGeomSrc> d_permanent;

    public GeomLocator(EvdatorData data)
    {
        d_data = data;
        d_finite = new RTree<>( 2, 0x10);
        d_infinite = new LinkedIdentityHashSet();
        d_permanent = new LinkedIdentityHashSet();
    }

    public AABox getBounds() { return d_finite.getBoundingBox(); }

    // returns null for objects held as infinite geometry
    public AABox getBounds(Object obj)
    {
        // Non-geometry objects also get null; finite objects get the box the tree holds for them,
        // which changes only through add or update.
        if (obj instanceof IDisplayableGeomSrc && ! d_infinite.contains(obj))
            return d_finite.getBounds((IDisplayableGeomSrc) obj);
        else
            return null;
    }

    // lets callers batch many removals without condensing the tree after each one
    public void pauseCondensing() { d_finite.pauseCondensing(); }
    public void resumeCondensing() { d_finite.resumeCondensing(); }

    public void add(IDisplayableGeomSrc geom, boolean permanent)
    {
        // Bounds are read once here, so later geometry changes need update to re-index the object.
        AABox bounds = geom.getBounds();

        if (bounds == null || bounds.isInfinite())
            d_infinite.add( geom);
        else
            d_finite.insert( bounds, geom);

        if (permanent)
            d_permanent.add( geom);
    }

    public boolean remove( IDisplayableGeomSrc geom)
    {
        pauseCondensing();

        boolean result = true;

        // Permanence is cleared first so a removed object cannot survive a later reset.
        d_permanent.remove( geom);
        // The infinite set is tried first; only when the object is not there does the result come
        // from the tree removal.
        if (! d_infinite.remove( geom))
            result = d_finite.remove( geom);

        resumeCondensing();

        return result;
    }

    public boolean remove( Collection<? extends IDisplayableGeomSrc> searchGeom)
    {
        pauseCondensing();

        boolean result = true;
        // The &= operator does not short-circuit, so every element is removed even after a
        // failure; an empty collection returns true.
        for ( IDisplayableGeomSrc snapper : searchGeom)
            result &= remove( snapper);

        resumeCondensing();

        return result;
    }

    // re-inserts the geometry with its current bounds, keeping its permanent flag
    public void update(IDisplayableGeomSrc geom)
    {
        // The flag must be read before remove, because remove clears it from d_permanent.
        boolean permanent = d_permanent.contains( geom);
        remove( geom);
        add( geom, permanent);
    }

    public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options)
    {
        if ((options & EXCLUDE_FINITE) == 0)
            find( test, result, d_finite, options);
        find( test, result, d_infinite, options);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(
        ITest<AABox> test, Class<T> type, int options)
    {
        return find( test, type, Predicates.alwaysTrue(), options);
    }

    public <T extends IDisplayableGeomSrc> void find(
        ITest<AABox> test, Class<T> type, int options, Consumer<? super T> result)
    {
        find( test, type, Predicates.alwaysTrue(), options, result);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(
        ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options)
    {
        List<T> result = new ArrayList<>();
        // Hits are appended in the order the searches report them.
        find( test, type, filter, options, result::add);
        return result;
    }

    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options, Consumer<? super T> result )
    {
        find( test,
            (geom, containment) -> {
                    // Containment is ignored; objects of other classes or failing the filter are
                    // silently dropped.
                    if (type.isInstance( geom) && filter.test( type.cast( geom)))
                        result.accept( type.cast( geom));
                },
                options);
    }


    private void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, RTree<IDisplayableGeomSrc> finiteGeom, final int options)
    {
        IResult<? super IDisplayableGeomSrc> res = result;
        // The wrapper is built only when at least one check is needed; with both include bits set,
        // hits pass straight to the caller.
        if ((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0)
            res = new IResult<IDisplayableGeomSrc>()
                {
                    @Override public void mark(IDisplayableGeomSrc obj, Containment ctmt)
                    {
                        if ((options & INCLUDE_INVISIBLE) == 0 && ! isVisible( obj))
                            return;

                        if ((options & INCLUDE_DISABLED) == 0 && ! isEnabled( obj))
                            return;

                        result.mark( obj, ctmt);
                    }
                };

        finiteGeom.find(test, res);
    }

    public boolean isInfinite(IDisplayableGeomSrc src) { return d_infinite.contains( src); }

    private void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, Set<IDisplayableGeomSrc> infiniteGeom, int options)
    {
        // The test is not consulted: each stored object that passes the option checks is marked
        // INTERSECTS.
        for ( IDisplayableGeomSrc geom : infiniteGeom)
            if (! ((options & INCLUDE_INVISIBLE) == 0 && ! isVisible( geom)) &&
                ! ((options & INCLUDE_DISABLED) == 0 && ! isEnabled( geom)))
                result.mark( geom, Containment.INTERSECTS);
    }

    private boolean isVisible(IDisplayableGeomSrc geom)
    {
        return EntryPointFactory.get( geom).isVisible( d_data, geom);
    }

    protected boolean isEnabled(IDisplayableGeomSrc obj)
    {
        if (obj instanceof IMerlinObj) {
            IMerlinObj mobj = (IMerlinObj) obj;
            // An IMerlinObj with no ENABLED value counts as enabled, as does any other kind of
            // object.
            return mobj.getWithDetails(EvdatorData.ENABLED).orElse( true);
            }
        else
            return true;
    }

    // drops all geometry that was not added as permanent
    public void reset()
    {
        // d_permanent itself is left intact, so permanent geometry keeps its flag across resets.
        d_finite.removeIf( Filters.reject( d_permanent));
        d_infinite.removeIf( Filters.reject( d_permanent));
    }
}
