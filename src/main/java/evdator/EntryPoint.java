package evdator;

import java.util.Collection;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Predicate;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.treeview.TVEntryPoint;

/**
 * Provides a bridge between evdator and EvdatorData objects.
 *
 * @param <T> The type managed and wrapped by a node of this entry point.
 */
public class EntryPoint<T> {

	/**
	 * Class of the objects this entry point manages and wraps.
	 */
	public final Class<T> clazz;

	public final TVEntryPoint<T> tvEntryPoint;
	private final Getter<T, T> getConflict;
	private final IGrouping<T> grouping;
	private final Getter<T, Exception> canDelete;
	private final Getter<T, Boolean> isAutoDeleteGroup;
	private final Getter<T, Boolean> isDelUndoable;
	private final Getter<T, Boolean> isVisible;
	private final Setter<T, Boolean> setVisible;
	private final Supplier<T, Composite<? extends IMerlinObj>> getRootComposite;
	private final Getter<T, INameGenerator> getNameGenerator;
	private final Getter<T, Predicate<String>> getNameFormat;
	private final Getter<T, INameGroup> getUniqueNameGroup;
	private final Getter<T, Boolean> isIndexed;
	private final Getter<T, Boolean> isMovable;
	private final Getter<T, String> typeString;
	private final Getter<T, String> categoryName;
	private final Getter<T, Class<? super T>> getDomainRequiredType;
	private final Getter<T, Boolean> showInReferencingLists;
	private final Supplier<T, PropertyDefs<? super T>> getPropertyDefs;
	private final Supplier<T, Boolean> isSearchType;

	/**
	 * Delegates are stored as given, without null checks, so a null delegate fails only when the
	 * method that uses it is called.
	 */
	public EntryPoint(final Class<T> clazz, final TVEntryPoint<T> tvEntryPoint, final IGrouping<T> grouping,
					  final Getter<T, Exception> canDelete, final Getter<T, T> getConflict,
					  final Getter<T, Boolean> isAutoDeleteGroup, final Getter<T, Boolean> isDelUndoable,
					  final Getter<T, Boolean> isVisible, final Setter<T, Boolean> setVisible,
					  final Supplier<T, Composite<? extends IMerlinObj>> getRootComposite,
					  final Getter<T, Predicate<String>> getNameFormat,
					  final Getter<T, INameGenerator> getNameGenerator,
					  final Getter<T, INameGroup> getUniqueNameGroup,
					  final Getter<T, Boolean> isIndexed, final Getter<T, Boolean> isMovable,
					  final Getter<T, String> typeString, final Getter<T, String> categoryName,
					  final Getter<T, Class<? super T>> getDomainRequiredType,
					  final Getter<T, Boolean> showInReferencingLists,
					  final Supplier<T, PropertyDefs<? super T>> getPropertyDefs,
					  final Supplier<T, Boolean> isSearchType){
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;

		this.canDelete = canDelete;
		this.isDelUndoable = isDelUndoable;

		this.getConflict = getConflict;
		this.grouping = grouping;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
		this.typeString = typeString;
		this.getUniqueNameGroup = getUniqueNameGroup;
		this.getNameFormat = getNameFormat;
		this.categoryName = categoryName;
		this.getDomainRequiredType = getDomainRequiredType;
		this.showInReferencingLists = showInReferencingLists;
		this.getPropertyDefs = getPropertyDefs;
		this.isSearchType = isSearchType;
	}

	public boolean isSearchType(final EvdatorData vd){
		// The supplier's Boolean is auto-unboxed, so a null result throws NullPointerException;
		// the other boolean accessors behave the same way.
		return isSearchType.get(vd);
	}

	public PropertyDefs<? super T> getPropertyDefs(final EvdatorData md){
		return getPropertyDefs.get(md);
	}

	/**
	 * Tests if the given object can be deleted.
	 *
	 * @param obj The object to test for deletability.
	 *
	 * @throws Exception The cause that the object can't be deleted.
	 */
	public void testDelete(final EvdatorData md, final T obj) throws Exception {
		// A null result from the deletion getter means the object may be deleted; any other value
		// is the reason it may not.
		final Exception exp = canDelete.get(md, obj);
		if(exp != null){
			throw exp;
		}
	}

	public boolean canDelete(final EvdatorData md, final T obj){
		// This calls the getter again rather than reusing an earlier result, so each of these
		// three methods evaluates it separately.
		return canDelete.get(md, obj) == null;
	}

	public Exception getDeletionErr(final EvdatorData md, final T obj){
		return canDelete.get(md, obj);
	}

	public boolean isDeleteUndoable(final EvdatorData md, final T obj){
		return isDelUndoable.get(md, obj);
	}

	/**
	 * Returns the conflict with the given object.
	 *
	 * @param comparable The object to compare against.
	 *
	 * @return The conflicting object, as given by the conflict getter.
	 */
	public T getConflict(final EvdatorData md, final T comparable){
		return getConflict.get(md, comparable);
	}

	/**
	 * Removes the given children from the given object.
	 *
	 * @param parent The parent object for the children.
	 * @param children The list of children to remove from the given object.
	 */
	public void removeAll(final EvdatorData md, final T parent, final Collection<? extends IMerlinObj> children){
		grouping.removeAll(md, parent, children);
	}

	/**
	 * Adds the given children to the given object.
	 *
	 * @param parent The parent object to add the children to.
	 * @param children The list of children to add to the given object.
	 * @param where The position to insert the objects at, if any.
	 */
	public void addAll(final EvdatorData md, final T parent, final Collection<? extends IMerlinObj> children, final OptionalInt where){
		// An empty position leaves the insertion point to the grouping.
		grouping.addAll(md, parent, children, where);
	}

	/**
	 * Returns the index of the given child in the given parent.
	 *
	 * @param parent The parent object to check for indexing in.
	 * @param child The child object to check for.
	 *
	 * @return The index of the child in the parent.
	 */
	public int indexOf(final EvdatorData md, final T parent, final IMerlinObj child){
		return grouping.indexOf(md, parent, child);
	}

	/**
	 * Checks if the given object may contain the given child.
	 *
	 * @see #contains(EvdatorData, Object, IMerlinObj)
	 * @param obj The object to test containment with.
	 * @param child The subobject to test.
	 *
	 * @return True if {@code obj} is a container of {@code child}.
	 */
	public boolean isContainer(final EvdatorData md, final T obj, final IMerlinObj child){
		return grouping.isContainer(md, obj, child);
	}

	/**
	 * Checks if a given object contains another object.
	 *
	 * @see #isContainer(EvdatorData, Object, IMerlinObj)
	 * @param obj The object to test containment with.
	 * @param child The subobject to test.
	 *
	 * @return True if {@code obj} contains {@code child}.
	 */
	public boolean contains(final EvdatorData md, final T obj, final IMerlinObj child){
		return grouping.contains(md, obj, child);
	}

	public boolean isAutoDeleteGroup(final EvdatorData md, final T obj){
		return isAutoDeleteGroup.get(md, obj);
	}

	public Class<? super T> getDomainRequiredType(final EvdatorData vd, final T obj){
		return getDomainRequiredType.get(vd, obj);
	}

	public boolean isIndexed(final EvdatorData md, final T obj){
		return isIndexed.get(md, obj);
	}

	public boolean isMovable(final EvdatorData md, final T obj){
		return isMovable.get(md, obj);
	}

	public String getTypeString(final EvdatorData md, final T obj){
		return typeString.get(md, obj);
	}

	public String getCategoryName(final EvdatorData md, final T obj){
		return categoryName.get(md, obj);
	}

	public INameGroup getUniqueNameGroup(final EvdatorData vd, final T obj){
		return getUniqueNameGroup.get(vd, obj);
	}

	public Predicate<String> getNameFormat(final EvdatorData vd, final T obj){
		return getNameFormat.get(vd, obj);
	}

	public boolean canShowInReferencingLists(final EvdatorData md, final T obj){
		return showInReferencingLists.get(md, obj);
	}

	public boolean isVisible(final EvdatorData md, final T obj){
		return isVisible.get(md, obj);
	}

	public void setVisible(final EvdatorData md, final T obj, final boolean visible){
		// The flag is boxed to Boolean before it is passed to the setter.
		setVisible.set(md, obj, visible);
	}

	public Composite<? extends IMerlinObj> getRootComposite(final EvdatorData md){
		return getRootComposite.get(md);
	}

	public INameGenerator getNameGenerator(final EvdatorData md, final T obj){
		return getNameGenerator.get(md, obj);
	}

	/**
	 * Supplies the objects whose names must not clash with one another.
	 */
	public interface INameGroup {

		/** Returns a collection of objects we must check for uniqueness **/
		Collection<?> getSharedNameGroupObjs(final EvdatorData vd);

	}

	/**
	 * Marker type with no methods, giving every delegate a common supertype tied to the managed
	 * type.
	 */
	public interface Func<T> {}

	/**
	 * Computes a value from the data and a given object.
	 */
	public interface Getter<T, ReturnT> extends Func<T> {
		/**
		 * Receives both the data and the object, so results may depend on either.
		 */
		ReturnT get(final EvdatorData md, final T obj);
	}

	/**
	 * Similar to a {@link Getter}, but computes a value from the data alone.
	 *
	 * @param <ReturnT>
	 */
	public interface Supplier<T, ReturnT> extends Func<T> {
		ReturnT get(final EvdatorData md);
	}

	/**
	 * Performs an operation on an object with one argument and returns a result.
	 */
	public interface Action<T, ReturnT, ArgT> extends Func<T> {
		ReturnT perform(final EvdatorData md, final T obj, final ArgT parm);
	}

	public interface Setter<T, ArgT> extends Func<T> {
		void set(final EvdatorData md, final T obj, final ArgT parm);
	}

	public interface AsyncGetter<T, ReturnT> extends Func<T> {
		/**
		 * Takes a callback of the same type as the return value; how the two results relate is
		 * left to the implementation.
		 */
		ReturnT get(final EvdatorData md, final T obj, final Consumer<ReturnT> callback);
	}

	/**
	 * Manages the children of a parent object; EntryPoint forwards its child operations here
	 * unchanged.
	 */
	public interface IGrouping<T> extends Func<T> {

		void removeAll(final EvdatorData md, final T parent, final Collection<? extends IMerlinObj> children);

		void addAll(final EvdatorData md, final T parent, final Collection<? extends IMerlinObj> children, final OptionalInt where);

		int indexOf(final EvdatorData md, final T parent, final IMerlinObj child);

		boolean isContainer(final EvdatorData md, final T obj, final IMerlinObj child);

		boolean contains(final EvdatorData md, final T obj, final IMerlinObj child);

	}

}
