/*
 * Fills a combo with the model's levels and selects the active one. A user choice runs a later
 * UIHook operation that sets the active level under a write lock. Model events on levels rebuild
 * the list on the event thread, and the d_loading flag stops those rebuilds from being taken as
 * user choices.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SetActiveFloor;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.util.MerlinUtil;

/**
 * Chooser of the active level: lists the model's levels from the highest down and shows the active
 * one. Choosing a level makes it active (one undo step); changes to the levels or to the active
 * level in the model are followed.
 */
public class FloorComboBox extends guiComboBox<Floor> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_md;
	/**
	 * True only inside reload, so the selection events that setModel fires there do not call
	 * activate.
	 */
	private boolean d_loading;

	public FloorComboBox(EvdatorData md) {
		d_md = md;
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A null value, such as no active level, shows as a single space.
				setText(value == null ? " " : MerlinUtil.getName(value));
				return this;
			}
		});
		reload();
		addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !d_loading && e.getItem() instanceof Floor floor)
				activate(floor);
		});
		md.getEvents().addObserver(this);
	}

	private void activate(Floor floor) {
		// Choosing the level that is already active records nothing.
		if (floor == d_md.floors.getActive())
			return;
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Set Active Level"));
					SetActiveFloor.setActiveFloor2(md, floor);
					Undo.end(md);
				}
			}
		};
		// RUN_LATER defers the change past the current item event.
		UIHook.run(this, "FloorComboBox.activate", op, UIHook.RUN_LATER);
	}

	/** The levels, highest working Z first. */
	private List<Floor> getFloors() {
		List<Floor> floors = new ArrayList<>(d_md.floors.getMembers(Floor.class));
		// Sorted by working Z, highest first: levels at 6, 3 and 0 list as 6, 3, 0.
		floors.sort((a, b) -> b.getWorkingZ().compareTo(a.getWorkingZ()));
		return floors;
	}

	private void reload() {
		d_loading = true;
		try {
			DefaultComboBoxModel<Floor> model = new DefaultComboBoxModel<>(new Vector<>(getFloors()));
			model.setSelectedItem(d_md.floors.getActive());
			setModel(model);
			setModified(false);
		} finally {
			d_loading = false;
		}
	}

	@Override
	public void update(Events events) {
		// Any event touching a level or the level composite rebuilds the whole list. Events from
		// other threads are handed to the event thread.
		if (events.isAffected(Floor.class) || events.isAffected(FloorComposite.class)) {
			if (EventQueue.isDispatchThread())
				reload();
			else
				EventQueue.invokeLater(this::reload);
		}
	}
}
