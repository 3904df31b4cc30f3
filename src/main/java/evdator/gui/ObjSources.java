package evdator.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

import evdator.EntryPointFactory;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.CompositeFeatureGuid;
import evdator.util.MerlinUtil;

/**
 * Helper methods for constructing Merlin ObjSource objects.
 *
 *
 * @see ObjSource
 */
public class ObjSources
{
    /**
     * Returns an ObjSource of the given type from the data model. Equivalent to:
     * <p>
     * <pre>
     * ObjSources.fromModelRobust( data, type, nullName, obj -&gt; true, obj -&gt; 0, null, new T[0] )
     * </pre>
     *
     * @param data    The data model.
     * @param type    The type of objects to be in the ObjSource.
     * @param nullName What to call a null object if a null object should be included. If null, a null
     *                object will not be included.
     * @param <T>     The type of objects to be in the ObjSource.
     * @return the fetched ObjSource.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final EvdatorData data,
            final Class<T> type,
            final String nullName)
    {
        return ObjSources.fromModelRobust(data, type, nullName, Predicates.alwaysTrue());
    }

    /**
     * Returns an ObjSource of the given type from the data model. Equivalent to:
     * <p>
     * <pre>
     * ObjSources.fromModelRobust( data, type, nullName, filter, obj -&gt; 0, null, new T[0] )
     * </pre>
     *
     * @param data    The data model.
     * @param type    The type of objects to be in the ObjSource.
     * @param nullName What to call a null object if a null object should be included. If null, a null
     *                object will not be included.
     * @param filter  A filter to determine if a member is available and should be included in the list.
     * @param <T>     The type of objects to be in the ObjSource.
     * @return the fetched ObjSource.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final EvdatorData data,
            final Class<T> type,
            final String nullName, final Predicate<? super T> filter)
    {
        // T[] cannot be created generically. An empty IMerlinObj array stands in for it, which is
        // safe to cast because it holds no elements and is only streamed.
        return ObjSources.fromModelRobust(data, type, nullName, filter, obj -> 0, null, (T[]) new IMerlinObj[0]);
    }

    /**
     * Returns an ObjSource of the given type from the data model. Special values can be included.
     *
     * @param vd          The data model.
     * @param type        The type of objects to be in the ObjSource.
     * @param nullName     What to call a null object if a null object should be included. If null, a null
     *                    object will not be included.
     * @param filter      A filter to determine if a member is available and should be included in the list.
     * @param getFontStyle A function to determine the font style for an item.
     * @param nonNullSorter     A sort to apply to non-null values, or null for normal sorting.
     * @param specialValues A set of values to include forcibly and not sort into the collection.
     * @param <T>         The type of objects to be in the ObjSource.
     * @return the fetched ObjSource.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final EvdatorData vd,
            final Class<T> type,
            final String nullName,
            final Predicate<? super T> filter,
            final ToIntFunction<T> getFontStyle,
            final Comparator<T> nonNullSorter,
            final T... specialValues)
    {
        // Materials are read from the materials tree. Every other type is gathered from every
        // Composite child of the model. The test is exact class equality, so a Material subclass
        // takes the general branch.
        final Supplier<Stream<? extends T>> getBaseObjs = () ->
        {
            Stream<? extends T> stream;
            if (type.equals(Material.class))
            {
                stream = vd.materials.flatten(type, filter).stream();
            }
            else
            {
                stream = vd.getChildren().stream()
                        .filter(member -> member instanceof Composite)
                        .map(member -> (Composite) member)
                        .flatMap(comp -> comp.flatten(type, filter).stream());
            }

            // The default sorter is built from the values themselves, so the stream must be
            // collected into a list before it can be sorted.
            if (nonNullSorter == null)
            {
                final ArrayList<? extends T> values = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                final Comparator<T> sort = MerlinUtil.getSorter(vd, values);
                Collections.sort(values, sort);
                return values.stream();
            }

            return stream.sorted(nonNullSorter);
        };

        // The order is: the null entry, then the special values as given, then the sorted model
        // objects. Special values are not sorted and not checked against the model objects, so one
        // that also lives in the model appears twice.
        final Supplier<Stream<? extends T>> getObjs = () ->
        {
            Stream<? extends T> result = Stream.empty();

            // The null entry is skipped when a special value is already null, so the list never
            // shows two nulls.
            if ((nullName != null) && Stream.of(specialValues).noneMatch(v -> v == null))
            {
                result = Stream.of((T) null);
            }
            result = Stream.concat(result, Stream.of(specialValues));
            // The supplier queries the model again on every call, so each listing reflects the
            // current data and gets a fresh single-use stream.
            return Stream.concat(result, getBaseObjs.get());
        };

        // An object that has a root composite is named relative to that root. Null and rootless
        // objects are named against the whole model.
        final ObjSource.IFormat<T> baseFormatter = (obj, bc) ->
        {
            final Composite<?> root =
                    (obj != null) ? EntryPointFactory.get(obj).getRootComposite(vd) : null;
            if (root != null)
            {
                return MerlinUtil.getName(root, obj, bc);
            }

            return MerlinUtil.getName(vd, obj, bc);
        };

        // When a null label is given, only the null entry shows it; non-null values still go
        // through baseFormatter.
        final ObjSource.IFormat<T> format = (nullName == null) ? baseFormatter : (v, bc) ->
        {
            return (v == null) ? nullName : baseFormatter.apply(v, bc);
        };

        return new ObjSource<>(type, format, getFontStyle, getObjs, true);
    }

    /**
     * Returns an ObjSource with the given type, using the given Composite as a root.
     *
     * @param vd          The data model.
     * @param root        The root to search for sources.
     * @param clazz       The class of objects to include in the Collection.
     * @param availFilter A filter to determine if a member is available and should be included in the list.
     * @param <T>         The class of objects to include.
     *
     * @return the fetched ObjSource.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromRoot(
            final EvdatorData vd,
            final Composite<? extends IMerlinObj> root,
            final Class<T> clazz,
            final Predicate<? super T> availFilter)
    {
        return ObjSources.fromRoot(vd, root, clazz, availFilter, null);
    }

    /**
     * Returns an ObjSource with the given type, using the given Composite as a root, sorted by
     * either the given comparator or the default Merlin sorter.
     *
     * @param vd          The data model.
     * @param root        The root to search for sources.
     * @param clazz       The class of objects to include in the Collection.
     * @param availFilter A filter to determine if a member is available and should be included in the list.
     * @param sorter      The comparator to use for sorting objects.
     * @param <T>         The class of objects to include.
     *
     * @return the fetched ObjSource.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromRoot(
            final EvdatorData vd,
            final Composite<? extends IMerlinObj> root,
            final Class<T> clazz,
            final Predicate<? super T> availFilter,
            final Comparator<T> sorter)
    {
        // A null availFilter means every object of clazz is accepted.
        final Predicate<? super T> filter = (availFilter == null) ? Filters.acceptAll(clazz) : availFilter;

        // Names are given relative to root, and every item gets font style 0. The list is rebuilt
        // from root on each call.
        return new ObjSource<>(clazz, (obj, bc) -> MerlinUtil.getName(root, obj, bc), obj -> 0,
                               () ->
                               {
                                   final Stream<T> stream = root.flatten(clazz, filter).stream();
                                   if (sorter == null)
                                   {
                                       final ArrayList<T> objs = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                                       final Comparator<T> sort = MerlinUtil.getSorter(vd, objs);
                                       Collections.sort(objs, sort);
                                       return objs.stream();
                                   }
                                   else
                                   {
                                       return stream.sorted(sorter);
                                   }
                               }, true);
    }

    /**
     * Builds an ObjSource consisting of the floors present in the data model.
     *
     * @param vd      The data model to get information from.
     * @param nullName What to call a null object if it's included, or null to exclude a null.
     * @return The fetched ObjSource.
     */
    public static ObjSource<Floor> getFloors(final EvdatorData vd, final String nullName)
    {
        // Levels are ordered by working Z, ascending, rather than by name.
        return ObjSource.includeNull(Floor.class, nullName,
                                     (obj, bc) -> MerlinUtil.getName(vd.floors, obj, bc), obj -> 0,
                                     (f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()),
                                     () -> vd.floors.flatten(Floor.class).stream(), true);
    }

    /**
     * Builds an ObjSource consisting of the zones present in the data model.
     *
     * @param vd      The data model to get information from.
     * @param nullName What to call a null object if it's included, or null to exclude a null.
     * @return The fetched ObjSource.
     */
    public static ObjSource<ISchematicRoom> getZones(final EvdatorData vd, final String nullName)
    {
        return ObjSources.includeNull(ISchematicRoom.class, nullName,
                                      (obj, bc) -> MerlinUtil.getName(vd.floors, obj, bc), obj -> 0,
                                      () -> vd.floors.flatten(ISchematicRoom.class).stream());
    }

    /**
     * Builds an ObjSource consisting of the materials present in the data model.
     *
     * @param vd      The data model to get information from.
     * @param nullName What to call a null object if it's included, or null to exclude a null.
     * @return The fetched ObjSource.
     */
    public static ObjSource<Material> getMaterials(final EvdatorData vd, final String nullName)
    {
        return ObjSources.includeNull(Material.class, nullName,
                                      (obj, bc) -> MerlinUtil.getName(vd.materials, obj, bc), obj -> 0,
                                      () -> vd.materials.flatten(Material.class).stream());
    }

    /**
     * Builds an ObjSource consisting of components of the given type present in the data model.
     *
     * @param vd      The data model to get information from.
     * @param guid    The component type to include.
     * @param nullName What to call a null object if it's included, or null to exclude a null.
     * @param <RootT> The type of root associated with this type of component.
     * @param <ObjT>  The type of objects the component will contain.
     *
     * @return The fetched ObjSource.
     */
    public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj> ObjSource<ObjT> getFeature(
            final EvdatorData vd,
            final CompositeFeatureGuid<RootT, ObjT> guid,
            final String nullName)
    {
        return ObjSources.includeNull(guid.objType, nullName, (obj, bc) ->
                                              MerlinUtil.getName(vd.getComponentData(guid), obj, bc), obj -> 0,
                                      () -> vd.getComponentData(guid).flatten(guid.objType).stream());
    }

    /**
     * Convenience function to set up an ObjSource with a null value included.
     *
     * @param type The type of object to be in the Merlin system.
     * @param nullName What to call a null object, or null to indicate that nulls should not be included.
     * @param nonNullFormat A formatter function for non-null values.
     * @param getFontStyle A function to determine the font style of non-null values.
     * @param getNonNullObjs A supplier to fetch real objects.
     * @param <ObjT> The type of object to be in the Merlin system.
     *
     * @return the fetched ObjSource.
     */
    public static <ObjT extends IMerlinObj> ObjSource<ObjT> includeNull(
            final Class<ObjT> type,
            final String nullName,
            final ObjSource.IFormat<ObjT> nonNullFormat,
            final ToIntFunction<ObjT> getFontStyle,
            final Supplier<? extends Stream<? extends ObjT>> getNonNullObjs)
    {
        // Non-null values are sorted by the text nonNullFormat gives them with bc false. The raw
        // Supplier cast drops the wildcard so the supplier can be passed on; the cast is
        // unchecked.
        return ObjSource.includeNull(type, nullName, nonNullFormat, getFontStyle,
                                     MerlinUtil.sortByName(obj -> nonNullFormat.apply(obj, false)),
                                     (Supplier) getNonNullObjs, true);
    }
}
