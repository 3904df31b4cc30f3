package evdator.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.feature.props.PropertyDefs;
import evdator.util.MerlinUtil;

/**
 * Tracks the current selection. A selected object also selects all of its hierarchy descendants,
 * so descendants are kept out of the set rather than stored twice.
 */
public class MerlinSelectionModel extends AMerlinObj implements Serializable, Cloneable
{
  public static final long serialVersionUID = 1;

  /**
   * This class' property definitions
   */
  public static final PropertyDefs<MerlinSelectionModel> PROP_TYPES =
    PropertyDefs.defsRoot(MerlinSelectionModel.class, PropertyDefs.<MerlinSelectionModel>legacy(MerlinSelectionModel::initData));

  /**
   * All selected objects.  Descendants of a selected object are removed from the collection when that object is selected,
   * since they are effectively selected via the parent object.
   */
  private static final TypedProp<SetMetrics> SELECTION =
    TypedProps.build("SelectionModel.SELECTION", SetMetrics.class)
    .attrStoreAsMutable(PROP_TYPES)
    .attrCloneAndRestoreValue((obj, sel) -> sel.clone())
    .attrSetter(
      (BiConsumer<MerlinSelectionModel, SetMetrics>) (obj, sel) -> {
        // Without a domain there is nothing to notify, so the set is swapped without events.
        if (obj.getDomain() == null) {
          obj.d_selectionSet = sel;
        } else {
          // The difference is taken against the old set before it is replaced. Events fire only
          // for the objects it returns, batched under one pause.
          Set<Object> diff = obj.d_selectionSet.difference(sel);
          obj.d_selectionSet = sel;
          obj.pauseUpdates();
          for (Object changedObj : diff) {
            obj.fireHierarchySelEvt(changedObj);
          }
          obj.resumeUpdates();
        }
      },
      (BiConsumer<MerlinSelectionModel, SetMetrics>) (obj, sel) -> {
        obj.d_selectionSet = sel;
      })
    .attrGetter(obj -> obj.d_selectionSet, Stream.empty())
    .attrFinish();

  /**
   * All selected objects.  Descendants of a selected object are removed from the collection when that object is selected,
   * since they are effectively selected via the parent object.
   */
  @SkipDep
  private SetMetrics d_selectionSet;

  public MerlinSelectionModel() {
    initData();
  }

  private void initData() {
    d_selectionSet = new SetMetrics();
  }

  public void set(Object ... objs) {
    set(Arrays.asList(objs));
  }

  public void set(Collection<?> objs) {
    // Clearing and reselecting share one pause, so listeners see a single batched change.
    pauseUpdates();
    clear();
    selectAll(objs);
    resumeUpdates();
  }

  /**
   * Notifies interested listeners that the selection status of obj and of each of its descendants has changed.
   * If obj is a proxy, the wrapped object is notified as well.
   * @param obj the object whose selection status changed
   */
  private <T> void fireHierarchySelEvt(T obj) {
    EvdatorData md;
    if (obj instanceof IDomainObject)
      md = (EvdatorData) ((IDomainObject)obj).getDomain();
    else
      md = this.getDomain();
    if (md == null && getDomain() != null) // obj left the model (deleted, or the model was reset)
      getDomain().getEvents().changed(this, EvdatorData.SELECTION_CHANGED);
    if (md != null) {
      md.getEvents().changed(obj, EvdatorData.SELECTION_CHANGED);
      // Every descendant gets an event too, since its effective selection follows its ancestor's.
      for (Object child : md.hierarchy.<Object>getChildren(obj))
        fireHierarchySelEvt(child);
    }
    if (obj instanceof Proxy)
      fireHierarchySelEvt(((Proxy<?>)obj).getObj());
  }

  /**
   * Requires the model to have a domain. Removes descendants at every depth, because a selected
   * ancestor already covers them.
   */
  private <T> void deselectChildren(T obj) {
    for (Object child : this.getDomain().hierarchy.<Object>getChildren(obj)) {
      this.d_selectionSet.remove(child);
      deselectChildren(child);
    }
  }

  public <T> void select(T obj) {
    pauseUpdates();
    // isSelected also counts ancestors, so an object under a selected parent is never added. Once
    // an object is added, its descendants are dropped from the set.
    if (!isSelected(obj) && this.d_selectionSet.add(obj)) {
      this.deselectChildren(obj);
      this.fireHierarchySelEvt(obj);
    }
    resumeUpdates();
  }

  public <T> void select(T ... objs) {
    selectAll(Arrays.asList(objs));
  }

  public <T> void selectAll(Collection<? extends T> objs) {
    pauseUpdates();
    for (Object o : objs)
      select(o);
    resumeUpdates();
  }

  public <T> void deselect(T obj) {
    pauseUpdates();
    // Only direct members are removed. An object selected through an ancestor stays selected.
    if (this.d_selectionSet.remove(obj))
      this.fireHierarchySelEvt(obj);
    resumeUpdates();
  }

  public <T> void deselect(T ... objs) {
    deselectAll(Arrays.asList(objs));
  }

  public <T> void deselectAll(Collection<? extends T> objs) {
    pauseUpdates();
    for (Object o : objs)
      deselect(o);
    resumeUpdates();
  }

  public int getSelectionCount() {
    // Object.class matches every member, so this counts the whole set.
    return getSelectionCount(Object.class);
  }

  public int getSelectionCount(Class<?> ... types) {
    return d_selectionSet.getNum(types);
  }

  public void clear() {
    // Members are deselected one by one so each fires its own hierarchy event.
    Collection<Object> objs = this.d_selectionSet.<Object>filter(Object.class);
    deselectAll(objs);
  }

  private boolean isHierarchySelected(Object o) {
    EvdatorData md = this.getDomain();
    if (md == null)
      return false;

    Object parent = md.hierarchy.getParent(o);
    // isSelected recurses through isHierarchySelected, so this walks the whole ancestor chain, not
    // just the parent.
    return parent != null && isSelected(parent);
  }

  public boolean isProxySelected(Object o) {
    if (o instanceof INamedMerlinObj) {
      INamedMerlinObj merlinObj = (INamedMerlinObj)o;
      EvdatorData md = this.getDomain();

      if (md == null)
        return false;

      // True when any proxy of the object is selected, directly or through its ancestors.
      return md.proxies.findFirstProxy(merlinObj, p -> isSelected(p)) != null;
    }
    return false;
  }

  /**
   * @param o the object to check, or null to check whether nothing is selected
   * @return whether o is selected directly or through one of its ancestors; for null, whether the selection is empty
   */
  public boolean isSelected(Object o) {
    if (o == null)
      return isEmpty();
    return this.d_selectionSet.contains(o) || isHierarchySelected(o);
  }

  /**
   * Descent stops at a child that is not of the given type, so its descendants are skipped even if
   * they match.
   */
  private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type) {
    coll.add(obj);
    for (Object child : this.getDomain().hierarchy.<Object>getChildren(obj)) {
      if (type.isInstance(child)) {
        T childObj = (T)child;
        collectChildren(coll, childObj, type);
      }
    }
  }

  public <T> Set<T> getSelectedWithChildren(Class<T> clazz) {
    Set<T> selObjs = this.d_selectionSet.<T>filter(clazz);
    Set<T> newSel = new LinkedIdentityHashSet<T>();
    for (T obj : selObjs) {
      collectChildren(newSel, obj, clazz);
    }
    return newSel;
  }

  public <T> Set<T> getSelected(Class<? extends T> ... clazzes) {
    return this.d_selectionSet.<T>filter(clazzes);
  }

  public <T> Set<T> getSelected(SetMetrics.IFilter<T> c) {
    return this.d_selectionSet.<T>filter(c);
  }

  public <T> IFilteredCollection<T> get(Class<T> clazz, Predicate<? super T> filter) {
    return theUtil.filter(d_selectionSet.<Object>flatten(), clazz, filter);
  }

  public <T> Set<T> getDeepSelected(Class<? extends T>...clazzes) {
    Set<T> objs = getSelected(clazzes);
    // Deep members of every selected composite are added for each requested class, whether or not
    // the composite itself matches.
    Set<Composite> groups = getSelected(Composite.class);
    for (Composite<?> comp : groups) {
      for (Class<? extends T> clazz : clazzes)
        objs.addAll(comp.getDeepMembers(clazz));
    }
    return objs;
  }

  public boolean isDeepEmpty(Class<?> clazz) {
    return flatten(clazz).isEmpty();
  }

  public <T> IFilteredCollection<T> flatten(Class<T> type) {
    return flatten(type, Predicates.<T>alwaysTrue());
  }

  public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> filter) {
    // Only IMerlinObj members are expanded into their nested members. The type and predicate are
    // applied after expansion.
    Iterable<Object> allMatches = MerlinUtil.flatten(theUtil.filter((Collection<IMerlinObj>)d_selectionSet.<IMerlinObj>flatten(), IMerlinObj.class), Object.class);
    IFilteredCollection<T> allMembers = theUtil.filter(allMatches, type, filter);
    return allMembers;
  }

  public boolean isExclusive(Class<?> ... clazzes) {
    return d_selectionSet.isExclusive(clazzes);
  }

  public boolean isSingleExclusive(Class<?> ... clazzes) {
    // True only when exactly one object is selected and every selected object is of the given
    // types.
    return isExclusive(clazzes) && getSelected(clazzes).size() == 1;
  }

  /**
   * @return true if no elements are selected.
   */
  public boolean isEmpty() {
    return this.d_selectionSet.isEmpty();
  }

  /**
   * @param c a filter to apply to the selection set
   * @return true if the selection set's elements don't match any of the specified filter predicates.
   *
   * Use isEmpty with no args for all classes.
   */
  public <T> boolean isEmpty(SetMetrics.IFilter<T> c) {
    return this.d_selectionSet.isEmpty(c);
  }

  /**
   * @param clazz the type to look for
   * @return true if none of the selected elements is an instance of clazz.
   */
  public boolean isEmpty(Class<?> clazz) {
    return this.d_selectionSet.isEmpty(new thunderheadeng.util.SetMetrics.DefFilter<Object>(clazz));
  }

  /**
   * @param clazzes combined in a logical OR
   * @return true if any of the selected elements is an instance of one of the classes.
   */
  public boolean contains(Class<?> ... clazzes) {
    for (Class<?> clazz : clazzes)
      if (this.d_selectionSet.containsAny(clazz, Predicates.alwaysTrue()))
        return true;
    return false;
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
    return PROP_TYPES;
  }

  @Override
  public MerlinSelectionModel clone() {
    return (MerlinSelectionModel)super.clone();
  }

  @Override
  public String toString() {
    return String.format("MerlinSelectionModel[d_selectionSet=%s]", this.d_selectionSet.toString());
  }

  @Override
  protected Optional<NameInfo> getNameInfo() {
    return Optional.empty();
  }
}
