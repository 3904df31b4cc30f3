/*
 * Moves the given objects in place or duplicates them once per transform, then runs room
 * subtraction, re-sorts components onto floors and hands every result to a post-update callback.
 * getValidObjs narrows the current selection: selected floors and top-level groups are expanded
 * into their members, and only geometry or groups holding geometry are kept. transform delegates
 * to transformImpl, which records undo entries before each change. In copy mode, copy clones
 * objects recursively, the clones are renamed and added beside their originals, and fixRefs
 * repoints dependencies among them at the copies. getSubtractOptions derives the flag word passed
 * to SubtractAction.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;
import evdator.util.EvdatorDepSnapshot;

public class TransformAction extends AMerlinOp {

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
	}

	/**
	 * Collects the IMerlinGeomSrc instances that MerlinUtil.flatten finds in objs; md is not
	 * consulted.
	 */
	public static Collection<IMerlinGeomSrc> getGeom(EvdatorData md, Collection<? extends IMerlinObj> objs) {
		return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
	}

	/**
	 * Returns the selected objects that can be transformed: geometry sources and
	 * composites that recursively contain at least one {@link IMerlinGeomSrc}.
	 * Selected floors and top-level groups are replaced by their members first.
	 *
	 * @param md
	 * @return the {@link IMerlinObj} for a transform
	 */
	public static Set<IMerlinObj> getValidObjs(EvdatorData md) {
		Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
		// Mutates selObjs in place, so the filter below sees members rather than their floors or
		// top-level groups.
		TransformAction.flattenRoots(md, selObjs);
		return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
			@Override public boolean test(IMerlinObj o) {
				// A composite is kept only when its deep members include geometry, so a group
				// holding only non-geometry objects is dropped.
				return o instanceof IMerlinGeomSrc ? true
								: o instanceof Composite<?> group && !group.getDeepMembers(IMerlinGeomSrc.class).isEmpty();
			}
		});
	}

	/**
	 * Promote IMerlinObj to common ancestors if all of its ancestor's subtree is in the original list
	 * @param md
	 * @param selection
	 * @return the promoted selection
	 */
	private static Collection<? extends IMerlinObj> promoteSelection(EvdatorData md, Set<IMerlinObj> selection) {
		// Each pass gathers the parents of the selected items and promotes every parent whose
		// children are all selected, replacing those children with it; passes repeat until one
		// changes nothing. For example, with children a and b of P both selected, P replaces them,
		// and the next pass tests P's own parent.
		Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet<>();
		List<Object> remSelObjs = new ArrayList<>();
		Set<IMerlinObj> testParents = new LinkedIdentityHashSet<>();

		while (true) {
			for (IMerlinObj obj : selection) {
				if (newSelObjs.contains(obj)) continue;
				Object parent = md.hierarchy.getParent(obj);
				if (parent instanceof IMerlinObj) testParents.add((IMerlinObj) parent);
			}
			for (IMerlinObj parent : testParents) {
				// A parent that is already selected, or lies under a selected ancestor, is skipped
				// because its subtree is already covered.
				if (!containsAncestor(newSelObjs, selection, md, parent) && selection.containsAll(md.hierarchy.getChildren(parent))) {
					newSelObjs.add(parent);
					remSelObjs.addAll(md.hierarchy.getChildren(parent));
				}
			}
			// Ends on the first pass that promotes nothing, so promotion climbs at most one level
			// per pass.
			if (newSelObjs.isEmpty() && remSelObjs.isEmpty()) break;
			selection.removeAll(remSelObjs);
			selection.addAll(newSelObjs);
			newSelObjs.clear();
			remSelObjs.clear();
			testParents.clear();
		}

		return selection;
	}

	/**
	 * Walks upward from obj itself while the parents are IMerlinObj, returning true as soon as obj
	 * or any ancestor is in either set.
	 */
	private static boolean containsAncestor(Set<IMerlinObj> set1, Set<IMerlinObj> set2, EvdatorData md, Object obj) {
		while (obj instanceof IMerlinObj) {
			if (set1.contains(obj) || set2.contains(obj)) return true;
			obj = md.hierarchy.getParent(obj);
		}
		return false;
	}

	private static void flattenRoots(EvdatorData md, Set<IMerlinObj> objs) {
		// Additions and removals are gathered first and applied after the loop, rather than
		// changing objs while it is being iterated.
		List<IMerlinObj> toAdd = new ArrayList<>();
		List<IMerlinObj> toRemove = new ArrayList<>();
		for (IMerlinObj obj : objs) {
			flattenRoots(md, obj, toAdd, toRemove);
		}
		objs.removeAll(toRemove);
		objs.addAll(toAdd);
	}

	/**
	 * Returns true only when obj is a root that was replaced by its members; a member that is
	 * itself a root is expanded in turn. For example, floor F holding room r and floor G holding s
	 * removes F and G and adds r and s.
	 */
	private static boolean flattenRoots(EvdatorData md, IMerlinObj obj, List<IMerlinObj> addObjs, List<IMerlinObj> removeObjs) {
		if (!(obj instanceof Composite<?> group)) return false;
		else if (TransformAction.isDuplicateRoot(md, group)) {
			removeObjs.add(group);
			for (IMerlinObj child : group.getMembers()) {
				if (!flattenRoots(md, child, addObjs, removeObjs)) {
					addObjs.add(child);
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isDuplicateRoot(EvdatorData md, Composite<?> group) {
		// A root is any Floor or any composite that is a direct child of md.
		return (group instanceof Floor) || md.getChildren().contains(group);
	}


	// --------------------------------------------------------------------------
	//
	// Transform Actions
	//
	// --------------------------------------------------------------------------


	public static List<List<IMerlinObj>> transform(
					EvdatorApp app, EvdatorData md,
					Consumer<? super SchematicRoom> toClean,
					Consumer<? super IMerlinObj> toPostUpdate,
					Collection<? extends IMerlinObj> objs,
					int numCopies, TransformInfo... xforms)
	{
		return TransformAction.transformImpl(app, md, toClean, toPostUpdate, objs, numCopies, xforms);
	}

	public static int getSubtractOptions(TransformInfo... xforms) {
		int sopts = 0;
		// Option flag 1 is set only when none of the transforms scales.
		boolean noScaling = Stream.of(xforms).map(ti -> ti.xform).allMatch(xform ->
				TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER) == null);
		// Example: a pure translation yields 1, while any transform with a scaling part yields 0;
		// an empty xforms array also yields 1.
		if (noScaling) sopts |= 1;
		return sopts;
	}

	private static List<List<IMerlinObj>> transformImpl(
					EvdatorApp app,
					EvdatorData md,
					Consumer<? super SchematicRoom> toClean,
					Consumer<? super IMerlinObj> toPostUpdate,
					Collection<? extends IMerlinObj> objs,
					int numCopies,
					TransformInfo... xforms)
	{
		// Zero copies means one transform applied in place; otherwise there must be exactly one
		// TransformInfo per copy.
		assert (numCopies == 0 && xforms.length == 1 || xforms.length == numCopies);
		int sopts = getSubtractOptions(xforms);

		if (numCopies == 0) {
			// The identity-based linked set drops duplicate references while keeping the caller's
			// order.
			Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet<>(objs);
			Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);

			// Record before any changes made
			Collection<IMerlinObj> rest = MerlinUtil.flatten(srcObjs, IMerlinObj.class);
			Undo.insertUndoEntry_restore(md, rest);

			//--- Transform All; record/accumulate modified ---------------------------

			TransformInfo xform = xforms[0];
			List<SchematicRoom> subtractors = new ArrayList<>();
			// Each geometry source is transformed exactly once, and the moved rooms become the
			// subtractors.
			for (IMerlinGeomSrc src : getGeom(md, theUtil.filter(srcObjs, copyXformFilter))) {
				src.transform(xform);
				if (src instanceof SchematicRoom room) subtractors.add(room);
			}
			SubtractAction.subtract(app, md, sopts, toClean, subtractors);

			// Move to floors
			Collection<ISchematicComp> sortable = FloorSortActions.getSortableObjs(md, srcObjs);
			// Floors are recomputed after the move because positions have changed.
			FloorSortActions.updateComponentFloors(md, sortable);

			for (IMerlinObj obj : srcObjs) {
				toPostUpdate.accept(obj);
			}

			// Nothing new is created in place, so an empty immutable list is returned.
			return Collections.EMPTY_LIST;
		}

		else {
			Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet<>(objs);
			Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);
			List<List<IMerlinObj>> newObjs = new ArrayList<>(numCopies);
			int copy = 0;
	
			//--- Duplicate & Transform; Plan -----------------------------------------
	
			for (TransformInfo ti : xforms) {
				// A fresh map per copy keeps fixRefs limited to the objects of that one copy set.
				Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap<>();
				List<IMerlinObj> copiedObjs = new ArrayList<>(objs.size());
				newObjs.add(copiedObjs);
				copy++;
				// The counter is 1-based, so with the pattern "_%s" the second copy gets the
				// suffix "_2".
				String copyNamePostfix = String.format(Intl.intl("_%s"), copy);
				for (IMerlinObj obj : theUtil.filter(srcObjs, copyXformFilter)) {
					IMerlinObj newObj = copy(md, copyMap, ti, obj);
					if (newObj == obj) continue;
					renameCopy(newObj, copyNamePostfix);
					// Assumes every source object's parent is a Composite; the copy is added
					// beside its original.
					Composite<?> parent = (Composite) md.hierarchy.getParent(obj);
					// The delete entry is recorded before the add, so undoing removes the copy.
					Undo.insertUndoEntry_delete(parent, newObj);
					parent.add(newObj);
					copiedObjs.add(newObj);
				}
				// Runs after the whole copy set exists, so redirected dependencies can target any
				// copy in it.
				TransformAction.fixRefs(md, srcObjs, copyMap);
			}
	
			// Move to floors
			List<ISchematicComp> sortableComps = new ArrayList<>();
			for (List<IMerlinObj> xformedObjs : newObjs) {
				sortableComps.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));
			}
			FloorSortActions.updateComponentFloors(md, sortableComps);
	
			//--- Perform Subtraction of all newly transformed objects ----------------
			for (int m=0; m < newObjs.size(); ++m) {
				// Pass m subtracts with the rooms of copy m and all later copies; with three
				// copies the passes use {0,1,2}, {1,2} and {2}.
				List<IMerlinObj> xformedObjs = new ArrayList<>(newObjs.get(m));
				for (int n=m+1; n < newObjs.size(); ++n) {
					xformedObjs.addAll(newObjs.get(n));
				}
				Collection<SchematicRoom> newXformedRooms = MerlinUtil.flatten(xformedObjs, SchematicRoom.class);
				newXformedRooms.forEach(toClean);
				SubtractAction.subtract(app, md, sopts, toClean, newXformedRooms);
			}
			//--- Selection management/post process -----------------------------------
	
			md.selection.clear();
			for (List<IMerlinObj> xformedObjs : newObjs) {
				for (IMerlinObj obj : xformedObjs) {
					toPostUpdate.accept(obj);
					// Copies without a parent in the hierarchy are still post-updated but are not
					// selected.
					if (md.hierarchy.getParent(obj) == null) continue;
					md.selection.select(obj);
				}
			}
	
			return newObjs;
		}
	}

	/**
	 * Appends the suffix to any named object and recurses only into the children of non-composite
	 * objects.
	 */
	private static void renameCopy(IMerlinObj newObj, String copyNamePostfix) {
		if (newObj instanceof INamed) {
			String newName = ((INamed) newObj).getName() + copyNamePostfix;
			((INamed) newObj).setName(newName);
		}
		// Children of composites are not renamed.
		if (!(newObj instanceof Composite<?>)) {
			for (IMerlinObj child : newObj.getChildren()) {
				renameCopy(child, copyNamePostfix);
			}
		}
	}

	private static IMerlinObj copy(EvdatorData md, Map<IMerlinObj, IMerlinObj> copyMap, TransformInfo ti, IMerlinObj obj) {
		try {
			IMerlinObj copiedObj;
			// Composites are cloned and then refilled with recursive copies, so every nested
			// original gets its own copy entry in copyMap.
			if (obj instanceof Composite<?>) {
				@SuppressWarnings("unchecked")
				Composite<? extends IMerlinObj> group = (Composite<? extends IMerlinObj>) obj;
				Composite<? extends IMerlinObj> newGroup = group.clone();
				// Removes whatever members the clone carries, so only the fresh copies added below
				// remain.
				newGroup.clear();
				for (IMerlinObj child : group.getMembers()) {
					newGroup.add(copy(md, copyMap, ti, child));
				}
				copiedObj = newGroup;
			}
			else if (obj instanceof IMerlinGeomSrc) {
				IMerlinGeomSrc newObj = (IMerlinGeomSrc) ((IMerlinGeomSrc) obj).clone();
				// Only geometry sources receive the transform; other leaves are cloned unchanged.
				newObj.transform(ti);
				copiedObj = (IMerlinObj) newObj;
			}
			else {
				copiedObj = (IMerlinObj) obj.clone();
			}
			// Members are put before their group, so the linked map lists children ahead of
			// parents.
			copyMap.put(obj, copiedObj);
			return copiedObj;
		}
		catch (Throwable thrown) {
			// Any Throwable, including checked ones from clone, propagates unchanged and
			// unwrapped.
			throw rethrow(thrown);
		}
	}

	/**
	 * Currently a no-op: the returned filter accepts every object.
	 */
	private static Predicate<IMerlinObj> getCopyXformFilter(EvdatorData md, Set<IMerlinObj> xformObjs) {
		Set<IMerlinObj> excludeObjs = new IdentityHashSet<IMerlinObj>();
		return Filters.reject(excludeObjs);
	}

	/**
	 * Redirects dependencies whose source is a copy from the original object to its copy.
	 * @param vd			EvdatorData.
	 * @param copyObjs		Source objects of the copy.
	 * @param copyMap		Map from original objects to their copies.
	 */
	private static void fixRefs(
					EvdatorData vd,
					Collection<? extends IMerlinObj> copyObjs,
					Map<IMerlinObj, IMerlinObj> copyMap)
	{
		// The reverse map, from copy to original, lets the test below recognise dependency sources
		// that are copies; the assertions check that no two originals share a copy.
		Map<IMerlinObj, IMerlinObj> revCopyMap = new IdentityHashMap<>();
		copyMap.forEach((original, copy) -> {
			assert (!revCopyMap.containsKey(copy));
			revCopyMap.put(copy, original);
		});
		assert (revCopyMap.size() == copyMap.size());

		// The snapshot covers the originals only, since the copies are what their dependencies
		// will be moved onto.
		EvdatorDepSnapshot deps = vd.takeDependencySnapshot(copyMap.keySet());
	
		for (Map.Entry<IMerlinObj, IMerlinObj> entry : copyMap.entrySet()) {
			IMerlinObj original = entry.getKey();
			IMerlinObj copy = entry.getValue();
			Set<Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj>> dependencies = deps.getDependents(original);
			for (Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj> dep : dependencies) {
				// Only dependencies whose source is a copy from this set and that allow full
				// replacement are redirected. For example, if A and B are both copied and A's copy
				// depends on B, that link is moved to B's copy. Dependencies from objects outside
				// the set keep pointing at the originals.
				if (dep.supportsReplacement() && !dep.supportsNullOnlyReplacement()
								&& dep.source instanceof IMerlinObj mobjSrc
								&& revCopyMap.containsKey(mobjSrc))
				{
					dep.replaceDependency(vd, original, copy);
				}
			}
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable pass without a throws clause, and the
	 * declared return type lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
