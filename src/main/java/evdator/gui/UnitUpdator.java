package evdator.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.unitsystem.UnitSystem;

/**
 * Keeps unit value fields in the units of the current unit system: when the model's unit system
 * changes, each registered field is shown in the new system's unit of its quantity (fields are held
 * weakly).
 */
public final class UnitUpdator {
	private static final Map<guiUnitDoubleField, Boolean> s_comps = Collections.synchronizedMap(new WeakHashMap<>());
	private static EvdatorData s_observed;

	private static final IEventObserver OBSERVER = events -> {
		EvdatorData md = s_observed;
		if (md != null && events.isChanged(md, EvdatorData.UNITSYSTEM_CHANGED))
			SwingUtilities.invokeLater(() -> updateAll(md.getUnitSystem()));
	};

	private UnitUpdator() {}

	public static void addComp(guiUnitDoubleField comp) {
		s_comps.put(comp, Boolean.TRUE);
		EvdatorData md = EvdatorApp.getAppData();
		synchronized (UnitUpdator.class) {
			if (md != null && md != s_observed) {
				if (s_observed != null)
					s_observed.getEvents().removeObserver(OBSERVER);
				s_observed = md;
				md.getEvents().addObserver(OBSERVER);
			}
		}
	}

	/** Shows every registered field in the unit of us for its quantity; the values are kept. */
	public static void updateAll(UnitSystem us) {
		List<guiUnitDoubleField> comps;
		synchronized (s_comps) {
			comps = new ArrayList<>(s_comps.keySet());
		}
		for (guiUnitDoubleField comp : comps)
			update(comp, us);
	}

	static void update(guiUnitDoubleField comp, UnitSystem us) {
		int type = UnitSystem.getType(comp.getUnit());
		if (type >= 0)
			comp.setDisplayUnit(us.getUnit(type));
	}
}
