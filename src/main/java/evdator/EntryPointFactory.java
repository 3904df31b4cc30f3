/*
 * Resolves entry points lazily. register adds a helper under its class and empties the cache.
 * get(Class) builds the entry point on first request and caches it per class, including for
 * classes that have no registration. build fills one fresh helper reflectively, field by field,
 * from the registrations along the class's lineage, with DEFAULTS standing for Object. The static
 * block registers the core model types Zone and Level when the class loads. Both maps are changed
 * only inside methods synchronized on this class.
 */
package evdator;

import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.UIManager;

import evdator.EntryPoint.Getter;
import evdator.EntryPoint.IGrouping;
import evdator.EntryPoint.INameGroup;
import evdator.EntryPoint.Supplier;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.schematics.Floor;
import evdator.data.schematics.SimError;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.props.PropertyDefs;
import evdator.treeview.TVEntryPoint;
import evdator.util.MerlinUtil;

/**
 * Registry of the entry points of object types. Features register {@link EntryPointHelper}s per
 * class; the entry point of an object is built from the helpers of its class, then of its
 * superclasses, then of its interfaces, each delegate taken from the first that sets it, and
 * defaults for the rest. Several helpers for one class are merged: later delegates replace earlier
 * ones, error getters are combined.
 */
public class EntryPointFactory {
	/**
	 * Every public instance field of EntryPointHelper that is not final is one delegate resolved
	 * by build. Adding such a field makes build resolve it as well, and it takes its default from
	 * DEFAULTS.
	 */
	private static final List<Field> FIELDS = Stream.of(EntryPointHelper.class.getFields())
			.filter(f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
			.toList();
	/**
	 * Helpers of one class are kept in registration order, which decides which delegate wins in
	 * merged. The LinkedHashMap makes getAll follow the order in which classes were first
	 * registered.
	 */
	private static final Map<Class<?>, List<EntryPointHelper<?>>> s_registered = new LinkedHashMap<>();
	/**
	 * Cache of built entry points. It is cleared on every register, so a helper registered later
	 * is still used.
	 */
	private static final Map<Class<?>, EntryPoint<?>> s_entryPoints = new HashMap<>();

	/** A getter returning the same value for every object. */
	public static class ConstantGetter<T, R> implements Getter<T, R> {
		private final R d_val;

		public ConstantGetter(R val) {
			d_val = val;
		}

		@Override
		public R get(EvdatorData md, T obj) {
			return d_val;
		}
	}

	/** The errors of one child of an object, shown on the object: gathers them under one entry. */
	public static class CompositeSimError extends SimError {
		public final List<SimError> children;

		public CompositeSimError(String childName, List<SimError> children) {
			// The level is the most severe level among the children. children.get(0) is called in
			// the same argument list, so an empty list throws. Example: three errors under "Door"
			// give the cause text "Door: <first cause> (and 2 more)", with the fix and type of the
			// first error and the cause objects of all errors, duplicates removed.
			super(children.stream().map(e -> e.level).max((a, b) -> Integer.compare(a.severity, b.severity)).orElse(Level.MODERATE),
					children.size() == 1 ? String.format("%s: %s", childName, children.get(0).cause)
							: String.format(Intl.intl("%s: %s (and %d more)"), childName, children.get(0).cause, children.size() - 1),
					children.get(0).fix,
					children.stream().flatMap(e -> e.causeObjs.stream()).distinct().collect(Collectors.toList()),
					children.get(0).type);
			// List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
			// show here.
			this.children = List.copyOf(children);
		}
	}

	public static <T, R> Getter<T, R> always(R val) {
		return new ConstantGetter<>(val);
	}

	public static <T, R> Supplier<T, R> alwaysSupp(R val) {
		// The supplier ignores the model and always yields val.
		return md -> val;
	}

	/** The type name as shown: trimmed, with runs of blanks made one space; "Object" when empty. */
	public static String makeValidType(String typeName) {
		// Example: "  Smoke   Detector " becomes "Smoke Detector"; null or all blanks become
		// "Object".
		String type = typeName == null ? "" : typeName.trim().replaceAll("\\s+", " ");
		return type.isEmpty() ? "Object" : type;
	}

	/**
	 * The conflict of an object: another object of the type under the same root composite with
	 * the same name (ignoring case).
	 */
	public static <T> Getter<T, T> getStandardConflictGetter(Class<T> type) {
		return (md, obj) -> {
			// The root is taken from the entry point of the object's own class. A null object or a
			// class without a root composite has no conflict. Example: "Room 1" and "room 1" under
			// the same root conflict, and the first match found is returned.
			Composite<? extends IMerlinObj> root = obj == null ? null : get(obj).getRootComposite(md);
			if(root == null)
				return null;
			String name = MerlinUtil.getName(obj);
			return root.flatten(type).stream()
					.filter(o -> o != obj && MerlinUtil.getName(o).equalsIgnoreCase(name))
					.findFirst().orElse(null);
		};
	}

	/** Names must be unique among the objects the function lists. */
	public static <T> Getter<T, INameGroup> nameGroup(Function<EvdatorData, Collection<?>> sharedObjs) {
		// One INameGroup instance is built here, and the constant getter returns it for every
		// object.
		INameGroup group = sharedObjs::apply;
		return always(group);
	}

	public static Font getBoldFont() {
		Font font = UIManager.getFont("Tree.font");
		// When the look and feel has no tree font, a 12-point bold Dialog font is used instead.
		return font == null ? new Font(Font.DIALOG, Font.BOLD, 12) : font.deriveFont(Font.BOLD);
	}

	public static synchronized <T> void register(EntryPointHelper<T> helper) {
		// The whole cache is cleared, not one entry, because entry points of subclasses and
		// implementing classes may take delegates from this helper too.
		s_registered.computeIfAbsent(helper.type, t -> new ArrayList<>()).add(helper);
		s_entryPoints.clear();
	}

	/** The entry point of an object's class. */
	@SuppressWarnings("unchecked")
	public static <T> EntryPoint<T> get(T obj) {
		// A null object maps to Object.class, whose entry point is built from DEFAULTS alone.
		return (EntryPoint<T>) get((Class<?>) (obj == null ? Object.class : obj.getClass()));
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> EntryPoint<T> get(Class<T> type) {
		// Synchronized like register, so a build never sees a registration only half added. The
		// build itself runs while the lock is held.
		EntryPoint<?> ep = s_entryPoints.get(type);
		if(ep == null) {
			ep = build(type);
			s_entryPoints.put(type, ep);
		}
		return (EntryPoint<T>) ep;
	}

	/** The entry points of all registered types. */
	public static synchronized Collection<EntryPoint<?>> getAll() {
		List<EntryPoint<?>> result = new ArrayList<>();
		for(Class<?> type : new ArrayList<>(s_registered.keySet()))
			result.add(get(type));
		return result;
	}

	/** The class, its superclasses, then all their interfaces (nearest first), then Object. */
	private static List<Class<?>> lineage(Class<?> type) {
		List<Class<?>> classes = new ArrayList<>();
		// The loop stops before Object, so Object is only added at the very end, after the
		// interfaces.
		for(Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			classes.add(c);
		Set<Class<?>> result = new LinkedHashSet<>(classes);
		Deque<Class<?>> open = new ArrayDeque<>(classes);
		while(!open.isEmpty())
			for(Class<?> i : open.removeFirst().getInterfaces())
				if(result.add(i))
					open.addLast(i);
		result.add(Object.class);
		return new ArrayList<>(result);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object merged(Field f, List<EntryPointHelper<?>> helpers) throws IllegalAccessException {
		// Returns the value of the last helper that sets the field, or null when none does, and
		// build then moves on to the next class. Error getters are chained instead, so errors from
		// helpers e1 then e2 come back as e1's list followed by e2's.
		Object result = null;
		for(EntryPointHelper<?> h : helpers) {
			Object val = f.get(h);
			if(val == null)
				continue;
			if(result != null && (f.getName().equals("getErrors") || f.getName().equals("getRuntimeErrors"))) {
				Getter<Object, Collection<? extends SimError>> a = (Getter) result, b = (Getter) val;
				val = (Getter<Object, Collection<? extends SimError>>) (md, obj) -> {
					List<SimError> all = new ArrayList<>(a.get(md, obj));
					all.addAll(b.get(md, obj));
					return all;
				};
			}
			result = val;
		}
		return result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> EntryPoint<T> build(Class<T> type) {
		// A fresh helper is filled for each build, so the cached entry points never share a helper
		// object.
		EntryPointHelper<T> h = (EntryPointHelper<T>) EntryPointHelper.rootEP(type, null, "");
		List<Class<?>> lineage = lineage(type);
		try {
			for(Field f : FIELDS) {
				Object val = null;
				for(Class<?> c : lineage) {
					// The Object slot always reads DEFAULTS. Helpers registered under Object.class
					// are not looked up here.
					List<EntryPointHelper<?>> helpers = c == Object.class ? List.of(DEFAULTS) : s_registered.get(c);
					// The first class in the lineage that yields a non-null value decides the
					// field, so nearer classes take precedence over farther ones and over the
					// defaults.
					if(helpers != null && (val = merged(f, helpers)) != null)
						break;
				}
				f.set(h, val != null ? val : f.get(DEFAULTS));
			}
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// The tree-view entry point wraps the whole helper; the other delegates are handed over
		// one by one.
		return new EntryPoint<>(type, new TVEntryPoint<>(h), h.grouping, h.canDelete, h.getConflict,
				h.isAutoDeleteGroup, h.isDelUndoable, h.isVisible, h.setVisible, h.getRootComposite,
				h.getNameFormat, h.getNameGenerator, h.getNameGroup, h.isIndexed, h.isMovable,
				h.getType, h.getCategoryName, h.getDomainRequiredType, h.canShowInReferencingLists,
				h.getPropertyDefs, h.isSearchType);
	}

	/** Children of groups are managed by the group; other objects hold none. */
	private static final IGrouping<Object> COMPOSITE_GROUPING = new IGrouping<>() {
		@Override
		public void removeAll(EvdatorData md, Object parent, Collection<? extends IMerlinObj> children) {
			// Parents that are not composites ignore removal, since they hold no children.
			if(parent instanceof Composite<?> c)
				c.removeAll(children);
		}

		@Override
		public void addAll(EvdatorData md, Object parent, Collection<? extends IMerlinObj> children, java.util.OptionalInt where) {
			if(!(parent instanceof Composite<?> c))
				return;
			// A given position inserts the children there; otherwise they are appended.
			if(where.isPresent())
				c.insert(children, where.getAsInt());
			else
				c.addAll(children);
		}

		@Override
		public int indexOf(EvdatorData md, Object parent, IMerlinObj child) {
			// -1 means the parent is not a composite or does not hold the child.
			return parent instanceof Composite<?> c ? c.indexOf(child) : -1;
		}

		@Override
		public boolean isContainer(EvdatorData md, Object obj, IMerlinObj child) {
			// Whether the composite's filter accepts the child, whether or not the child is in it
			// now; contains below checks actual membership.
			return obj instanceof Composite<?> c && c.getFilter().test(child);
		}

		@Override
		public boolean contains(EvdatorData md, Object obj, IMerlinObj child) {
			return obj instanceof Composite<?> c && c.contains(child);
		}
	};

	/**
	 * Static fields initialise in textual order. This line follows COMPOSITE_GROUPING, so
	 * newDefaults sees it already set.
	 */
	private static final EntryPointHelper<Object> DEFAULTS = newDefaults();

	private static boolean propOrTrue(Object obj, thunderheadeng.util.TypedProp<Boolean> prop) {
		// Objects that are not IMerlinObj, and objects where getWithDetails gives an empty result,
		// count as true.
		return !(obj instanceof IMerlinObj m) || m.getWithDetails(prop).orElse(true);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static EntryPointHelper<Object> newDefaults() {
		EntryPointHelper<Object> d = EntryPointHelper.rootEP(Object.class, null, "");
		// null gives an empty name. An anonymous class has an empty simple name, which
		// makeValidType turns into "Object".
		Getter<Object, String> typeName = (md, obj) -> obj == null ? "" : makeValidType(obj.getClass().getSimpleName());
		d.getErrors = always(Collections.emptyList());
		d.getRuntimeErrors = always(Collections.emptyList());
		d.getName = (md, obj) -> MerlinUtil.getName(obj);
		d.setName = (md, obj, name) -> {
			if(obj instanceof INamed n)
				n.setName(name);
		};
		d.canRename = (md, obj) -> obj instanceof INamed n && n.isSetNameSupported();
		d.getIcon = (md, obj, callback) -> null;
		d.getType = typeName;
		d.getCategoryName = typeName;
		d.getBaseFont = (md, obj) -> UIManager.getFont("Tree.font");
		d.isVisible = (md, obj) -> propOrTrue(obj, EvdatorData.VISIBILITY);
		d.isEnabled = (md, obj) -> propOrTrue(obj, EvdatorData.ENABLED);
		d.setVisible = (md, obj, visible) -> {
			// The flag is written only when VISIBILITY is among the supported properties;
			// otherwise the call does nothing.
			if(obj instanceof IMerlinObj m && m.getSupportedProps(IMerlinObj.SupportMode.UNION).contains(EvdatorData.VISIBILITY))
				m.set(EvdatorData.VISIBILITY, visible);
		};
		d.getForcedAutoexpand = always(false);
		d.isLeaf = (md, obj) -> !(obj instanceof IMerlinObj m && m.isComposite());
		d.getParent = (md, obj) -> md != null ? md.hierarchy.getParent(obj) : null;
		d.getOtherDeleteObjs = always(Collections.emptyList());
		d.isDelUndoable = always(true);
		d.getDomainRequiredType = (md, obj) -> (Class) obj.getClass();
		d.getConflict = always(null);
		d.grouping = COMPOSITE_GROUPING;
		// A null result means deletion is allowed. Otherwise the exception carries the message for
		// the user. Only non-root model objects can be deleted.
		d.canDelete = (md, obj) -> obj instanceof IMerlinObj m && MerlinUtil.isNonRoot(m) ? null
				: new Exception(Intl.intl("The top-level items of the model cannot be deleted."));
		d.isAutoDeleteGroup = always(false);
		d.getRootComposite = md -> null;
		d.getNameGenerator = always(null);
		d.getNameGroup = always(null);
		d.getNameFormat = always(null);
		d.isIndexed = always(false);
		d.isMovable = (md, obj) -> obj instanceof IMerlinObj m && MerlinUtil.isNonRoot(m);
		d.canShowInReferencingLists = always(true);
		d.getPropertyDefs = md -> null;
		d.isSearchType = alwaysSupp(false);
		// The model's own children: the trees of its data, not its settings (view, level options, selection)
		d.getChildren = (md, obj) -> {
			if(obj instanceof EvdatorData data)
				return data.getChildren().stream().filter(c -> c instanceof Composite).collect(Collectors.toList());
			return obj instanceof IMerlinObj m && m.isComposite() ? new ArrayList<>(m.getChildren()) : List.of();
		};
		return d;
	}

	static {
		// the model's own object types (the features register theirs): found by the advanced
		// search, kept under the levels
		core(SchematicRoom.class, Intl.intl("Zone"), md -> SchematicRoom.PROP_TYPES);
		// The static block runs when the class loads, so these two core types are registered
		// before any get call.
		core(Floor.class, Intl.intl("Level"), md -> Floor.PROP_TYPES);
	}

	private static <T> void core(Class<T> type, String name, Supplier<T, PropertyDefs<? super T>> defs) {
		EntryPointHelper<T> h = EntryPointHelper.rootEP(type, null, name);
		h.getType = always(name);
		h.getPropertyDefs = defs;
		// The root composite of both types is the model's floors tree.
		h.getRootComposite = md -> md.floors;
		register(h);
	}
}
