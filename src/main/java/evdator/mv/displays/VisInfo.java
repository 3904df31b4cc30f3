package evdator.mv.displays;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.PropValue;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.util.MerlinUtil;

/** Record that provides data required by {@link AMerlinDispMgr} to determine display visibility */
public record VisInfo<T>(
	/** Test if a display for an entity should be visible. */
	BiPredicate<EvdatorData, T> isVisible, 
	/**
	 * Check against a specific set of events to determine if a display update for all entities needs to be
	 * triggered.
	 */
	BiPredicate<EvdatorData, Events> requiresGlobalUpdate, 
	/** Get a filter for a specific event to filter down on visibility events. */
	Function<EvdatorData, Predicate<Object>> getVisEventFilter,
	/**
	 * Get the Floor linked to the specified object's visibility, or null if there is none.
	 */
	BiFunction<EvdatorData, T, Floor> getLinkedLevel
) {

	/**
	 * Create VisInfo with an isVisible predicate provided explicitly, ignoring the data and any level.
	 */
	public static <T> VisInfo<T> linkVisCustom(Predicate<T> isVisible) {
		// The data is ignored, a global update is never requested, only visibility events are of
		// interest, and no level is ever linked.
		return new VisInfo<>(
			(data, obj) -> isVisible.test(obj),
			(data, events) -> false,
			(data) -> MerlinUtil::isVisibilityEvent,
			(data, o) -> null);
	}

	/** Create VisInfo that only uses the visibility property of an {@link IMerlinObj} */
	public static <T extends IMerlinObj> VisInfo<T> linkVisToPropOnly() {
		return new VisInfo<>(
			VisInfo::isVisibleProp,
			(data, events) -> false,
			(data) -> MerlinUtil::isVisibilityEvent,
			(data, obj) -> null);
	}

	/**
	 * Create VisInfo that uses the object's visibility property and the visibility of its level.
	 * @param <T> Display manager type
	 * @param getBackupZ Get a backup z value used to find the level when none is set (NaN for none)
	 */
	public static <T extends IMerlinObj> VisInfo<T> linkVisToPropAndLevel(ToDoubleFunction<T> getBackupZ) {
		BiFunction<EvdatorData, T, Floor> getLevel = (vd, obj) -> {
			// An explicitly set LEVEL wins. The backup z is consulted only when no level is set.
			Floor level = (Floor) obj.getWithDetails(EvdatorData.LEVEL).orElse(null);
			if (level != null) return level;
			double backupZ = getBackupZ.applyAsDouble(obj);
			// NaN means there is no backup. Otherwise the floor lookup by z is returned as it is.
			return Double.isNaN(backupZ) ? null : vd.floors.findFloor(backupZ);
		};

		BiPredicate<EvdatorData, T> isVisible = (vd, obj) -> {
			if (!isVisibleProp(vd, obj)) return false;
			Floor level = getLevel.apply(vd, obj);
			// An object with no level is visible whenever its own property is. A hidden level
			// hides the object even when its property is true.
			return level != null ? level.isVisible() : true;
		};

		Function<EvdatorData, Predicate<Object>> getVisEventFilter = (data) -> (evt) ->
			MerlinUtil.isVisibilityEvent(evt) || evt == EvdatorData.LEVEL;

		BiPredicate<EvdatorData, Events> requiresGlobalUpdate = (data, events) -> {
			// A floor visibility change or a general floor event can affect every level-linked
			// object, so all displays are rebuilt rather than filtered per object. The raw cast
			// lets containsChange take EVT_GENERAL.
			IEventRecord<Floor> floorEvts = events.getEvents(Floor.class);
			return floorEvts.containsChange(Floor.VISIBILITY) || ((IEventRecord) floorEvts).containsChange(
				EventChannel.EVT_GENERAL);
		};
		return new VisInfo<>(isVisible, requiresGlobalUpdate, getVisEventFilter, getLevel);
	}

	private static boolean isVisibleProp(EvdatorData vd, IMerlinObj obj) {
		PropValue<Boolean> value = obj.getWithDetails(EvdatorData.VISIBILITY);
		// An unset visibility property counts as visible.
		return value.orElse(true);
	}
}
