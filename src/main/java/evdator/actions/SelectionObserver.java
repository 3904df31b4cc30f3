package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * Passes the application model's events on to an observer (typically an operation keeping its
 * enabled state) when the selection changes or objects of a given type change.
 */
public final class SelectionObserver implements IEventObserver {
	private final IEventObserver d_observer;
	private final Class<?> d_type;

	private SelectionObserver(IEventObserver observer, Class<?> type) {
		d_observer = observer;
		d_type = type;
	}

	public static void add(IEventObserver observer, Class<?> type) {
		EvdatorApp.getApp().getData().getEvents().addObserver(new SelectionObserver(observer, type));
	}

	public static boolean isSelectionEvent(Events events) {
		return events.getEvents(Object.class).containsChange(EvdatorData.SELECTION_CHANGED);
	}

	@Override
	public void update(Events events) {
		if (isSelectionEvent(events) || events.isAffected(d_type))
			d_observer.update(events);
	}
}
