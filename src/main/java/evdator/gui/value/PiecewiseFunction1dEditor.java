package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.gui.table.leanGuiTableEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.unitsystem.UnitSystem;

/**
 * Editor of a function given by points: a table of (x, y) points, in the current unit system's
 * units of the property's variables, and a graph of the function. Every edit of the table makes
 * the function anew ({@link #saveValue}; linear between the points here, subclasses make other
 * kinds) and tells the value listeners.
 */
public class PiecewiseFunction1dEditor extends guiPanel implements IValEditor<IFunction1d> {
	private static final long serialVersionUID = 1L;

	private final Function1dProp d_prop;
	private final guiDefaultTableModel d_model;
	private final EntryTable d_table;
	private final Graph d_graph = new Graph();
	private final List<ChangeListener> d_listeners = new ArrayList<>();
	private LWSeries d_series;
	private IFunction1d d_value;
	private boolean d_loading;

	public PiecewiseFunction1dEditor(Function1dProp prop) {
		super(new BorderLayout(8, 0));
		d_prop = prop;
		IUnitSrc ux = UnitSystem.getType(prop.x.unitType, true), uy = UnitSystem.getType(prop.y.unitType, true);
		d_model = new guiDefaultTableModel(new Object[] { prop.x.desc, prop.y.desc }, new Class<?>[] { UnitDouble.class, UnitDouble.class });
		d_table = new EntryTable(d_model);
		d_table.getColumnModel().getColumn(0).setCellRenderer(new UnitCells.Renderer(ux));
		d_table.getColumnModel().getColumn(1).setCellRenderer(new UnitCells.Renderer(uy));
		d_table.getColumnModel().getColumn(0).setCellEditor(new UnitCells.Editor(new guiUnitDoubleField(ux, prop.x.range)));
		d_table.getColumnModel().getColumn(1).setCellEditor(new UnitCells.Editor(new guiUnitDoubleField(uy, prop.y.range)));
		d_model.addTableModelListener(e -> {
			d_table.d_flagged.clear();
			if (d_loading)
				return;
			// an edit of the table is an edit of the editor (its cell editors come and go)
			setModified(true);
			if (isLive())
				updateValue();
			resetSeries();
			ChangeEvent evt = new ChangeEvent(this);
			new ArrayList<>(d_listeners).forEach(l -> l.stateChanged(evt));
		});
		leanGuiTableEditor tableEd = new leanGuiTableEditor(d_table, leanGuiTableEditor.ADD_ROW | leanGuiTableEditor.DELETE_ROW);
		tableEd.setPreferredSize(new Dimension(260, 300));
		d_graph.setLegendVisible(false);
		d_graph.setXTitle(prop.x.desc + " [" + ux.getUnit() + "]");
		d_graph.setYTitle(prop.y.desc + " [" + uy.getUnit() + "]");
		add(tableEd, BorderLayout.WEST);
		add(d_graph, BorderLayout.CENTER);
	}

	public Function1dProp getProp() {
		return d_prop;
	}

	public guiDefaultTableModel getTableModel() {
		return d_model;
	}

	public EntryTable getTable() {
		return d_table;
	}

	public Graph getGraph() {
		return d_graph;
	}

	public int getRowCount() {
		return d_model.getRowCount();
	}

	/** The points of the complete rows, in table order. */
	public Entry[] getEntries() {
		List<Entry> entries = new ArrayList<>();
		for (int row = 0; row < d_model.getRowCount(); row++)
			if (d_model.getValueAt(row, 0) instanceof UnitDouble x && d_model.getValueAt(row, 1) instanceof UnitDouble y)
				entries.add(new Entry(x, y));
		return entries.toArray(new Entry[0]);
	}

	/** Fills the table with the points of func and shows it. */
	protected void loadValue(APiecewiseFunction1d func) {
		d_loading = true;
		try {
			d_table.d_flagged.clear();
			d_model.setRowCount(0);
			for (Entry e : func.getInput())
				d_model.addRow(new Object[] { e.x, e.y });
		} finally {
			d_loading = false;
		}
		d_value = func;
		resetSeries();
	}

	/** The function of the table's points. */
	protected APiecewiseFunction1d saveValue(Mediator mediator) {
		return new PiecewiseFunction1d(getEntries());
	}

	/** Edits change the value at once. */
	protected boolean isLive() {
		return true;
	}

	/** Makes the value from the table after an edit, if the table is valid. */
	protected void updateValue() {
		assert isLive();
		if (validateData(false, false))
			setValue(saveValue(null));
	}

	@Override
	public Class<IFunction1d> getType() {
		return IFunction1d.class;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public IFunction1d getValue() {
		return d_value;
	}

	/** Shows value; the table is only reloaded when it holds other points. */
	@Override
	public void setValue(IFunction1d value) {
		if (value instanceof APiecewiseFunction1d func && !Arrays.equals(func.getInput(), getEntries()))
			loadValue(func);
		else if (value == null && d_model.getRowCount() > 0) {
			d_loading = true;
			d_model.setRowCount(0);
			d_loading = false;
		}
		d_value = value;
		resetSeries();
	}

	@Override
	public void addValueListener(ChangeListener listener) {
		d_listeners.add(listener);
	}

	/** Rows must have both values, within the ranges of the property's variables. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		for (int row = 0; row < d_model.getRowCount(); row++)
			for (int col = 0; col < 2; col++) {
				Function1dProp.Var var = col == 0 ? d_prop.x : d_prop.y;
				Object v = d_model.getValueAt(row, col);
				String msg = null;
				if (!(v instanceof UnitDouble ud))
					msg = String.format(Intl.intl("Please enter a value for %s."), var.desc);
				else if (var.range != null && !var.range.contains(ud))
					msg = String.format(Intl.intl("%1$s must be %2$s."), var.desc, var.range);
				if (msg != null) {
					d_table.flagInvalidCell(row, col, showWarn, allowModify, msg);
					return false;
				}
			}
		return super.validateData(showWarn, allowModify);
	}

	public LWSeries getSeries() {
		return d_series;
	}

	public void setSeries(LWSeries series) {
		d_series = series;
	}

	public void addSeries(LWSeries series) {
		d_graph.addSeries(series);
		d_graph.repaint();
	}

	public void removeSeries(LWSeries series) {
		if (series != null)
			d_graph.removeSeries(series);
		d_graph.repaint();
	}

	/** Draws the current value anew (as a blue line). */
	public void resetSeries() {
		removeSeries(d_series);
		d_series = d_value instanceof APiecewiseFunction1d func ? toSeries(d_graph, d_prop, func, "", Color.BLUE, 14, 0) : null;
		if (d_series != null)
			addSeries(d_series);
	}

	/**
	 * The drawing points of func as a graph series, in the current unit system's units of prop's
	 * variables (mark and line styles as {@link thunderheadeng.gui.ISeries} numbers them).
	 */
	protected static LWSeries toSeries(Graph graph, Function1dProp prop, APiecewiseFunction1d func, String name, Color color, int markStyle, int lineStyle) {
		Entry[] pts = func.getOutput();
		Unit ux = UnitSystem.current().getUnit(prop.x.unitType), uy = UnitSystem.current().getUnit(prop.y.unitType);
		double[] xs = new double[pts.length], ys = new double[pts.length];
		for (int i = 0; i < pts.length; i++) {
			xs[i] = UnitDouble.areCompatible(pts[i].x.getUnit(), ux) ? pts[i].x.getValue(ux) : pts[i].x.getRawValue();
			ys[i] = UnitDouble.areCompatible(pts[i].y.getUnit(), uy) ? pts[i].y.getValue(uy) : pts[i].y.getRawValue();
		}
		return new LWSeries(() -> IntStream.range(0, pts.length), () -> i -> xs[i], () -> i -> ys[i], name, color, markStyle, lineStyle, 1);
	}

	/** The table of points; invalid cells are marked red. */
	public static class EntryTable extends leanGuiTable {
		private static final long serialVersionUID = 1L;
		final Set<Long> d_flagged = new HashSet<>();

		EntryTable(guiDefaultTableModel model) {
			super(model, 0);
		}

		/** Marks a cell invalid and selects it; with showWarn the user is told msg. */
		public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg) {
			d_flagged.add(((long) row << 32) | col);
			if (row < getRowCount() && col < getColumnCount())
				changeSelection(row, col, false, false);
			repaint();
			if (showWarn)
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component c = super.prepareRenderer(renderer, row, column);
			if (d_flagged.contains(((long) convertRowIndexToModel(row) << 32) | convertColumnIndexToModel(column)))
				c.setBackground(new Color(0xFF, 0xC8, 0xC8));
			else if (!isCellSelected(row, column))
				c.setBackground(getBackground());
			return c;
		}
	}
}
