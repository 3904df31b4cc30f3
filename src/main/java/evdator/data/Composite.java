package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.props.PropertyDefs;
import evdator.util.MerlinUtil;

/**
 * Base class for composite/group nodes in the domain model.
 */
public class Composite<DataT extends IMerlinObj> extends NamedMerlinObj implements IMerlinObj {

	static final long serialVersionUID = 1L;

	/**
	 * Storage for these props is set up by initStorage, and the props of NamedMerlinObj are
	 * inherited.
	 */
	public static final PropertyDefs<Composite<? extends IMerlinObj>> PROP_TYPES = PropertyDefs
			                                                                               .defsInheritStorageAndProps(theUtil.makeGeneric(Composite.class),
					                                                                               Composite::initStorage,
					                                                                               NamedMerlinObj.PROP_TYPES);

	/**
	 * The setter only diffs against the current children. Kept members keep their place, new ones
	 * are appended, and the order of val is not applied.
	 */
	@SuppressWarnings("unchecked")
	protected static final TypedProp<Set<IMerlinObj>> CHILDREN = (
			TypedProps.build("Composite.CHILDREN", theUtil.<Set<IMerlinObj>>makeGeneric(Set.class), Set.of())
					.attrStoreAsMutable(PROP_TYPES)
					.<Composite, Set>attrGetter(Composite::getChildren, Stream.empty())
					.<Composite, Set>attrSetter((obj, val) -> {
						// The pause is closed when the block exits, even if removeAll or addAll
						// throws.
						try(var paused = obj.openPause()) {
							List<IMerlinObj> toRemove = new ArrayList<>();
							List<IMerlinObj> toAdd = new ArrayList<>();
							for(Object o : obj.d_children) {
								if(!val.contains(o)) {
									toRemove.add((IMerlinObj)o);
								}
							}
							for(Object o : val) {
								if(!obj.d_children.contains(o)) {
									toAdd.add((IMerlinObj)o);
								}
							}
							// Removals run before additions, so each object is either kept or
							// added, never both.
							obj.removeAll(toRemove);
							obj.addAll(toAdd);
						}
					}, (obj, val) -> obj.d_children = val)
					.attrSurrogateEquals(null)
					.attrCloneValue((obj, val) -> new LinkedIdentityHashSet())
					.attrRestoreValue((obj, val) -> new LinkedIdentityHashSet(val))
					.attrFinish()
	);
	@Deprecated
	@SkipDep
	private Set<IMerlinObj> d_members;
	/**
	 * Transient because writeObject and readObject handle it. Its iteration order is the child
	 * order: reorder and insert set it by clearing and re-adding.
	 */
	@SkipDep
	private transient Set<IMerlinObj> d_children;
	@SkipDep
	private transient Map<Object, PropValue<?>> d_cachedProps = null;
	@SkipDep
	private transient Map<IMerlinObj.SupportMode, Set<TypedProp<?>>> d_cachedPropTypes;

	public Composite(String name) {
		super(name);
		initStorage();
	}

	private void initStorage() {
		d_cachedProps = null;
		d_cachedPropTypes = new HashMap<>(4);
		d_children = new LinkedIdentityHashSet();
	}

	protected boolean getSerializeMembersEnabled() {
		return true;
	}

	/**
	 * Transient fields are null after defaultReadObject, so initStorage must run before the member
	 * set is read. Superclass state is read before subclass fields, so an override of
	 * getSerializeMembersEnabled sees default subclass field values here. It must give the same
	 * answer as at write time or the stream gets out of step.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initStorage();
		if(getSerializeMembersEnabled()) {
			@SuppressWarnings("unchecked")
			Set<IMerlinObj> members = (Set<IMerlinObj>)in.readObject();
			// The deserialized set replaces the empty one made by initStorage.
			this.d_children = members;
		} else {
			this.d_members = null;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if(getSerializeMembersEnabled()) {
			out.writeObject(this.d_children);
		}
	}

	/**
	 * Dirtiness goes up through every Composite ancestor, since their cached values aggregate this
	 * node's children.
	 */
	protected void markPropsCacheDirty() {
		d_cachedProps = null;
		final var parent = getParent();
		if(parent instanceof Composite) {
			((Composite<?>)parent).markPropsCacheDirty();
		}
	}

	/**
	 * Clears rather than nulls, because getSupportedProps reads this map without a null check.
	 */
	private void markTypesCacheDirty() {
		d_cachedPropTypes.clear();
		final var parent = getParent();
		if(parent instanceof Composite) {
			((Composite<?>)parent).markTypesCacheDirty();
		}
	}

	/**
	 * Gets the child-property cache of this node (used with {@link CompositePropertyUtil}).
	 *
	 * @return The property cache. It is discarded whenever the children of this node change.
	 */
	private Map<Object, PropValue<?>> getCachedProps() {
		if(this.d_cachedProps == null)
			this.d_cachedProps = new HashMap<>();
		return this.d_cachedProps;
	}

	/**
	 * Returns <code>true</code> if the specified prop is eligible to be cached, or <code>false</code> if it is not.
	 * This method returns true by default.
	 *
	 * @param prop - No restrictions
	 *
	 * @return See method description.
	 */
	protected boolean getCachingAllowed(TypedProp<?> prop) {
		return true;
	}

	public Composite<?> newGroup(String name) {
		return new Composite<>(name);
	}

	/**
	 * @return <code>true</code> if and only if {@link #newGroup(String)} returns a non-null group.
	 */
	public boolean canAddGroup() {
		// Builds and discards a throwaway group on every call.
		return newGroup("")!=null;
	}

	public String getNewGroupName() {
		return Intl.intl("Group Node");
	}

	@Override
	public Composite<DataT> getRestoreObj() {
		return (Composite<DataT>)super.getRestoreObj();
	}

	@Override
	public Composite<DataT> clone() {
		return (Composite<DataT>)super.clone();
	}

	/**
	 * @return The filter that {@link #add(IMerlinObj)} checks new members against. Rejected members
	 * are still added, but reported.
	 */
	public Predicate<IMerlinObj> getFilter() {
		return Filters.acceptAll();
	}

	public void reorder(Collection<? extends DataT> newOrder) {
		//We presume that caller guarantees no duplicates in the new order.
		assert d_children.containsAll(newOrder) && d_children.size()==newOrder.size();
		// Order is applied by emptying the set and re-adding newOrder in sequence.
		d_children.clear();
		d_children.addAll(newOrder);
		changedEvt(EvdatorData.CHILDREN_CHANGED);
	}

	/**
	 * Determines if one of the objects in <code>objs</code> is a direct member of this group
	 *
	 * @param objs
	 * 		- A group of objects
	 * @return
	 * <code>true</code> if one of the objects in <code>objs</code> is a direct member of
	 * this group, <code>false</code> otherwise
	 */
	public boolean containsAny(Collection<? extends IMerlinObj> objs) {
		for(var obj : objs) {
			if(d_children.contains(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: children [a,b,c], objs [x,y], insertPos 1 gives [a,x,y,b,c]. A negative insertPos
	 * throws IndexOutOfBoundsException.
	 */
	public void insert(Collection<? extends IMerlinObj> objs, int insertPos) {
		if(objs.isEmpty())
			return;
		assert !containsAny(objs);
		// A position at or past the end just appends.
		if(insertPos>=d_children.size()) {
			addAll(objs);
			return;
		}
		var newList = new ArrayList<IMerlinObj>(d_children);
		newList.addAll(insertPos, objs);
		d_children.clear();
		d_children.addAll(newList);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(objs);
	}

	public void insert(DataT[] objs, int[] insertPositions) {
		if(objs.length==0)
			return;
		assert !containsAny(Arrays.asList(objs));
		assert objs.length<=insertPositions.length;
		@SuppressWarnings({"unchecked", "rawtypes"})
		var newList = new ArrayList(d_children);
		// Each position refers to the list as it stands after the earlier inserts. Example:
		// children [a,b], objs [x,y], positions [0,2] gives [x,a,b], then [x,a,y,b]. A position
		// greater than the current size throws. Extra positions are ignored.
		for(var m = 0; m<objs.length; m++)
			newList.add(insertPositions[m], objs[m]);
		d_children.clear();
		d_children.addAll(newList);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(objs);
	}

	/**
	 * Gets the index of a node, finds it by its identity, O(n)
	 * @param obj
	 * @return The index, or -1 if it is not a direct member
	 */
	public int indexOf(IMerlinObj obj) {
		// Matches by identity (==), not equals.
		var result = indexOf(o -> o==obj);
		if(result==null) {
			return -1;
		} else {
			return result.v2;
		}
	}

	/**
	 * Returns the index of the first element matching this type and predicate
	 *
	 * @param type
	 * 		Type to search for
	 * @param test
	 * 		Additional callback for if the type matches
	 * @param <T>
	 * 		Type to search for
	 * @return The element and its index, or <code>null</code> if none matches
	 */
	@SuppressWarnings("unchecked")
	public <T extends IMerlinObj> Pair<T, Integer> indexOf(Class<T> type, Predicate<? super T> test) {
		// The type is checked before the cast, so test only ever sees instances of T.
		return (Pair<T, Integer>)indexOf(o -> type.isInstance(o) && test.test(type.cast(o)));
	}

	/**
	 * Gets the first child matching the predicate together with its index
	 * @param test
	 * @return The child and its index, or <code>null</code> if none matches
	 */
	public Pair<IMerlinObj, Integer> indexOf(Predicate<? super IMerlinObj> test) {
		var ix = 0;
		for(var child : d_children) {
			if(test.test(child))
				return new Pair<>(child, ix);
			// The index counts every child, not only those of the type.
			ix++;
		}
		return null;
	}

	public <T> void setChildrenValue(TypedProp<T> prop, T val) {
		pauseUpdates();
		CompositePropertyUtil.setValue(prop, val, theUtil.filter(getChildren(), IMerlinObj.class));
		changedEvt(prop);
		resumeUpdates();
	}

	@Override
	public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
		// Props defined on this node win. Anything else is aggregated from the children.
		PropertyDefs props = getPropertyDefs();
		if(props.has(prop)) {
			return props.getValue(this, prop);
		} else
			return getChildrenValue(prop);
	}

	public <T> PropValue<T> getChildrenValue(TypedProp<T> prop) {
		// Uncached props are recomputed on every call and never stored.
		if(!getCachingAllowed(prop))
			return CompositePropertyUtil.getValue(prop, this.d_children);
		var propCache = getCachedProps();
		// containsKey is used so a cached null still counts as a hit. Entries are keyed by
		// prop.key.
		if(propCache.containsKey(prop.key)) {
			@SuppressWarnings("unchecked")
			var result = (PropValue<T>)propCache.get(prop.key);
			return result;
		} else {
			var propVal = CompositePropertyUtil.getValue(prop, this.d_children);
			propCache.put(prop.key, propVal);
			return propVal;
		}
	}

	/**
	 * Combines the props supported by the children with the props defined locally on this node.
	 */
	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
		// LOCAL_ONLY is neither cached nor affected by children. This is also what ends the
		// recursion below.
		if(mode==SupportMode.LOCAL_ONLY)
			return getPropertyDefs().props();
		var propTypes = this.d_cachedPropTypes.get(mode);
		if(propTypes==null) {
			propTypes = CompositePropertyUtil.getSupportedProps(mode, this.d_children);
			final var local = getSupportedProps(SupportMode.LOCAL_ONLY);
			if(!local.isEmpty()) {
				// Copied before merging so the set from CompositePropertyUtil is not modified. The
				// set returned is the cached instance.
				propTypes = new LinkedHashSet<>(propTypes);
				propTypes.addAll(local);
			}
			this.d_cachedPropTypes.put(mode, propTypes);
		}
		return propTypes;
	}

	/**
	 * @param obj
	 * 		- The object to check
	 * @return
	 * <code>true</code> if and only this group directly contains the specified
	 * object
	 */
	public boolean contains(IMerlinObj obj) {
		return d_children.contains(obj);
	}

	/**
	 * Checks contains deeply
	 * @param obj
	 * @return <code>true</code> if this group or any of its subgroups contains the object
	 */
	public boolean containsDeep(IMerlinObj obj) {
		if(d_children.contains(obj))
			return true;
		for(Composite<?> comp : getComposites()) {
			if(comp.containsDeep(obj))
				return true;
		}

		return false;
	}

	/**
	 * @return
	 * the direct members of this container (group, bin, ...)
	 * @see Composite#getDeepMembers()
	 */
	public Collection<IMerlinObj> getMembers() {
		// Returns the live set. Changes made through it skip cache invalidation and events.
		return this.d_children;
	}

	/**
	 * @param type
	 * 		- The type of the specified objects
	 * @param <T>
	 * 		- No restrictions
	 * @return
	 * the direct members of this container (group, bin, ...) that are of the specified
	 *         type
	 */
	public <T> Collection<T> getMembers(Class<T> type) {
		return theUtil.filter(this.d_children, type);
	}

	/**
	 *
	 * @return
	 * a copy of the direct members of this node that are groups
	 */
	public Collection<Composite<DataT>> getComposites() {
		// A copy, so callers such as prune and removeDeep can change membership while iterating.
		return new ArrayList<>((Collection) getMembers(Composite.class));
	}

	/**
	 * Gets the members of this group and all of its inner groups recursively.
	 * 
	 * @return
	 * A collection of all data nodes inside of this group or any of its subgroups
	 * @see Composite#getDeepMembers(Class)
	 */
	public Collection<IMerlinObj> getDeepMembers() {
		return flatten();
	}

	/**
	 * @return
	 * a collection of all members of this group and its subgroups
	 * @see Composite#getDeepMembers()
	 */
	public Collection<IMerlinObj> flatten() {
		return getDeepMembers(IMerlinObj.class);
	}

	public <T> Collection<T> getDeepMembers(Class<T> type) {
		return flatten(type);
	}

	public <T> Collection<T> flatten(Class<T> type) {
		return MerlinUtil.flatten(this.d_children, type);
	}

	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		return MerlinUtil.flatten(this.d_children, type, filter);
	}

	public <T extends ISchematicRoom> Collection<T> flattenRooms(Class<T> roomClazz, Predicate<? super ISchematicRoom.Type> typeFilter) {
		return flatten(roomClazz, r -> typeFilter.test(r.getType()));
	}

	public <T extends ISchematicRoom> Collection<T> flattenRooms(Class<T> roomClazz, ISchematicRoom.Type type) {
		return flattenRooms(roomClazz, Filters.accept(type));
	}

	/**
	 * @return
	 * a list of all the groups contained in this group or any of its subgroups
	 */
	public Collection<Composite> getDeepNodes() {
		return getDeepMembers(Composite.class);
	}

	/**
	 * Gets the domain of the first object in the collection
	 * @param objs
	 * @return The domain, or <code>null</code> if <code>objs</code> is <code>null</code> or empty
	 */
	public static EvdatorData getDomain(Collection<? extends IMerlinObj> objs) {
		// Only the first element is consulted.
		if(objs==null)
			return null;
		for(var o:objs) {
			return o.getDomain();
		}
		return null;
	}

	/**
	 * Removes all members from this group without deleting them
	 */
	public void clear() {
		pauseUpdates();
		// Copied before clearing so removeChildren still receives the former members.
		Collection<IMerlinObj> members = new ArrayList<>(this.d_children);
		this.d_children.clear();
		doModify();
		super.removeChildren(members);
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	public boolean isEmpty() {
		return this.d_children.isEmpty();
	}

	/**
	 * Removes all empty groups recursively
	 */
	public void prune() {
		pauseUpdates();
		//collect a full list on purpose because we modify the collection we're iterating if we don't
		for(Composite<?> member : new ArrayList<>(getMembers(Composite.class))) {
			// Pruning the child first means a group that becomes empty after losing its own empty
			// subgroups is removed too.
			member.prune();
			if(member.isEmpty())
				remove(member);
		}
		resumeUpdates();
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public Set<IMerlinObj> getChildren() {
		return d_children;
	}

	/**
	 * Adds a member to this container.
	 * @param obj
	 * Child; objects rejected by {@link #getFilter()} are still added, but reported.
	 */
	@SuppressWarnings("unchecked")
	public void add(IMerlinObj obj) {
		// The filter only warns; the object is added regardless.
		if(!getFilter().test(obj)) {
			System.err.println(
				"Adding non-accepted object to group: [group=" + getName() + "], [object=" + MerlinUtil.getName(obj) + "]");
		}
		d_children.add(obj);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(obj);
	}

	/**
	 * @param objs
	 * 		- No restrictions
	 */
	public void addAll(Collection<? extends IMerlinObj> objs) {
		pauseUpdates();
		for(var obj : objs)
			add(obj);
		resumeUpdates();
	}

	public void addAll(IMerlinObj... objs) {
		addAll(Arrays.asList(objs));
	}

	/**
	 * Removes a direct member from this group.
	 * 
	 * @param obj
	 * 		- The object to remove
	 * @return
	 * <code>true</code> if and only if this group directly contained the specified
	 *         object prior to call
	 */
	public boolean remove(IMerlinObj obj) {
		// doModify runs even when obj was not a member. Notification and cache invalidation happen
		// only on an actual removal.
		boolean result = d_children.remove(obj);
		doModify();
		if(result) {
			super.removeChild(obj);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return result;
	}

	/**
	 * @param objs
	 * 		- The objects to remove
	 * @return
	 * 		Whether this group was modified as a result of this operation
	 */
	public boolean removeAll(Collection<? extends IMerlinObj> objs) {
		boolean removed = false;
		pauseUpdates();
		for(var obj : objs)
			removed |= remove(obj);
		resumeUpdates();
		return removed;
	}

	/**
	 * Deep-removes a node. If it is a direct member, it is taken out of the member set;
	 * otherwise the inner groups' deep-removes are called, quitting after the first
	 * that returns <code>true</code>.
	 * 
	 * @param obj
	 * 		- No restrictions
	 * @return
	 * <code>true</code> if this group or any of its subgroups contained <code>obj</code>,
	 *         <code>false</code> otherwise
	 */
	public boolean removeDeep(IMerlinObj obj) {
		// The search is depth-first and stops at the first group that held obj.
		if(d_children.contains(obj) && remove(obj))
			return true;
		for(Composite<?> comp : getComposites()) {
			if(comp.removeDeep(obj))
				return true;
		}
		return false;
	}

	/**
	 * Finds the group that directly contains <code>searchFor</code>, searching breadth-first
	 * from <code>root</code>.
	 * 
	 * @param root
	 * 		The group to start searching from
	 * @param searchFor
	 * 		The object to find
	 * @param <T>
	 * @return
	 * 		The group <code>n</code> with <code>n.contains(searchFor)==true</code>, or <code>null</code>
	 * 		if there is none.
	 */
	public static <T extends IMerlinObj> Composite<T> findParent(Composite<T> root, T searchFor) {
		// addFirst with removeFirst, and addAll appending at the tail, make this breadth-first.
		// Root is checked first, and the shallowest containing group is returned.
		var search = new ArrayDeque<Composite<T>>();
		search.addFirst(root);
		while(!search.isEmpty()) {
			var container = search.removeFirst();
			if(container.contains(searchFor))
				return container;
			search.addAll(container.getComposites());
		}
		return null;
	}

	/**
	 * Hook called on each membership change; it does nothing here.
	 */
	protected void doModify() {}

	/**
	 * @return <code>false</code> by default; subclasses return <code>true</code> to be expanded automatically as a root
	 */
	public boolean isAutoExpandRoot() {
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	protected Optional<NameInfo> getNameInfo() {
		return Optional.empty();
	}
}
