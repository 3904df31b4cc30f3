package evdator;

import static evdator.EntryPointFactory.always;
import static evdator.EntryPointFactory.alwaysSupp;
import static evdator.EntryPointFactory.getStandardConflictGetter;
import static evdator.EntryPointFactory.makeValidType;

import java.awt.Font;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.Icon;

import evdator.EntryPoint.AsyncGetter;
import evdator.EntryPoint.Getter;
import evdator.EntryPoint.IGrouping;
import evdator.EntryPoint.INameGroup;
import evdator.EntryPoint.Setter;
import evdator.EntryPoint.Supplier;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.FeatureGuid;
import evdator.feature.props.PropertyDefs;

/**
 * Mutable builder of delegates: the factory methods set some fields, callers set the rest, and
 * register hands the helper to EntryPointFactory. Fields nobody sets stay null.
 */
public class EntryPointHelper<T> {

	public Getter<T, Collection<? extends SimError>> getErrors;

	public Getter<T, Collection<? extends SimError>> getRuntimeErrors;

	public Getter<T, String> getName;
	public Setter<T, String> setName;
	public Getter<T, Boolean> canRename;

	public AsyncGetter<T, Icon> getIcon;

	public Getter<T, String> getType;
	public Getter<T, Font> getBaseFont;

	public Getter<T, Boolean> isVisible;
	public Getter<T, Boolean> isEnabled;

	public Getter<T, Boolean> getForcedAutoexpand;

	public Getter<T, Boolean> isLeaf;
	public Getter<T, Collection<?>> getChildren;
	public Getter<T, Object> getParent;

	public Getter<T, String> getCategoryName;
	public Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
	public Getter<T, Boolean> isDelUndoable;
	public Getter<T, Class<? super T>> getDomainRequiredType;
	public Getter<T, T> getConflict;
	/** Used to manage changes to children. */
	public IGrouping<T> grouping;
	public Getter<T, Exception> canDelete;
	public Getter<T, Boolean> isAutoDeleteGroup;
	public Setter<T, Boolean> setVisible;
	public Supplier<T, Composite<? extends IMerlinObj>> getRootComposite;
	public Getter<T, INameGenerator> getNameGenerator;
	public Getter<T, INameGroup> getNameGroup;
	public Getter<T, Predicate<String>> getNameFormat;
	public Getter<T, Boolean> isIndexed;
	public Getter<T, Boolean> isMovable;
	public Getter<T, Boolean> canShowInReferencingLists;

	public Supplier<T, PropertyDefs<? super T>> getPropertyDefs;
	public Supplier<T, Boolean> isSearchType;

	public final Class<T> type;

	/**
	 * Private, so helpers are only created through the static factory methods.
	 */
	private EntryPointHelper(final Class<T> type){
		this.type = type;
	}

	/**
	 * Creates a new entry point helper for a the root composite of some component.
	 *
	 * @param type The type that this EP will pull objects from.
	 * @param iconName The icon to be used in the tree.
	 * @param name The name of this object in the tree.
	 */
	public static <T> EntryPointHelper<T> rootEP(final Class<T> type, final Icon iconName, final String name){
		final EntryPointHelper<T> ep = new EntryPointHelper<>(type);
		// Ignores every argument, so each object gets the same icon.
		ep.getIcon = (vd, o1, o2) -> iconName;
		ep.getCategoryName = always(name);
		// rootEP sets only the icon, category name and search flag; the type string, property
		// definitions and the other delegates stay null.
		ep.isSearchType = alwaysSupp(true);
		return ep;
	}

	/**
	 * Creates a new entry point helper for standard data objects.
	 *
	 * @param type The class used by this helper
	 * @param guid The GUID of the composite data
	 * @param props The properties of this instance of the type.
	 * @param icon The icon that will be used when rendering this class.
	 * @param tn The type name of this entry point.
	 * @param <RootT> The type of the root composite.
	 * @param <ObjT> The type of the objects in the root composite.
	 * @param <V> The type handled by this entry point.
	 *
	 * @return The newly created helper.
	 */
	public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj, V extends IMerlinObj>
	EntryPointHelper<V> objectEP(final CompositeFeatureGuid<RootT, ObjT> guid, final Class<V> type,
								 final PropertyDefs<? super V> props, final Icon icon, final String tn){

		// Wraps the fixed icon and type name in constant getters and defers to the getter-based
		// overload.
		return EntryPointHelper.objectEP(guid, type, props, (vd, obj, ui) -> icon, (vd, obj) -> tn);

	}

	/**
	 * Creates a new entry point helper for objects of the given type in the data associated with some component.
	 *
	 * @param guid The GUID of the composite data
	 * @param type The class of objects that are used by this helper
	 * @param props The properties of this instance of the type.
	 * @param iconGetter The icon that will be used during rendering.
	 * @param tnGetter The type name of this instance.
	 *
	 * @param <RootT> The type of the root composite.
	 * @param <ObjT> The type of the objects in the root composite.
	 * @param <V> The type of the managed object.
	 *
	 * @return The newly created helper.
	 */
	public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj, V extends IMerlinObj>
	EntryPointHelper<V> objectEP(final CompositeFeatureGuid<RootT, ObjT> guid, final Class<V> type,
								 final PropertyDefs<? super V> props,
								 final AsyncGetter<V, Icon> iconGetter, final Getter<V, String> tnGetter){

		final EntryPointHelper<V> ep = new EntryPointHelper<>(type);

		ep.getPropertyDefs = d -> props;

		//GUI
		ep.getIcon = iconGetter;
		// The category name is the raw type name, while the type string below is that name passed
		// through makeValidType.
		ep.getCategoryName = tnGetter;
		// makeValidType runs on every call here because the name can vary per object, unlike
		// groupEP's fixed name.
		ep.getType = (vd, obj) -> makeValidType(tnGetter.get(vd, obj));
		ep.getConflict = getStandardConflictGetter(type);
		// The root composite is looked up by guid in the EvdatorData passed on each call, so it is
		// never cached.
		ep.getRootComposite = vd -> vd.getComponentData(guid);
		ep.isSearchType = alwaysSupp(true);

		return ep;
	}

	/**
	 * Creates a new entry point helper for some composite data tree.
	 *
	 * @param guid The GUID of the composite data
	 * @param type The class of the composite associated with this EP.
	 * @param props The properties of this instance of the type.
	 * @param iconName The icon that will be used when rendering this class.
	 * @param tn The type name of this entry point.
	 * 
	 * @param <RootT> The type of the root composite.
	 * @param <V> The type of the objects in the composite.
	 * @param <CompV> The type handled by this entry point.
	 *
	 * @return The newly created helper.
	 */
	public static <RootT extends Composite<V>, V extends IMerlinObj, CompV extends Composite<V>>
	EntryPointHelper<CompV> groupEP(final FeatureGuid<RootT> guid, final Class<CompV> type,
									final PropertyDefs<? super CompV> props, final Icon iconName, final String tn){

		final EntryPointHelper<CompV> ep = new EntryPointHelper<>(type);

		//GUI
		ep.getIcon = (vd, obj, ui) -> iconName;

		// Computed once because the name is fixed for every object of this entry point.
		final String validType = makeValidType(tn);
		ep.getType = (vd, obj) -> validType;
		ep.getConflict = getStandardConflictGetter(type);
		ep.getRootComposite = vd -> vd.getComponentData(guid);
		ep.getCategoryName = always(tn);
		ep.getPropertyDefs = d -> props;
		ep.isSearchType = alwaysSupp(true);

		return ep;
	}

	/**
	 * Creates a new entry point helper.
	 *
	 * @param type The type that this EP will pull objects from.
	 */
	public static <V extends IMerlinObj> EntryPointHelper<V> helperEP(final Class<V> type){
		// No delegates are set; the caller must fill in every field it needs before registering.
		return new EntryPointHelper<>(type);
	}

	public void register(){
		EntryPointFactory.register(this);
	}

}
