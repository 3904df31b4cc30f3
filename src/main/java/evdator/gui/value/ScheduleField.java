/*
 * Commits a typed constant on Enter or on permanent loss of focus through typed, but only when the
 * field was modified and holds a different value. The button opens the schedule editor in a modal
 * dialog with a new value field. A confirmed schedule that differs from the current one goes
 * through change, which fires "value" with the old and new schedules. A non-constant schedule
 * makes the field read-only and shows a placeholder.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.Intl;
import evdator.data.value.Schedule;
import evdator.gui.UnitUpdator;
import evdator.unitsystem.UnitSystem;

/**
 * Field for a schedule: a constant is typed in the field (shown in the current unit system's unit
 * of the quantity); the button beside it opens the schedule editor. A change made by the user is
 * told as the property "value" (setValue tells nobody).
 */
public class ScheduleField extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final String d_name;
	private final int d_unitType;
	private final UnitDoubleVR d_range;
	private final guiUnitDoubleField d_fld;
	private final JButton d_btn = new JButton("...");
	private Schedule d_value;

	public ScheduleField(String name, int unitType, UnitDoubleVR range) {
		super(new BorderLayout(2, 0));
		d_name = name;
		d_unitType = unitType;
		d_range = range;
		d_fld = new guiUnitDoubleField(UnitSystem.getType(unitType, true), range);
		// Registering lets the display unit follow changes of the unit system.
		UnitUpdator.addComp(d_fld);
		d_fld.addActionListener(e -> typed());
		d_fld.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus loss, such as to a popup, does not commit the value.
				if (!e.isTemporary())
					typed();
			}
		});
		d_btn.setToolTipText(String.format(Intl.intl("Edit the schedule of %s"), name));
		d_btn.setMargin(new java.awt.Insets(0, 4, 0, 4));
		d_btn.addActionListener(e -> editSchedule());
		add(d_fld, BorderLayout.CENTER);
		add(d_btn, BorderLayout.EAST);
	}

	public String getPropName() {
		return d_name;
	}

	public Schedule getValue() {
		return d_value;
	}

	/** Shows s (null: nothing) without telling listeners. */
	public void setValue(Schedule s) {
		d_value = s;
		boolean constant = s == null || s.isConstant();
		// The field is editable only for a null or constant schedule, and only while enabled;
		// setEnabled applies the same rule.
		d_fld.setEditable(constant && isEnabled());
		d_fld.setValue(s == null ? null : s.getInitialValue());
		if (!constant)
			d_fld.setText(Intl.intl("<schedule>"));
		d_fld.setToolTipText(s == null ? null : s.toString());
		// Clearing the flag keeps typed from treating a value set in code as a user edit.
		d_fld.setModified(false);
	}

	private void change(Schedule s) {
		Schedule old = d_value;
		setValue(s);
		// PropertyChangeSupport sends no event when old and new are equal and not null.
		firePropertyChange("value", old, s);
	}

	private void typed() {
		// Ignores an untouched field, and schedules whose field shows the placeholder.
		if (!d_fld.isModified() || !(d_value == null || d_value.isConstant()))
			return;
		if (!d_fld.validateData(true, true) || d_fld.getValue() == null)
			return;
		UnitDouble v = d_fld.getValue();
		// An equal value only clears the modified flag and fires nothing.
		if (d_value == null || !v.equals(d_value.getInitialValue()))
			change(Schedule.newConstant(v));
		else
			d_fld.setModified(false);
	}

	private void editSchedule() {
		ScheduleEditorPnl pnl = new ScheduleEditorPnl(d_name, UnitSystem.getType(UnitSystem.TIME, true),
			ValueFields.udFld(UnitSystem.getType(d_unitType, false), d_range));
		pnl.load(d_value);
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), String.format(Intl.intl("Edit %s"), d_name), guiDialog.OK | guiDialog.CANCEL);
		dlg.setResizable(true);
		dlg.setDialogComponent(pnl);
		// Both OK and a modified dialog are needed; a null from save (incomplete) changes nothing.
		if (dlg.doModal() == guiDialog.OK && dlg.isModified()) {
			Schedule s = pnl.save();
			if (s != null && !s.equals(d_value))
				change(s);
		}
		// Runs after OK and Cancel alike, freeing the value field that was made for the dialog.
		pnl.close();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_fld.setEnabled(enabled);
		d_btn.setEnabled(enabled);
		// super.setEnabled does not know the editability rule, so it is applied again here.
		d_fld.setEditable(enabled && (d_value == null || d_value.isConstant()));
	}
}
