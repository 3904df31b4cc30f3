package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.geom.Geometry;

/**
 * Holds the Floor members and keeps at least one of them at all times. Tracks the active floor and
 * caches both the z-sorted order and each floor's clipping region; floor change events clear those
 * caches.
 */
public class FloorComposite extends Composite<Floor> implements IEventObserver {
	static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<FloorComposite> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(FloorComposite.class, FloorComposite::initStorage, Composite.PROP_TYPES);
	public static final TypedProp<Floor> ACTIVE_FLOOR = TypedProps.build("FloorComposite.ACTIVE_FLOOR", Floor.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter((Function<FloorComposite, Floor>) FloorComposite::getActive, Stream.empty())
			.attrSetter((BiConsumer<FloorComposite, Floor>) FloorComposite::setActive, null)
			.attrFinish();

	/**
	 * Margin in Geometry.LENGTH_UNIT, folded into the clipping plane offsets.
	 */
	private static final double GEOM_TOL = 0.0001;

	/**
	 * Container for various methods of querying the floor arrangement. It's a bit
	 * bloaty, but it's also efficient enough and allows callers to efficiently get
	 * any and all data as they like.
	 *
	 * @param floorIndexes Mapping of each {@link Floor} to its respective index in \a sortedFloors.
	 * @param sortedFloors The floors sorted by their working z-position.
	 * @see FloorComposite#SORT_INFO
	 */
	public static final record FloorSortInfo(Map<Floor, Integer> floorIndexes, List<Floor> sortedFloors) {}
	/**
	 * Read-only and computed on demand from the sort cache; invalidateFloorSort fires a change on
	 * it.
	 */
	public static final TypedProp<FloorSortInfo> SORT_INFO = TypedProps.build("FloorComposite.SORT_INFO", FloorSortInfo.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter((Function<FloorComposite, FloorSortInfo>) FloorComposite::generateSortedFloors, Stream.empty())
			.attrFinish();

	public static final record FloorClipping(ConvexHull hull, OptionalDouble minz, OptionalDouble maxz) {}
	private Floor d_activeFloor;
	
	/**
	 * Transient caches are null after deserialization, so readObject must call initStorage before
	 * any query.
	 */
	private transient CachedValue<Map<Floor, FloorClipping>> d_clippingRegions;
	private transient CachedValue<FloorSortInfo> d_sortedFloors;
	
	public FloorComposite() {
		super(Intl.intl("Levels"));
		initStorage();
		addDefFloor(); // put in at least one floor
	}
	
	private void initStorage() {
		d_clippingRegions = new CachedValue<>();
		d_sortedFloors = new CachedValue<>();
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		initStorage();
	}

	@Override
	public PropertyDefs<FloorComposite> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public FloorComposite clone() {
		return (FloorComposite) super.clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		// Updates are paused so that restoring members and the active floor reach observers as one
		// batch.
		pauseUpdates();
		
		super.restoreFrom(obj);
		setActive(((FloorComposite) obj).d_activeFloor);
		
		resumeUpdates();
	}
	
	private void addDefFloor() {
		Floor floor = new Floor(new UnitDouble(0.0, SI.METER), Floor.DEFAULT_HEIGHT.defVal);
		pauseUpdates();
		add(floor);
		// Only the first floor of an empty composite becomes active; this is how remove and reset
		// get an active floor again.
		if (getMembers().size() == 1)
			setActive(floor);
		resumeUpdates();
	}
	
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Floor.class);
	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	@Override
	public FloorComposite newGroup(String name) {
		return null;
	}
	
	@Override
	public void add(IMerlinObj obj) {
		// always invalidate the z caches when a floor is added
		pauseUpdates();
		super.add(obj);
		// Floor order and clipping depend on the set of members, so both caches must be rebuilt.
		invalidateZCaches();
		resumeUpdates();
	}
	
	@Override
	public boolean remove(IMerlinObj obj) {
		pauseUpdates();
		boolean result = super.remove(obj);
		if (result) {
			// Removing the last floor puts a default floor at z = 0 back. Removing the active
			// floor hands the active role to the first remaining member.
			if (getMembers().isEmpty())
				addDefFloor(); // keep at least one floor
			else if (d_activeFloor == obj)
				setActive((Floor) getMembers().iterator().next());
			
			invalidateZCaches();
		}
		resumeUpdates();
		return result;
	}
	
	public Floor getActive() {
		return d_activeFloor;
	}
	
	public void setActive(Floor floor) {
		// Skipping the no-op case avoids sending change events when nothing changed.
		if (floor == d_activeFloor) {
			return;
		}
		
		pauseUpdates();
		
		// Both the old and the new floor get ACTIVE_FLOOR, so each can update its own active
		// state. The composite is notified after both.
		if (d_activeFloor != null)
			d_activeFloor.changedEvt(ACTIVE_FLOOR);
		d_activeFloor = floor;
		if (d_activeFloor != null)
			d_activeFloor.changedEvt(ACTIVE_FLOOR);
		changedEvt(ACTIVE_FLOOR);
		
		resumeUpdates();
	}

	/**
	 * Finds the floor in which the supplied z-value lies.
	 * @param z
	 * @return the lower surrounding floor, or the lowest floor if the z-value is below all floors.
	 */
	public Floor findFloor(UnitDouble z) {
		return findFloor(getSurroundingFloors(z));
	}
	
	/**
	 * Finds the floor in which the supplied z-value lies.
	 * @param z
	 * @return the lower surrounding floor, or the lowest floor if the z-value is below all floors.
	 */
	public Floor findFloor(double z) {
		return findFloor(new UnitDouble(z, Geometry.LENGTH_UNIT));
	}
	
	private static Floor findFloor(Floor[] surrFloors) {
		// Falls back to the upper entry only when loc is below every floor; that entry is then the
		// lowest floor.
		return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
	}
	
	/**
	 * Returns the floors surrounding loc as { lower, upper }.
	 * If loc lies below the lowest floor, the array will be { null, lowest }. If loc lies at or above the top floor, then { top, null }.
	 * @param loc
	 * @return Array of length 2; either entry may be null.
	 */
	public Floor[] getSurroundingFloors(UnitDouble loc) {
		// Default tolerance is 1e-06 in Geometry.LENGTH_UNIT.
		return getSurroundingFloors(loc, 1e-06);
	}
	
	/**
	 * Returns the floors surrounding loc as { lower, upper }.
	 * If loc lies below the lowest floor, the array will be { null, lowest }. If loc lies at or above the top floor, then { top, null }.
	 * @param loc
	 * @param tol The tolerance for considering the loc equal to a floor's z-position.
	 * @return Array of length 2; either entry may be null.
	 */
	public Floor[] getSurroundingFloors(UnitDouble loc, double tol) {
		List<Floor> floors = generateSortedFloors().sortedFloors;
		
		assert !floors.isEmpty(); // otherwise, what are we even doing here??
		
		// Elements are Floors and the key is a UnitDouble, so the comparator casts each side. The
		// list must be ascending by working z, as generateSortedFloors sorts it. A match within
		// tol returns that floor's index, so loc at a floor's z counts as that floor.
		int ix = Collections.binarySearch(floors, loc, new Comparator<Object>() {
			{
				Objects.requireNonNull(FloorComposite.this);
			}

			@Override
			public int compare(Object o1, Object o2) {
				Floor   floor = (Floor  )o1;
				UnitDouble  v = (UnitDouble)o2;
				double v1 = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				double v2 = v.getValue(Geometry.LENGTH_UNIT);
				return theUtil.compare(v1, v2, tol);
			}
		});
		
		// A miss returns -(insertion point) - 1, so -ix - 2 is the insertion point minus one. For
		// floors at 0, 3 and 6 m with loc = 4, the insertion point is 2, ix = -3, and this yields
		// 1, the floor at 3. With loc = -1 it yields -1.
		if (ix < 0)
			ix = -ix - 2; // index of the last floor below loc
		
		if (ix < 0)
			// loc lies below the lowest floor
			return new Floor[] { null, floors.get(0) };
		else if (ix == floors.size() - 1)
			// loc lies at or above the top floor
			return new Floor[] { floors.get(ix), null };
		else
			return new Floor[] { floors.get(ix), floors.get(ix + 1) };
	}
	
	public Floor getNextFloorUp(Floor floor) {
		FloorSortInfo floorSort = generateSortedFloors();
		Integer ix = floorSort.floorIndexes.get(floor);
		// Returns null for a floor that is not a member as well as for the top floor.
		if (ix == null || ix == floorSort.sortedFloors.size() - 1)
			return null; // floor doesn't exist or there is no next floor up
		return floorSort.sortedFloors.get(ix + 1);
	}
	
	public Floor getBottomFloor() {
		FloorSortInfo sorted = generateSortedFloors();
		return sorted.sortedFloors.isEmpty() ? null : sorted.sortedFloors.getFirst();
	}
	
	public Floor getTopFloor() {
		FloorSortInfo sorted = generateSortedFloors();
		return sorted.sortedFloors.isEmpty() ? null : sorted.sortedFloors.getLast();
	}
	
	public int indexOfSorted(Floor floor) {
		return generateSortedFloors().floorIndexes.getOrDefault(floor, -1);
	}	
	
	/**
	 * Replaces the members of this object with those of nn and takes over its active floor.
	 */
	public void restoreFrom(Composite<?> nn) {
		// Any other Composite type is ignored without error.
		if (nn instanceof FloorComposite == false) return;
		
		pauseUpdates();
		
		Collection<Floor> floors = new ArrayList<>(nn.getMembers(Floor.class)); // copy before repairing
		for (Floor f : floors) {
			f.repairBrokenFloors((FloorComposite) nn);
		}
		
		super.clear();
		
		addAll(nn.getMembers());
		// nn's active floor is now among this composite's members.
		setActive(((FloorComposite) nn).d_activeFloor);
		
		resumeUpdates();
	}
	
	public void reset() {
		pauseUpdates();
		
		clear();
		addDefFloor();
		
		resumeUpdates();
	}

	/**
	 * Builds, for every floor, a z slab from its z filter. CURR_FLOOR and NEXT_FLOOR are sentinels
	 * compared by identity and resolved against the sorted working z values of all floors.
	 */
	private Map<Floor, FloorClipping> generateClippingRegions() {
		return d_clippingRegions.get(() -> {
			IdentityHashMap<Floor, FloorClipping> clippingRegions = new IdentityHashMap<>();
			
			Collection<Floor> floors = getMembers(Floor.class);
			Unit lu = Geometry.LENGTH_UNIT;
			// The sorted z values are needed only if some floor uses a sentinel; the first such
			// floor triggers the build.
			UnitDouble[] floorLocs = null; // Only generate if needed.
			
			for (Floor floor : floors) {
				UnitDouble[] zfilter = floor.getZFilter();
				if (zfilter[0] == Floor.CURR_FLOOR || zfilter[1] == Floor.NEXT_FLOOR) {
					Collection<Floor> allFloors = getMembers(Floor.class);
					floorLocs = new UnitDouble[allFloors.size()];
					int ix = 0;
					for (Floor floor1 : allFloors)
						floorLocs[ix++] = floor1.getWorkingZ();
					Arrays.sort(floorLocs);
					break;
				}
			}
			
			for (Floor floor : floors) {
				UnitDouble[] zfilter = floor.getZFilter();
				UnitDouble minz = zfilter[0];
				UnitDouble maxz = zfilter[1];
				
				if (minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
					assert floorLocs != null;
					int locix = Arrays.binarySearch(floorLocs, floor.getWorkingZ());
					assert locix >= 0 && locix < floorLocs.length;
					// CURR_FLOOR resolves to the floor's own z, except on the lowest floor.
					// NEXT_FLOOR resolves to the next floor's z, except on the top floor. An
					// unresolved sentinel leaves that side unbounded.
					if (minz == Floor.CURR_FLOOR && locix > 0)
						minz = floorLocs[locix];
					if (maxz == Floor.NEXT_FLOOR && locix < floorLocs.length-1)
						maxz = floorLocs[locix+1];
				}
				
				// A side with no bound adds no plane and gives an empty OptionalDouble. The
				// OptionalDoubles keep the exact bounds, without GEOM_TOL.
				ArrayList<Plane3d> planes = new ArrayList<>(2);
				if (minz != Floor.CURR_FLOOR)
					planes.add(new Plane3d(0, 0, -1, minz.getValue(lu) - GEOM_TOL));
				if (maxz != Floor.NEXT_FLOOR)
					planes.add(new Plane3d(0, 0,  1, -maxz.getValue(lu) + GEOM_TOL));
				
				clippingRegions.put(floor, new FloorClipping(
						new ConvexHull(planes),
						minz != Floor.CURR_FLOOR ? OptionalDouble.of(minz.get(lu)) : OptionalDouble.empty(),
						maxz != Floor.NEXT_FLOOR ? OptionalDouble.of(maxz.get(lu)) : OptionalDouble.empty()
				));
			}
			
			return clippingRegions;
		});
	}
	
	/**
	 * Ascending by working z; the index map is keyed by identity.
	 */
	private FloorSortInfo generateSortedFloors() {
		return d_sortedFloors.get(() -> {
			List<Floor> sorted = new ArrayList<>(flatten(Floor.class));
			Collections.sort(sorted, (f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()));
			
			Map<Floor, Integer> ixes = new LinkedIdentityHashMap<>(sorted.size());
			for (int m = 0; m < sorted.size(); m++)
				ixes.put(sorted.get(m), m);
			
			return new FloorSortInfo(ixes, sorted);
		});
	}
	
	public ConvexHull[] getClippingRegions(Floor... floors) {
		Map<Floor, FloorClipping> regions = generateClippingRegions();
		
		ConvexHull[] hulls = new ConvexHull[floors.length];
		for (int m = 0; m < floors.length; m++) {
			Floor floor = floors[m];
			// Every floor passed must be a member; any other floor has no entry here.
			ConvexHull ch = regions.get(floor).hull();
			assert ch != null;
			hulls[m] = ch;
		}
		
		return hulls;
	}
	
	public FloorClipping getClippingRegion(Floor floor) {
		Map<Floor, FloorClipping> regions = generateClippingRegions();
		
		FloorClipping clipping = regions.get(floor);
		assert clipping != null;
		return clipping;
	}

	/*
	 * Floor changes that invalidate the clipping regions.
	 */
	private static final Set<Object> s_floorClipChanges = Set.of(Floor.WORKING_Z, Floor.ZMIN_FILTER, Floor.ZMAX_FILTER);
	private static final Set<Object> s_floorSortChanges = Set.of(Floor.WORKING_Z);
	/**
	 * WORKING_Z affects both caches; the union is the only filter the domain observer is
	 * registered with.
	 */
	private static final Set<Object> s_allFloorChanges  = Stream.concat(s_floorClipChanges.stream(), s_floorSortChanges.stream()).collect(Collectors.toSet());
	
	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
		domain.getEvents().addObserverInDomain(this, Floor.class, false, false, s_allFloorChanges);
	}
	
	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
		// The observer is removed before the domain is detached.
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain, parent);
	}
	
	private static final Predicate<Object> s_floorClipFilter = Filters.accept(s_floorClipChanges);
	private static final Predicate<Object> s_floorSortFilter = Filters.accept(s_floorSortChanges);
	
	/**
	 * Each cache is cleared at most once per event batch; the scan stops as soon as both are
	 * cleared.
	 */
	@Override
	public void update(Events events) {
		boolean invalidatedClip = false;
		boolean invalidatedSort = false;
		
		for (Floor floor : getMembers(Floor.class)) {
			if (!invalidatedClip && events.isChanged(floor, s_floorClipFilter)) {
				invalidateClippingRegions();
				invalidatedClip = true;
			}
			
			if (!invalidatedSort && events.isChanged(floor, s_floorSortFilter)) {
				invalidateFloorSort();
				invalidatedSort = true;
			}
			
			if (invalidatedClip && invalidatedSort)
				break;
		}
	}

	/* -------------------------------------- All cache clearing points -------------------------------------- */
	
	protected void invalidateZCaches() {
		invalidateClippingRegions();
		invalidateFloorSort();
	}
	
	protected void invalidateClippingRegions() {
		d_clippingRegions.clear();
	}
	
	protected void invalidateFloorSort() {
		d_sortedFloors.clear();
		// Only the sort cache announces its change; clearing the clipping cache sends no event.
		changedEvt(SORT_INFO);
	}
}
