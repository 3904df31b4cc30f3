package evdator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepCallback.GetReplacementFilter;
import thunderheadeng.dependencies.DepCallback.ReplaceDep;
import thunderheadeng.dependencies.DepCallback.ReplaceDependencyVal;
import thunderheadeng.dependencies.DepCallback.StreamRefs;
import thunderheadeng.dependencies.DepSnapshot.RefConsumer;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Static helpers that find which objects reference which, and build DepCallback instances whose
 * replacement handler records undo, then writes the new value back into a TypedProp.
 */
public class Dependencies {
    
    /**
     * Gets all objects which reference objects accepted by {@code referencedTest}.
     * @param md EvdatorData instance
     * @param referencedTest Objects that we're checking to be referenced.
     * @param references Specification of references. srcObj references {@code myref}.
     */
    public static void getObjReferences(EvdatorData md, Predicate<? super IMerlinObj> referencedTest, RefConsumer<? super IMerlinObj,? super IMerlinObj> references) {
        Dependencies.getObjReferences(md, Predicates.<Class<? extends IMerlinObj>>alwaysTrue(), referencedTest, references);
    }
    /**
     * Gets all referenced objects of the specified type which are accepted by {@code referencedTest}.
     * @param <T> Type of possible saved values (i.e. obj = (T)myrefToObj)
     * @param md EvdatorData instance
     * @param type Type of the referenced objects.
     * @param referencedTest Referenced object.
     * @return Set of {@code T}.
     */
    public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(EvdatorData md, Class<T> type, Predicate<? super T> referencedTest) {
        LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
        // The casts to T hold because the class test accepts only objects whose runtime class is
        // assignable to type. The result keeps identity and insertion order, so an object reached
        // through several references appears once.
        Dependencies.getObjReferences(md, (Class<? extends IMerlinObj> t) -> type.isAssignableFrom(t), (Object o) -> referencedTest.test((T)o), (src,link,target) -> result.add((T)target));
        return result;
    }
    /**
     * Gets all objects which reference objects of the specified type accepted by {@code referencedTest}.
     * @param <T> Type of possible saved values (i.e. obj = (T)myrefToObj)
     * @param md EvdatorData instance
     * @param type Type of the referenced objects.
     * @param referencedTest Referenced object.
     * @param references Specification of dependencies. srcObj references {@code myref}.
     */
    public static <T> void getObjReferences(EvdatorData md, Class<T> type, Predicate<? super T> referencedTest, RefConsumer<? super IMerlinObj, ? super T> references) {
        // Same unchecked cast as above. The class test filters targets before the consumer sees
        // them, so the consumer only receives instances of type.
        Dependencies.getObjReferences(md, (Class<? extends IMerlinObj> t) -> type.isAssignableFrom(t), (Object o) -> referencedTest.test((T)o), (src,link,target) -> references.accept(src, link, (T)target));
    }
    /**
     * Gets all objects which reference objects accepted by {@code types} and {@code referencedTest}.
     * @param md EvdatorData instance
     * @param types Accepted classes of the referenced objects.
     * @param referencedTest Objects that we're checking to be referenced.
     * @param references Specification of references. srcObj references {@code myref}.
     */
    public static void getObjReferences(EvdatorData md, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, RefConsumer<? super IMerlinObj,? super IMerlinObj> references) {
        Predicate<Object> test = toPredicate(types, referencedTest);
        EvdatorDepSnapshot deps = new EvdatorDepSnapshot(md, test);
        // Walks every child of the data, so any object in the model can be a source. The same
        // predicate is given to the snapshot and to the query.
        deps.start(md, md.getChildren());
        deps.getObjReferences(
                IMerlinObj.class,
                IMerlinObj.class, 
                test, 
                references
        );
    }
    /**
     * Where Predicates reports a predicate as always true or always false, a constant is used
     * instead of a per-object test. objTest casts without checking, so it must only see objects
     * that typeTest has already accepted.
     */
    private static Predicate<Object> toPredicate(Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest) {
        Predicate<Object> typeTest = 
                Predicates.alwaysTrue(types) 
                ? (o -> o instanceof IMerlinObj)
                : Predicates.alwaysFalse(types)
                ? Predicates.alwaysFalse()
                : (o -> o instanceof IMerlinObj && types.test(((IMerlinObj)o).getClass()));
        Predicate<Object> objTest = 
                Predicates.alwaysTrue(referencedTest) 
                ? Predicates.alwaysTrue()
                : Predicates.alwaysFalse(referencedTest)
                ? Predicates.alwaysFalse()
                : (o -> referencedTest.test((IMerlinObj)o));
        return Predicates.and(typeTest, objTest);
    }
    /**
     * Gets the references held by the specified source objects.
     * @param <T> Type of possible reference values.
     * @param vd EvdatorData instance.
     * @param sourceObjs Objects whose references are collected.
     * @param type Type of the referenced objects.
     * @param referencedTest Objects that we're checking to be referenced.
     * @param references Specification of references. srcObj references {@code myref}.
     */
    public static <T extends IMerlinObj> void getObjReferences(EvdatorData vd, Collection<? extends IMerlinObj> sourceObjs, Class<T> type, Predicate<? super T> referencedTest, RefConsumer<? super IMerlinObj, ? super T> references) {
        Dependencies.getObjReferences(vd, sourceObjs, (Class<? extends IMerlinObj> t) -> type.isAssignableFrom(t), (Object o) -> referencedTest.test((T)o), (src,link,target) -> references.accept(src, link, (T)target));
    }
    /**
     * Gets the references held by the specified source objects.
     * @param vd EvdatorData instance.
     * @param sourceObjs Objects whose references are collected.
     * @param types Accepted classes of the referenced objects.
     * @param referencedTest Objects that we're checking to be referenced.
     * @param references Specification of references. srcObj references {@code myref}.
     */
    public static void getObjReferences(EvdatorData vd, Collection<? extends IMerlinObj> sourceObjs, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        Predicate<Object> test = toPredicate(types, referencedTest);
        EvdatorDepSnapshot deps = new EvdatorDepSnapshot(vd, test);
        // Unlike the overload that walks all children, only the given source objects are
        // snapshotted. References held by other objects are not reported.
        deps.takeSnapshot(sourceObjs);
        deps.getObjReferences(
                IMerlinObj.class,
                IMerlinObj.class,
                test, 
                references
        );
    }
    
    /**
     * Constructs a dependency where the src->ref property is implicit.
     * @param prop Property that specifies the reference, i.e. src->obj.
     * @param refType Class of the referenced object, i.e. obj = (RefT)myrefToObj
     * @param streamRefs Stream the backrefs, i.e. srcReferenced.obj == referencedObjToModify
     * @param replFilter An object is considered referenced if {@link streamRefs} produces it (src->ref) and it isn't rejected by this filter.
     * @param replaceRef Backref handler. Returns a replacement value, which we then store in {@code prop}.
     */
    public static <SrcT extends IMerlinObj, ValT, RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependency(TypedProp<ValT> prop, DLink link, Class<RefT> refType, StreamRefs<EvdatorData,SrcT,ValT,RefT> streamRefs, Predicate<? super RefT> replFilter, ReplaceDependencyVal<EvdatorData,SrcT,ValT,RefT> replaceRef) {
        // A plain filter is wrapped so that it ignores the data and the source object. A null
        // filter stays null, and the cast selects the GetReplacementFilter overload.
        return Dependencies.newDependency(prop, link, refType, streamRefs, replFilter != null ? ((d_data,srcObj) -> replFilter) : (GetReplacementFilter<EvdatorData, SrcT, RefT>) null, replaceRef);
    }
    /**
     * Constructs a dependency where the src->ref property is implicit.
     * Passes through directly to newDependency().
     * @param prop Property that specifies the reference, i.e. src->obj.
     * @param refType Class of the referenced object, i.e. obj = (RefT)myrefToObj
     * @param streamRefs Stream the backrefs, i.e. srcReferenced.obj == referencedObjToModify
     * @param getReplFilter An object is considered referenced if {@link streamRefs} produces it (src->ref) and it isn't rejected by this filter.
     * @param replaceRef Backref handler. Returns a replacement value, which we then store in {@code prop}.
     */
    public static <SrcT extends IMerlinObj, ValT, RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependencyGeneric(TypedProp<ValT> prop, DLink link, Class refType, RefT unused, StreamRefs<EvdatorData,SrcT,ValT,RefT> streamRefs, GetReplacementFilter<EvdatorData,SrcT,RefT> getReplFilter, ReplaceDependencyVal<EvdatorData,SrcT,ValT,RefT> replaceRef) {
        // refType is a raw Class and the unused argument only fixes RefT. This allows ref types
        // whose Class cannot be written with a type parameter.
        return Dependencies.newDependency(prop, link, refType, streamRefs, getReplFilter, replaceRef);
    }
    /**
     * Constructs a dependency where the src->ref property is implicit.
     * @param prop Property that specifies the reference, i.e. src->obj.
     * @param refType Class of the referenced object, i.e. obj = (RefT)myrefToObj
     * @param streamRefs Stream the backrefs, i.e. srcReferenced.obj == referencedObjToModify
     * @param getReplFilter An object is considered referenced if {@link streamRefs} produces it (src->ref) and it isn't rejected by this filter.
     * @param replaceRef Backref handler. Returns a replacement value, which we then store in {@code prop}.
     */
    public static <SrcT extends IMerlinObj, ValT, RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependency(TypedProp<ValT> prop, DLink link, Class<RefT> refType, StreamRefs<EvdatorData,SrcT,ValT,RefT> streamRefs, GetReplacementFilter<EvdatorData,SrcT,RefT> getReplFilter, ReplaceDependencyVal<EvdatorData,SrcT,ValT,RefT> replaceRef) {
        return new DepCallback<>(link, refType, streamRefs, getReplFilter, new ReplaceDep<>(
                /* getOldVal */ (EvdatorData md, SrcT src) -> {
                    PropValue oval = src.getWithDetails(prop);
                    // The old value is expected to be uniform. This is checked only when
                    // assertions are enabled; otherwise a non-uniform value passes through orElse.
                    assert oval.isUniform();
                    return oval.orElse(null);
                },
                /* preReplacement */ (EvdatorData md, SrcT src, RefT ref) -> {
                    // Runs before setDependency stores the new value, so the undo entry captures
                    // the property as it was.
                    Undo.insertUndoEntry_propRestore(md, src, prop);
                },
                /* setDependency */ (EvdatorData md, SrcT src, ValT val) -> {
                    src.set(prop, val);
                },
                /* calcNewVal */ replaceRef));
    }
    
    /**
     * The property holds the reference itself, so the value and the old reference are the same
     * object. The replacement, which may be null, becomes the new property value.
     */
    public static <SrcT extends IMerlinObj,RefT> DepCallback<EvdatorData,SrcT,RefT,RefT> newDependencyAsValue(TypedProp<RefT> prop, DLink link, Class<RefT> refType, Predicate<? super RefT> replacementFilter) {
        return newDependency(
                prop, 
                link, 
                refType, 
                /* streamRefs */ (md,src,ref) -> Stream.of(ref), 
                replacementFilter, 
                /* replaceRef */ (md,src,val,old,replacement) -> {
                    assert val == old;
                    return replacement;
                }
        );
    }
    
    /**
     * Each element of the set is reported as a separate reference. Replacement goes through
     * replaceSetValue, so the stored set is a new set.
     */
    public static <SrcT extends IMerlinObj,RefT> DepCallback<EvdatorData,SrcT,Set<RefT>,RefT> newDependencyInSet(TypedProp<Set<RefT>> prop, DLink link, Class<RefT> refType, Predicate<? super RefT> replacementFilter) {
        return newDependency(
                prop, 
                link, 
                refType, 
                /* streamRefs */ (md,src,ref) -> ref.stream(), 
                replacementFilter,
                /* replaceRef */ (md,src,val,old,replacement) -> replaceSetValue((Set<RefT>)val, old, replacement)
        );
    }
    /**
     * Returns false without writing when the value is not uniform or does not contain old. In that
     * case a non-null replacement is not added, unlike the Set overload.
     */
    public static <RefT> boolean replaceSetValue(TypedProp<Set<RefT>> prop, IMerlinObj src, RefT old, RefT replacement) {
        PropValue<Set<RefT>> val = src.getWithDetails(prop);
        // if there is no value, or the old value isn't in the set of refs...
        if (!val.isUniform() || !val.get().contains(old)) {
            // then exit. no replacement necessary
            return false;
        }
        Set<RefT> objs = replaceSetValue(val.get(),old,replacement);
        src.set(prop, objs);
        return true;
    }
    /**
     * Works on an identity-based copy, so the caller's set is never modified. If old is absent and
     * replacement is null, the original instance is returned. If old is absent but a replacement
     * is given, the replacement is still added.
     */
    public static <RefT> Set<RefT> replaceSetValue(Set<RefT> val, RefT old, RefT replacement) {
        Set<RefT> objs = new LinkedIdentityHashSet<>(val);
        // remove the old val
        if (!objs.remove(old)) {
            // if we had nothing to remove, and no replacement value is given, then exit.
            if (replacement == null) return val;
        }
        if (replacement != null) {
            // and add the replacement val
            objs.add(replacement);
        }
        // use compact sets for empty and single-element results
        if (objs.isEmpty()) {
            // Collections.emptySet and singleton are immutable, so callers must not modify the
            // returned set.
            objs= Collections.<RefT>emptySet();
        } else if (objs.size() == 1) {
            objs = Collections.<RefT>singleton(objs.iterator().next());
        }
        return objs;
    }
    
    public static <SrcT extends IMerlinObj,RefT> DepCallback<EvdatorData,SrcT,IUrn<RefT>,RefT> newDependencyInUrn(TypedProp<IUrn<RefT>> prop, DLink link, Class<RefT> refType, Predicate<? super RefT> replacementFilter) {
        return newDependency(
                prop, 
                link, 
                refType, 
                /* streamRefs */ (md,src,ref) -> ref.stream(), 
                replacementFilter,
                /* replaceRef */ (md,src,urn,old,replacement) -> replaceUrnValue((IUrn<RefT>)urn, old, replacement)
        );
    }
    /**
     * The identity check works because replaceUrnValue returns the same urn only when old is not a
     * key. Any other outcome is written back.
     */
    public static <T> boolean replaceUrnValue(TypedProp<IUrn<T>> prop, IMerlinObj src, T old, T repl) {
        IUrn<T> prev = src.get(prop);
        IUrn<T> result = replaceUrnValue(prev,old,repl);
        if (result == prev) {
            return false;
        } 
        src.set(prop, result);
        return true;
    }
    /**
     * Worked example with weights {A:0.5, B:0.3, C:0.2}. Replacing A with null gives B 0.55 and C
     * 0.45, since 0.5 is split over 2 entries. Replacing A with B gives B 0.8 and C 0.2. Replacing
     * A with a new D gives D 0.5 in A's position. Entries with zero weight are dropped in every
     * case.
     */
    public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, T old, T repl) {
        Map<T,Double> oldDists = urn.getWeights();
        // short-circuit
        if (oldDists.containsKey(old) == false) {
            return urn;
        }
        Map<T,Double> dists = new LinkedIdentityHashMap<>(oldDists.size());
        // weight of the old value that gets spread over the remaining entries
        Double toDistribute = null;
        // A replacement key whose weight is zero counts as absent. That entry is skipped in the
        // loop and the replacement takes old's weight instead.
        boolean containsRepl = (repl != null && oldDists.containsKey(repl) && oldDists.get(repl).doubleValue() != 0d);
        // for each entry in the urn...
        for (Map.Entry<T,Double> entry : oldDists.entrySet()) {
            // if zero probability, skip
            if (entry.getValue() == 0d) continue;
            // if the key matches old
            if (entry.getKey() == old) {
                // then we're either adding the replacement or redistributing
                if (repl != null && !containsRepl) {
                    dists.put(repl, entry.getValue());
                } else {
                    toDistribute = entry.getValue();
                }
            } else {
                // otherwise, just add it unchanged
                dists.put(entry.getKey(), entry.getValue());
            }
        }
        // nothing with a weight is left, so the urn is empty
        if (dists.isEmpty()) {
            // Reached when old was the only weighted entry and there is no replacement, or all
            // weights were zero.
            return new Urn<>();
        }
        if (containsRepl && toDistribute != null) {
            dists.merge(repl, toDistribute, Double::sum);
        } else if (toDistribute != null) {
            // spread evenly over the remaining entries
            double toDist = toDistribute / dists.size();
            // Every remaining entry receives the same share, so relative proportions are not
            // preserved. For example, B and C with weights 0.3 and 0.2 each gain 0.25.
            dists.replaceAll((v,d) -> d+toDist);
        }
        return new InfiniteUrn<>(dists);
    }
    
    /**
     * No replacement filter or handler is given, so this callback only describes a CONTAINED_BY
     * link.
     */
    public static final <SrcT,RefT> DepCallback<EvdatorData, SrcT, RefT, RefT> newDependencyContainedBy(Class<RefT> refType) {
        return new DepCallback<>(DLink.CONTAINED_BY, refType, (md,src,ref) -> Stream.of(ref), (Predicate<? super RefT>) null, null);
    }
    
    public static final <SrcT,RefT> DepCallback<EvdatorData, SrcT, RefT, RefT> newDependencyNoReplace(Class<RefT> refType) {
        // Same as above, but for a STRONG link with no replacement handling.
        return new DepCallback<>(DLink.STRONG, refType, (md,src,ref) -> Stream.of(ref), (Predicate<? super RefT>) null, null);
    }
    
}
