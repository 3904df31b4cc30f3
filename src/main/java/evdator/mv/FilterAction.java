/*
 * Shows or hides every object of one class in the model view by changing the model's display
 * filter under a write lock. It also observes model events and sets its check state from the
 * filter again, so that changes made elsewhere show up.
 */
package evdator.mv;

import javax.swing.Icon;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.data.DisplayFilter;
import evdator.data.EvdatorData;

/**
 * Shows or hides all objects of one type in the model view (through the model's display filter).
 * The check state follows the filter.
 */
public class FilterAction<T> extends AMerlinBoolAction implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;

	public FilterAction(String name, Icon icon, boolean visible, Class<T> type) {
		super(name, visible, icon);
		d_type = type;
		putValue(SHORT_DESCRIPTION, name);
	}

	@Override
	protected void work(EvdatorData md, boolean visible) {
		// Returns when the filter already matches the request. For example, visible=true while the
		// type is not filtered gives true != false, so it returns. Only a real change takes the
		// write lock.
		if (visible != md.displayFilter.isFilteringAllOf(d_type))
			return;
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			if (visible)
				md.displayFilter.filterNoneOfType(d_type);
			else
				md.displayFilter.filterAllOfType(d_type);
		}
	}

	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getAppData();
		// Reads the filter again only for display filter events or a model reset; a shown type
		// means checked.
		if (md != null && (events.isAffected(DisplayFilter.class) || events.isChanged(md, EvdatorData.MODEL_RESET)))
			setSelected(!md.displayFilter.isFilteringAllOf(d_type));
	}
}
