/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): a snapshot of
 * who references whom in domain D. Objects that are IDirectDependent declare their references;
 * other objects have their instance fields scanned (fields marked SkipDep, and the object's own
 * children, are passed by).
 * Subclasses tell how the domain's objects nest. */
package thunderheadeng.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

public abstract class DepSnapshot<D>
	{
	/** Receives a reference: src references target through a link of the given kind. */
	@FunctionalInterface
	public interface RefConsumer<SrcT, RefT>
		{
		void accept (SrcT src, DLink link, RefT target);
		}

	private final D d_domain;
	private final Predicate<Object> d_interesting;
	private final DepList<D> d_list = new DepList<> (this);
	private final Set<Object> d_visited = Collections.newSetFromMap (new IdentityHashMap<>());
	private final List<Dependency<D, ?, ?, ?>> d_all = new ArrayList<>();
	private final Map<Object, Set<Dependency<D, ?, ?, ?>>> d_byTarget = new IdentityHashMap<>();

	/** @param interesting the referenced objects to record; references to others are dropped */
	protected DepSnapshot (D domain, Predicate<Object> interesting)
		{
		d_domain = domain;
		d_interesting = interesting;
		}

	/** @param interestingTargets the referenced objects to record; all when empty */
	protected DepSnapshot (D domain, Collection<?> interestingTargets)
		{
		this (domain, interestingTargets.isEmpty() ? o -> true : identitySet (interestingTargets)::contains);
		}

	private static Set<Object> identitySet (Collection<?> objs)
		{
		Set<Object> set = Collections.newSetFromMap (new IdentityHashMap<>());
		set.addAll (objs);
		return set;
		}

	/** The objects nested in obj (e.g. a group's members), which start walks into. */
	protected abstract Collection<?> getChildren (Object obj);

	public D getDomain()
		{
		return d_domain;
		}

	/** Takes the references of objs and of all their descendants; root itself is not taken. */
	public void start (Object root, Collection<?> objs)
		{
		d_visited.add (root);
		objs.forEach (this::walk);
		}

	private void walk (Object obj)
		{
		if (obj != null && snapshot (obj))
			getChildren (obj).forEach (this::walk);
		}

	/** Takes the references of the given objects only, not of their descendants. */
	public void takeSnapshot (Collection<?> objs)
		{
		for (Object obj : objs)
			if (obj != null)
				snapshot (obj);
		}

	@SuppressWarnings ("unchecked")
	private boolean snapshot (Object obj)
		{
		if (!d_visited.add (obj))
			return false;
		if (obj instanceof IDirectDependent<?> dd)
			((IDirectDependent<D>) dd).takeDepSnapshot (d_list);
		else
			scanFields (obj);
		return true;
		}

	private void scanFields (Object obj)
		{
		// a container holding its own members (e.g. in an index of them) nests them: not a reference
		Set<Object> own = identitySet (getChildren (obj));
		for (Class<?> c = obj.getClass(); c != null && !isPlatform (c); c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				{
				if (Modifier.isStatic (f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent (SkipDep.class) || !f.trySetAccessible())
					continue;
				try
					{
					Object val = f.get (obj);
					if (val instanceof Collection<?> coll)
						coll.forEach (v -> recordField (obj, v, own));
					else if (val instanceof Map<?, ?> map)
						map.forEach ((k, v) -> { recordField (obj, k, own); recordField (obj, v, own); });
					else if (val != null && val.getClass().isArray() && !val.getClass().getComponentType().isPrimitive())
						for (int i = 0; i < Array.getLength (val); ++i)
							recordField (obj, Array.get (val, i), own);
					else
						recordField (obj, val, own);
					}
				catch (IllegalAccessException e)
					{
					// not readable: holds no reference we can see
					}
				}
		}

	private static boolean isPlatform (Class<?> c)
		{
		String n = c.getName();
		return n.startsWith ("java.") || n.startsWith ("javax.") || n.startsWith ("jdk.") || n.startsWith ("sun.");
		}

	private void recordField (Object src, Object ref, Set<Object> own)
		{
		// plain values (strings, numbers, enums) are not references to objects
		if (ref != null && ref != src && !own.contains (ref) && !ref.getClass().isEnum() && !isPlatform (ref.getClass()))
			record (src, ref, DLink.WEAK, null);
		}

	@SuppressWarnings ({"unchecked", "rawtypes"})
	void record (Object src, Object ref, DLink link, DependencyCallback<?, ?, ?> callback)
		{
		if (ref == null || !d_interesting.test (ref))
			return;
		Dependency<D, ?, ?, ?> dep = new Dependency (d_domain, src, ref, link, callback);
		if (d_byTarget.computeIfAbsent (ref, r -> new LinkedHashSet<>()).add (dep))
			d_all.add (dep);
		}

	/** The recorded references to ref, from every source. */
	@SuppressWarnings ({"unchecked", "rawtypes"})
	public <RefT> Set<Dependency<D, ? extends IDirectDependent<D>, ? super Object, ? super RefT>> getDependents (RefT ref)
		{
		Set deps = d_byTarget.get (ref);
		return deps == null ? Collections.emptySet() : Collections.unmodifiableSet (deps);
		}

	/** Every object that something references. */
	public Set<Object> getAllDirectDependedOn()
		{
		Set<Object> result = new LinkedIdentityHashSet<>();
		d_all.forEach (dep -> result.add (dep.target));
		return result;
		}

	/** Hands each recorded reference from a srcType source to a refType target accepted by test to refs. */
	public <S, R> void getObjReferences (Class<S> srcType, Class<R> refType, Predicate<? super R> test, RefConsumer<? super S, ? super R> refs)
		{
		for (Dependency<D, ?, ?, ?> dep : d_all)
			if (srcType.isInstance (dep.source) && refType.isInstance (dep.target) && test.test (refType.cast (dep.target)))
				refs.accept (srcType.cast (dep.source), dep.link(), refType.cast (dep.target));
		}
	}
