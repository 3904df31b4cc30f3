/*
 * Two shared toggle instances, one per unit system, set the model's unit system when selected and
 * keep their selected state in step with it by listening for UNITSYSTEM_CHANGED events.
 */
package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/** Chooses the unit system values are shown in (a pair of mutually exclusive toggle buttons). */
public class UnitsAction extends AMerlinBoolAction implements IEventObserver {
	private static final long serialVersionUID = 1L;

	public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.intl("SI"), Intl.intl("Show values in SI units"));
	public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.intl("English"), Intl.intl("Show values in English units"));

	private final UnitSystem d_system;

	private UnitsAction(UnitSystem system, String name, String desc) {
		// The initial state comes from the application's model, so the app and its data must exist
		// when this class is first initialised.
		super(name, EvdatorApp.getApp().getData().getUnitSystem() == system);
		d_system = system;
		putValue(SHORT_DESCRIPTION, desc);
		EvdatorApp.getApp().getData().getEvents().addObserver(this);
	}

	@Override
	protected void work(EvdatorData md, boolean selected) {
		// Deselecting does nothing and choosing the current system is skipped; the other button of
		// the pair is switched off in update once the change event arrives.
		if (!selected || md.getUnitSystem() == d_system)
			return;
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			md.setUnitSystem(d_system);
		}
	}

	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getApp().getData();
		if (events.isChanged(md, EvdatorData.UNITSYSTEM_CHANGED))
			setSelected(md.getUnitSystem() == d_system);
	}
}
