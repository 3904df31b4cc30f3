/*
 * Switches between two cards with a CardLayout: a constant form and a schedule form. showMode
 * moves the caller's single value field into whichever form is shown. In schedule mode the table
 * is read-only. Selecting a row copies its time and value into the fields, and setEntry adds or
 * replaces rows while keeping them sorted by time. Call load before showing and close afterwards,
 * which detaches the borrowed field. save reads the mode from the selected radio button.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

import evdator.Intl;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.Schedule;

/**
 * Editor of a schedule: either a constant value, or a rectangular schedule given as a table of
 * (time, value) entries. Values are typed in the given value field (its unit and range); entries
 * are added, changed and removed with the fields under the table.
 */
public class ScheduleEditorPnl extends guiPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Card names used both when the cards are added and when they are shown.
	 */
	private static final String CONSTANT = "constant", SCHEDULE = "schedule";

	private final ValueField<UnitDouble> d_valueFld;
	private final guiUnitDoubleField d_timeFld;
	private final guiRadioButton d_constantRb = new guiRadioButton(Intl.intl("Constant"));
	private final guiRadioButton d_scheduleRb = new guiRadioButton(Intl.intl("Schedule"));
	private final guiDefaultTableModel d_model;
	private final leanGuiTable d_table;
	private final CardLayout d_cards = new CardLayout();
	private final JPanel d_cardPanel = new JPanel(d_cards);
	private final JPanel d_constantPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	private final JPanel d_entryPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));

	public ScheduleEditorPnl(String name, IUnitSrc timeUnits, ValueField<UnitDouble> valueField) {
		super(new BorderLayout(0, 6));
		d_valueFld = valueField;
		d_timeFld = new guiUnitDoubleField(timeUnits, DoubleVR.ge(0));
		d_model = new guiDefaultTableModel(new Object[] { Intl.intl("Time"), name }, new Class<?>[] { UnitDouble.class, UnitDouble.class });
		// The cells cannot be edited, so rows change only through setEntry, Remove and load, and
		// the order by time holds.
		d_model.setColumnEditable(0, false);
		d_model.setColumnEditable(1, false);
		d_table = new leanGuiTable(d_model, 0);
		d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_table.getColumnModel().getColumn(0).setCellRenderer(new UnitCells.Renderer(timeUnits));
		// A null unit source shows each value in its own unit.
		d_table.getColumnModel().getColumn(1).setCellRenderer(new UnitCells.Renderer(null));
		d_table.getSelectionModel().addListSelectionListener(e -> {
			int row = d_table.getSelectedRow();
			// Adjusting events are ignored, and so is row -1 when nothing is selected. The casts
			// rely on every row holding two UnitDoubles, which setEntry and load ensure.
			if (!e.getValueIsAdjusting() && row >= 0) {
				d_timeFld.setValue((UnitDouble) d_model.getValueAt(row, 0));
				d_valueFld.setValue((UnitDouble) d_model.getValueAt(row, 1));
			}
		});

		ButtonGroup group = new ButtonGroup();
		group.add(d_constantRb);
		group.add(d_scheduleRb);
		d_constantRb.addActionListener(e -> showMode(false, true));
		d_scheduleRb.addActionListener(e -> showMode(true, true));
		JPanel modes = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		modes.add(d_constantRb);
		modes.add(d_scheduleRb);

		JButton add = new JButton(Intl.intl("Add"));
		add.addActionListener(e -> setEntry(-1));
		JButton set = new JButton(Intl.intl("Set"));
		// With no row selected getSelectedRow is -1, so Set acts like Add.
		set.addActionListener(e -> setEntry(d_table.getSelectedRow()));
		JButton remove = new JButton(Intl.intl("Remove"));
		remove.addActionListener(e -> {
			int row = d_table.getSelectedRow();
			if (row >= 0) {
				d_model.removeRow(row);
				setModified(true);
			}
		});
		d_entryPnl.add(new guiLabel(Intl.intl("Time:")));
		d_entryPnl.add(d_timeFld);
		d_entryPnl.add(new guiLabel(name + ":"));
		d_entryPnl.add(add);
		d_entryPnl.add(set);
		d_entryPnl.add(remove);

		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(320, 200));
		JPanel schedulePnl = new JPanel(new BorderLayout(0, 6));
		schedulePnl.add(sp, BorderLayout.CENTER);
		schedulePnl.add(d_entryPnl, BorderLayout.SOUTH);
		d_constantPnl.add(new guiLabel(name + ":"));
		d_cardPanel.add(d_constantPnl, CONSTANT);
		d_cardPanel.add(schedulePnl, SCHEDULE);
		add(modes, BorderLayout.NORTH);
		add(d_cardPanel, BorderLayout.CENTER);
		// Starts in constant mode without marking the panel modified.
		showMode(false, false);
	}

	/** Shows the constant or the schedule form; the value field moves to the form shown. */
	private void showMode(boolean schedule, boolean edited) {
		(schedule ? d_scheduleRb : d_constantRb).setSelected(true);
		// A component has only one parent, so adding the field here removes it from the other
		// form. Index 3 places it after the value label and before Add.
		if (schedule)
			d_entryPnl.add(d_valueFld, 3);
		else
			d_constantPnl.add(d_valueFld);
		d_cards.show(d_cardPanel, schedule ? SCHEDULE : CONSTANT);
		// The component tree changed, so the layout must be redone.
		revalidate();
		repaint();
		if (edited)
			setModified(true);
	}

	/** Puts the entry of the fields at row (-1: a new row); times are kept in order. */
	private void setEntry(int row) {
		// Each field shows its own warning, and an invalid time or value adds nothing.
		if (!d_timeFld.validateData(true, true) || !d_valueFld.validateData(true, true))
			return;
		UnitDouble time = d_timeFld.getValue(), val = d_valueFld.getValue();
		if (time == null || val == null)
			return;
		// Set removes the old row first, so a changed time moves the entry to its sorted place.
		if (row >= 0)
			d_model.removeRow(row);
		int ix = 0;
		// The new row goes after every row whose time is less than or equal to it. With times 0,
		// 60, 60, 120 a new 60 gets ix 3, just before 120.
		while (ix < d_model.getRowCount() && ((UnitDouble) d_model.getValueAt(ix, 0)).compareTo(time) <= 0)
			ix++;
		d_model.insertRow(ix, new Object[] { time, val });
		// Selecting the new row fires the selection listener, which copies the same values back
		// into the fields.
		d_table.setRowSelectionInterval(ix, ix);
		setModified(true);
	}

	/** Shows s (null: an empty constant). */
	public void load(Schedule s) {
		// Clears any rows and time left from an earlier schedule.
		d_model.setRowCount(0);
		d_timeFld.setValue(null);
		if (s == null || s.isConstant()) {
			d_valueFld.setValue(s != null ? s.getInitialValue() : null);
			showMode(false, false);
		} else {
			for (Entry e : s.getEntries())
				d_model.addRow(new Object[] { e.x, e.y });
			d_valueFld.setValue(null);
			showMode(true, false);
		}
		// The changes load made to the fields and mode do not count as user edits.
		setModified(false);
	}

	/** The schedule shown, or null if it is not complete and valid. */
	public Schedule save() {
		// Only the selected mode is read. Table rows are ignored in constant mode, and the value
		// field is ignored in schedule mode.
		if (d_constantRb.isSelected()) {
			if (!d_valueFld.validateData(true, true) || d_valueFld.getValue() == null)
				return null;
			return Schedule.newConstant(d_valueFld.getValue());
		}
		List<Entry> entries = new ArrayList<>();
		for (int row = 0; row < d_model.getRowCount(); row++)
			entries.add(new Entry((UnitDouble) d_model.getValueAt(row, 0), (UnitDouble) d_model.getValueAt(row, 1)));
		// An empty table gives null, just as an invalid entry does; the rows are already in time
		// order.
		return entries.isEmpty() ? null : Schedule.newRectangular(entries);
	}

	/** Releases the value field given by the caller. */
	public void close() {
		// Removes the value field from whichever form holds it, so the caller can place it
		// elsewhere.
		if (d_valueFld.getParent() != null)
			d_valueFld.getParent().remove(d_valueFld);
		d_model.setRowCount(0);
	}
}
