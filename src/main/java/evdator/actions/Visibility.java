package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.RTree;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.Feature;
import evdator.feature.comps.IVisibilityLink;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.util.MerlinUtil;

public class Visibility
{
	/**
	 * Sets the visibility of various {@link IMerlinObj}s and their {@link IVisibilityLink linked} objects.
	 * <p>
	 * All groups are extracted and flattened.
	 * <p>
	 * Objects not supporting {@link EvdatorData#VISIBILITY} are ignored.
	 * <p>
	 *   Objects belonging to {@link EvdatorData#floors} will determine the visibility of inserted {@link ISchematicRoom} objects.
	 * </p>
	 * <p>
	 *   Linked objects will be changed as needed, recursively (ie, if object A changes then linked object B can influence linked C, etc.)
	 * </p>
	 * <p>
	 *   If {@code hideFirst} is true, then hidden objects will be processed first, followed by shown objects.
	 *   This ensures objects or groups containing both the hidden and shown objects will default to being shown.
	 * </p>
	 */
	public static void setVisibility(EvdatorData md, Collection<?> toShow, Collection<?> toHide, boolean hideFirst)
	{
		// Groups are flattened and only objects supporting visibility locally are kept. Identity
		// sets keep distinct but equal objects apart and preserve order.
		Function<Collection<?>, Set<IMerlinObj>> flattenToSupported = coll ->
				new LinkedIdentityHashSet<>(MerlinUtil.flatten(coll, IMerlinObj.class,
						o -> o.isSupportedLocally(EvdatorData.VISIBILITY)));
		Set<IMerlinObj> showObjs = flattenToSupported.apply(toShow);
		Set<IMerlinObj> hideObjs = flattenToSupported.apply(toHide);
		Set<Object> explicitObjs = new IdentityHashSet<>(toShow);
		explicitObjs.addAll(toHide);

		BiConsumer<IMerlinObj, Boolean> setVisIfNotExplicitlyChanging = (obj, vis) ->
		{
			// Objects the caller passed in directly keep the caller's choice; zone and link rules
			// never override them. Members of a passed-in group are not protected this way,
			// because this set holds the unflattened originals.
			if(explicitObjs.contains(obj))
				return;

			if(vis)
			{
				showObjs.add(obj);
				hideObjs.remove(obj);
			}
			else
			{
				showObjs.remove(obj);
				hideObjs.add(obj);
			}
		};
		// Decides which set wins for an object in both. With hideFirst, show wins, matching the
		// removal from hideObjs below. Objects in neither set keep their current value.
		Predicate<IMerlinObj> isVisible;
		if(hideFirst)
		{
			isVisible = obj ->
			{
				if(showObjs.contains(obj))
					return true;
				if(hideObjs.contains(obj))
					return false;
				return obj.get(EvdatorData.VISIBILITY);
			};
		}
		else
		{
			isVisible = obj ->
			{
				if(hideObjs.contains(obj))
					return false;
				if(showObjs.contains(obj))
					return true;
				return obj.get(EvdatorData.VISIBILITY);
			};
		}

		//Hide or show floor intersection zones, if needed.
		if(md.floorOptions.get(FloorOptions.SHOW_ISECT_ZONES) &&
					(showObjs.stream().anyMatch(new TypeFilter<>(Floor.class)) ||
					hideObjs.stream().anyMatch(new TypeFilter<>(Floor.class))))
		{
			collectIsectZoneChanges(md, isVisible, setVisIfNotExplicitlyChanging);
		}

		//Hide or show linked objects
		collectLinkedObjects(md, showObjs, hideObjs, isVisible, setVisIfNotExplicitlyChanging);

		//If objects clipped by or linked to floors are being shown, show the floors.
		if(isAffectedByFloorVisibility(md, toShow))
		{
			hideObjs.removeAll(md.floors.getMembers());
			showObjs.addAll(md.floors.getMembers());
		}

		Consumer<Set<IMerlinObj>> insertRestoreVis = objs ->
				Undo.insertUndoEntry_propRestore(md, objs, EvdatorData.VISIBILITY);

		if(hideFirst)
		{
			// Each object must end up in only one set, so it gets a single undo restore and a
			// single final visibility.
			hideObjs.removeAll(showObjs);

			// Undo entries are recorded before any visibility changes, so they capture the prior
			// state.
			Undo.insertUndoEntry_restoreSelection(md);
			insertRestoreVis.accept(hideObjs);
			insertRestoreVis.accept(showObjs);

			setVisibility(md, hideObjs, false);
			setVisibility(md, showObjs, true);
		}
		else
		{
			showObjs.removeAll(hideObjs);

			Undo.insertUndoEntry_restoreSelection(md);
			insertRestoreVis.accept(showObjs);
			insertRestoreVis.accept(hideObjs);

			setVisibility(md, showObjs, true);
			setVisibility(md, hideObjs, false);
		}
	}

	/**
	 * Collect floor intersection zones based on floors in the schematic
	 * and zones contained in those floors.
	 * @param zoneVis The zone, and the decision of whether or not to show the zone.
	 */
	private static void collectIsectZoneChanges(EvdatorData vd, Predicate<? super Floor> visFloors,
	                                            BiConsumer<? super ISchematicRoom, Boolean> zoneVis)
	{
		// Thrown from inside the R-tree search to stop it at the first visible floor that overlaps
		// the zone; the catch below turns it into a true result.
		final class Intersects extends RuntimeException {}

		Collection<ISchematicRoom> zones = vd.floors.flatten(ISchematicRoom.class);
		if(zones.isEmpty())
			return;

		// The tree is built lazily, only once some zone's own floor is hidden, and then reused for
		// the remaining zones.
		CachedValue<RTree<Floor>> floorSearch = new CachedValue<>();
		Supplier<RTree<Floor>> buildFloorSearch = ()->
		{
			RTree<Floor> search = new RTree<>();
			for(Floor floor : vd.floors.flatten(Floor.class))
			{
				FloorComposite.FloorClipping floorClip = vd.floors.getClippingRegion(floor);
				// Floors are unbounded in x and y, so the tree only filters by height; a missing
				// clip min or max z makes that side infinite too.
				AABox floorBounds = new AABox(-Double.MAX_VALUE, -Double.MAX_VALUE,
						floorClip.minz().orElse(-Double.MAX_VALUE),
						Double.MAX_VALUE, Double.MAX_VALUE,
						floorClip.maxz().orElse(Double.MAX_VALUE));
				search.insert(floorBounds, floor);
			}
			return search;
		};

		//Decide on the visibility of every zone that belongs to a floor
		for(ISchematicRoom zone : zones)
		{
			//Is the zone part of a visible or hidden floor?
			Floor ancestorFloor = vd.hierarchy.getAncestor(zone, false, Floor.class, Filters.acceptAll());
			// Zones with no floor ancestor are left unchanged.
			if(ancestorFloor == null)
				continue;

			// A zone under a visible floor is always shown; otherwise it is shown only if its
			// height overlaps some other visible floor's clipping range.
			if(visFloors.test(ancestorFloor))
			{
				zoneVis.accept(zone, true);
				continue;
			}
			boolean intersects = false;
			try
			{
				AABox bounds = zone.getBounds();
				floorSearch.get(buildFloorSearch).find(new AABoxTest(bounds, 1e-6), (candidate, containment)->
				{
					Floor floor = candidate;

					if(!visFloors.test(floor))
						return;

					FloorComposite.FloorClipping floorClip = vd.floors.getClippingRegion(floor);

					// The z ranges must overlap by more than the .001 tolerance, so a zone that
					// only touches a floor's clip plane does not count as intersecting.
					if(theUtil.lt(bounds.getMinZ(), floorClip.maxz().orElse(Double.MAX_VALUE), .001) &&
							theUtil.gt(bounds.getMaxZ(), floorClip.minz().orElse(-Double.MAX_VALUE), .001))
						throw new Intersects();
				});
			}
			catch(Intersects i)
			{
				intersects = true;
			}

			zoneVis.accept(zone, intersects);
		}
	}

	private record LinkedVis<T extends IMerlinObj>(Feature feature, IVisibilityLink<?,? super T> link) {}

	private static final CachedValue<Map<Class<?>, Collection<LinkedVis<?>>>> s_linkedTypes = new CachedValue<>();
	private static <T extends IMerlinObj> Set<LinkedVis<? super T>> getLinkedFeatures(EvdatorData vd, Class<T> type)
	{
		var links = s_linkedTypes.get(() ->
		{
			Class<IVisibilityLink<?,?>> visClass = theUtil.makeGeneric(IVisibilityLink.class);
			List<? extends LinkedVis<?>> lvis = EvdatorApp.getAppOpt().map(app ->
							app.getFeatures().stream().flatMap(feature ->
							{
								var featureLinks = feature.getComponents(visClass);
								return featureLinks.stream().<LinkedVis<?>>map(v -> new LinkedVis<>(feature, v));
							}).toList())
					.orElse((List<LinkedVis<?>>) List.<LinkedVis<?>>of());
			Map<Class<?>, Collection<LinkedVis<?>>> grouped = new LinkedHashMap<>();

			for(var vis : lvis)
			{
				// Groups links by the type of object they point at.
				grouped.computeIfAbsent(vis.link.getLinkedType(), c -> new LinkedHashSet<>()).add(vis);
			}
			// Each linked type's entry also holds the links that target its supertypes.
			Map<Class<?>, Collection<LinkedVis<?>>> result = new LinkedHashMap<>();
			for(var c : grouped.keySet())
			{
				Set<LinkedVis<?>> all = new LinkedHashSet<>();
				theUtil.findObjectsForClass(grouped, c, all::addAll);
				result.put(c, all);
			}
			return result;
		});
		// The cached map is shared, and computeIfAbsent on a LinkedHashMap is not thread safe, so
		// lookups are serialized on it.
		synchronized(links)
		{
			@SuppressWarnings({"unchecked", "rawtypes"})
			Set<LinkedVis<? super T>> ret = (Set)links.computeIfAbsent(type, t ->
			{
				Set<LinkedVis<?>> result = new LinkedHashSet<>();
				//This will add to result all sets associated with type
				theUtil.findObjectsForClass(links, t, result::addAll);

				// Results are memoized per requested type; an empty result is stored as an
				// immutable empty set.
				return result.isEmpty() ? Set.of() : result;
			});
			return ret;
		}
	}

	/**
	 * Given a set of visible and hidden objects, adds to {@code result} the linked objects
	 * that need to change.
	 */
	private static void collectLinkedObjects(EvdatorData vd, Set<? extends IMerlinObj> showObjs,
											 Set<? extends IMerlinObj> hideObjs,
											 Predicate<? super IMerlinObj> isVisible,
                                       		 BiConsumer<? super IMerlinObj, Boolean> result)
	{
		Set<IMerlinObj> allModObjs = new IdentityHashSet<>(showObjs);
		allModObjs.addAll(hideObjs);
		Collection<IMerlinObj> modObjs = new ArrayList<>(allModObjs);

		//Loop through objects and find linked objects until there are no more new modifications
		while(!modObjs.isEmpty())
		{
			//If show or hide objects have linked objects whose desired visibility
			//is not the same as hide or show (respectively), this is a linked object to hide or show
			Set<Class<? extends IMerlinObj>> modTypes =
					modObjs.stream().map(IMerlinObj::getClass)
							.collect(Collectors.toCollection(LinkedHashSet::new));

			Set<LinkedVis> allAffectedLinks = new LinkedHashSet<>();
			for(var type : modTypes)
			{
				var links = getLinkedFeatures(vd, type);
				allAffectedLinks.addAll(links);
			}

			//For each visibility link, see if the visibility needs to change in the referenced objects,
			//and if so, add them

			//Effectively we are doing a breadth-first search based on the links
			Collection<IMerlinObj> nextModObjs = new ArrayList<>();
			for(var vis : allAffectedLinks)
			{
				for(var obj : vis.link.getAllFeatureObjs(vd))
				{
					IMerlinObj linkedObj = vis.link.getLinkedObject(vd, obj);
					if(linkedObj == null)
						continue;

					// Only links whose target was changed in this or an earlier round matter. The
					// feature object then takes the target's visibility, but only when that
					// differs from its own.
					if(allModObjs.contains(linkedObj))
					{
						IMerlinObj mobj = (IMerlinObj)obj;
						boolean newVis = isVisible.test(linkedObj);
						boolean currVis = isVisible.test(mobj);
						if(newVis != currVis)
						{
							result.accept(mobj, newVis);
							if(isVisible.test(mobj) == newVis)
								nextModObjs.add(mobj);
						}
					}
				}
			}

			// Newly changed objects become targets for the next round, which gives a breadth-first
			// walk along the links.
			allModObjs.addAll(nextModObjs);
			modObjs = nextModObjs;
		}
	}

	public static void updateZoneVisibility(EvdatorData vd, boolean showIsectZones)
	{
		List<Pair<ISchematicRoom, Boolean>> zoneVis = new ArrayList<>();

		if(showIsectZones)
		{
			// Zones follow current floor visibility, including overlap with other visible floors.
			collectIsectZoneChanges(vd, GeomComposite::isVisible, (z,b) -> zoneVis.add(new Pair<>(z,b)));
		}
		else
		{
			for(ISchematicRoom zone : vd.floors.flatten(ISchematicRoom.class))
			{
				Floor floor = zone.getLevel();
				// Without the intersection option, a zone simply copies its own floor's
				// visibility.
				if(floor == null) //If zone isn't in a floor it shouldn't be dealt with
					continue;
				zoneVis.add(new Pair<>(zone, floor.isVisible()));
			}
		}

		// Returns before touching undo when there is nothing to change.
		if(zoneVis.isEmpty())
			return;

		Undo.insertUndoEntry_propRestore(vd, zoneVis.stream().map(p -> p.v1).toList(), EvdatorData.VISIBILITY);
		zoneVis.forEach(p -> p.v1.setVisible(p.v2));
	}

	private static boolean isAffectedByFloorVisibility(EvdatorData md, Collection<?> objs)
	{
		EvdatorApp app = EvdatorApp.getApp();
		// With no app or model view, floor clipping cannot apply.
		if(app == null || app.getModelView() == null)
			return false;

		GlobalDisplayMgr dispMgr = app.getModelView().getDisplayManager();
		for(var o : MerlinUtil.flatten(objs))
		{
			if(dispMgr.isClippedByFloor(o) || dispMgr.getFloorLinkedToVisibility(o) != null)
				return true;
		}
		return false;
	}

	private static void setVisibility(EvdatorData vd, Collection<? extends IMerlinObj> objs, boolean visibility)
	{
		for(var obj : objs)
		{
			var ep = EntryPointFactory.get(obj);
			ep.setVisible(vd, obj, visibility);
		}
	}

	public static ConvexHull[] getVisibleFloorHulls(EvdatorData vd)
	{
		Floor[] visibleFloors = vd.floors.getMembers(Floor.class).stream()
										.filter(GeomComposite::isVisible)
										.toArray(Floor[]::new);
		return vd.floors.getClippingRegions(visibleFloors);
	}

	public static boolean isVisible(EvdatorData vd, IMerlinObj obj, ConvexHull[] visibleFloorHulls)
	{
		PropValue<Boolean> visibleProp = obj.getWithDetails(EvdatorData.VISIBILITY);
		// Unsupported visibility counts as hidden. A mixed (non-uniform) value counts as visible.
		if(visibleProp.isUnsupported() || visibleProp.isUniform() && !visibleProp.get())
			return false;

		PropValue<Boolean> enabledProp = obj.getWithDetails(EvdatorData.ENABLED);
		if(enabledProp.isUniform() && !enabledProp.get())
			return false;

		ModelView modelView = EvdatorApp.getApp().getModelView();
		if(!modelView.isVisible(obj.getClass()))
			return false;

		// A clipped object is visible only if its bounds touch at least one visible floor hull, so
		// an empty hull array hides every clipped object.
		if(obj instanceof IMerlinGeomSrc geomSrc &&
					modelView.getDisplayManager().isClippedBySomething(obj))
		{
			AABox objBounds = geomSrc.getBounds();
			boolean intersectsFloor = false;

			for(var hull : visibleFloorHulls)
			{
				if(hull.containsAtLeastPart(objBounds))
				{
					intersectsFloor = true;
					break;
				}
			}

			if(!intersectsFloor)
				return false;
		}
		return true;
	}
}
