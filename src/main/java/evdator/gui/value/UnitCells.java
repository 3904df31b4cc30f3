package evdator.gui.value;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Table cells holding values with units: shown in a unit (or their own), edited in a value field. */
final class UnitCells {
	private UnitCells() {}

	/** The number with up to 8 significant digits and the unit's symbol. */
	static String format(UnitDouble v, Unit unit) {
		if (v == null)
			return "";
		Unit u = unit != null && UnitDouble.areCompatible(unit, v.getUnit()) ? unit : v.getUnit();
		double d = v.getValue(u);
		String num = Double.isFinite(d) ? new BigDecimal(d).round(new MathContext(8)).stripTrailingZeros().toPlainString() : Double.toString(d);
		String sym = u.toString();
		return sym.isEmpty() ? num : num + " " + sym;
	}

	/** Shows values in the unit units gives (null: each in its own unit). */
	static class Renderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private final IUnitSrc d_units;

		Renderer(IUnitSrc units) {
			d_units = units;
		}

		@Override
		protected void setValue(Object value) {
			setText(value instanceof UnitDouble ud ? format(ud, d_units != null ? d_units.getUnit() : null) : value == null ? "" : value.toString());
		}
	}

	/** Edits a value in a field; the edit ends only with a valid value. */
	static class Editor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		private final guiValueField<UnitDouble> d_fld;

		Editor(guiValueField<UnitDouble> fld) {
			d_fld = fld;
			d_fld.setEmptyAllowed(true);
			d_fld.addActionListener(e -> stopCellEditing());
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			d_fld.setValue(value instanceof UnitDouble ud ? ud : null);
			return d_fld;
		}

		@Override
		public Object getCellEditorValue() {
			return d_fld.getValue();
		}

		@Override
		public boolean stopCellEditing() {
			return d_fld.validateData(false, false) && super.stopCellEditing();
		}
	}
}
