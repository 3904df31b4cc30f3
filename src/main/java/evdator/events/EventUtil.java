package evdator.events;

import java.util.function.Predicate;

/** Filters for change events. */
public class EventUtil {
	private static final Predicate<Object> ONLY_MODIFYING = change -> !(change instanceof NonModifyingEvent);

	/** Accepts the changes that modify the model, i.e. all but {@link NonModifyingEvent}s. */
	public static Predicate<Object> acceptOnlyModifying() {
		return ONLY_MODIFYING;
	}
}
