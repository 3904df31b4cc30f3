package evdator.feature.results;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.feature.plot.PlotModeDesc;
import evdator.feature.plot.ShowTimeHistoryPlotOp;
import evdator.unitsystem.UnitSystem;

/**
 * Parts of the results tables (see {@link AResultsTable}): table models whose rows come from
 * result leaves, row filters, column controls and the table's context commands.
 */
public class SelectionResultsTableUtil
{
    /**
     * A table model whose rows are made from objects: each object gives as many rows as its
     * column mappers give values, and every row remembers its object.
     */
    public static class ObjectBackedTableModel<T extends DataNode.ObjectLeaf> extends guiDefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        private final Map<Integer, Function<? super T, ? extends List<?>>> d_mappers = new HashMap<>();
        private final List<T> d_objects = new ArrayList<>();
        /** The object of each model row */
        private final List<T> d_rowObjects = new ArrayList<>();

        public ObjectBackedTableModel(int columnCount)
        {
            super(columnCount);
        }

        /** The values of column col, one per row of an object. */
        public void setColumnMapper(int col, Function<? super T, ? extends List<?>> mapper)
        {
            d_mappers.put(col, mapper);
        }

        public void clearColumnMappers()
        {
            d_mappers.clear();
        }

        /** Shows the rows of objs in place of the current ones. */
        public void setDataObjects(Collection<? extends T> objs)
        {
            d_objects.clear();
            d_objects.addAll(objs);
            update();
        }

        /** Drops all objects and rows. */
        public void clearData()
        {
            d_objects.clear();
            d_rowObjects.clear();
            clearRows();
        }

        /** Builds the rows again from the objects (e.g. after the units changed); the columns stay. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void update()
        {
            Vector<Vector> rows = getDataVector();
            rows.clear();
            d_rowObjects.clear();
            int cols = getColumnCount();
            for (T obj : d_objects)
            {
                List<List<?>> values = new ArrayList<>(cols);
                int count = 0;
                for (int c = 0; c < cols; c++)
                {
                    Function<? super T, ? extends List<?>> mapper = d_mappers.get(c);
                    List<?> vals = mapper != null ? mapper.apply(obj) : Collections.emptyList();
                    values.add(vals);
                    count = Math.max(count, vals.size());
                }
                for (int r = 0; r < count; r++)
                {
                    Vector<Object> row = new Vector<>(cols);
                    for (List<?> vals : values)
                        row.add(r < vals.size() ? vals.get(r) : null);
                    rows.add(row);
                    d_rowObjects.add(obj);
                }
            }
            fireTableDataChanged();
        }

        /** The object of a model row. */
        public T getSelectionAtModelIx(int row)
        {
            return d_rowObjects.get(row);
        }

        /** Number of rows before any filtering. */
        public int getUnfilteredModelCount()
        {
            return getRowCount();
        }
    }

    /** An object-backed model that also knows the unit the values of each column are shown in. */
    public static class UnitSensObjectBackedTableModel<T extends DataNode.ObjectLeaf> extends ObjectBackedTableModel<T>
    {
        private static final long serialVersionUID = 1L;

        private final Map<Integer, Unit> d_units = new HashMap<>();

        public UnitSensObjectBackedTableModel(int columnCount)
        {
            super(columnCount);
        }

        public void setUnitForCol(int col, Unit unit)
        {
            d_units.put(col, unit);
        }

        /** The unit of a column; null for text columns. */
        public Unit getUnitForCol(int col)
        {
            return d_units.get(col);
        }
    }

    /** Keeps the rows of one time step: the one at or last before the time set. */
    public static class TimeFilter extends RowFilter<guiDefaultTableModel, Integer>
    {
        private final int d_colIx;
        private final TreeSet<Double> d_timesteps = new TreeSet<>();
        private Double d_current;

        public TimeFilter(int colIx)
        {
            d_colIx = colIx;
        }

        /** The time steps rows may have; the first one becomes current. */
        public void setTimesteps(Set<Double> timesteps)
        {
            d_timesteps.clear();
            d_timesteps.addAll(timesteps);
            d_current = d_timesteps.isEmpty() ? null : d_timesteps.first();
        }

        /** Moves to the step of the given time; true if that is another step. */
        public boolean setTimestep(double time)
        {
            Double step = d_timesteps.floor(time);
            if (step == null && !d_timesteps.isEmpty())
                step = d_timesteps.first();
            boolean changed = !java.util.Objects.equals(step, d_current);
            d_current = step;
            return changed;
        }

        /** First and last time step; (+inf, -inf) without steps. */
        public Pair<Double, Double> getTimeRange()
        {
            if (d_timesteps.isEmpty())
                return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
            return new Pair<>(d_timesteps.first(), d_timesteps.last());
        }

        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> entry)
        {
            if (d_current == null)
                return true;
            return entry.getValue(d_colIx) instanceof Double t && t.doubleValue() == d_current.doubleValue();
        }
    }

    /** Keeps the rows whose object has a tag that the pattern finds (case ignored). */
    public static class TagFilter<T extends DataNode.ObjectLeaf> extends RowFilter<guiDefaultTableModel, Integer>
    {
        private final Pattern d_pattern;
        private final Function<T, ? extends Collection<?>> d_getTags;

        /** @throws java.util.regex.PatternSyntaxException for an invalid pattern */
        public TagFilter(String regex, Function<T, ? extends Collection<?>> getTags)
        {
            d_pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            d_getTags = getTags;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> entry)
        {
            if (!(entry.getModel() instanceof ObjectBackedTableModel<?> model))
                return false;
            T leaf = (T)model.getSelectionAtModelIx(entry.getIdentifier());
            for (Object tag : d_getTags.apply(leaf))
                if (tag != null && d_pattern.matcher(tag.toString()).find())
                    return true;
            return false;
        }
    }

    /** A choice of simulation run, with a first entry (null) for all runs. */
    public static class SimRootCombobox extends guiComboBox<DataNode.SimulationRoot>
    {
        private static final long serialVersionUID = 1L;

        private String d_nullString = "";

        public SimRootCombobox()
        {
            addItem(null);
            setRenderer(new javax.swing.DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus)
                {
                    String text = value == null ? d_nullString : ((DataNode.SimulationRoot)value).getName();
                    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                }
            });
        }

        /** The text of the entry for all runs. */
        public void setNullString(String text)
        {
            d_nullString = text;
            repaint();
        }

        /** Offers these runs; the choice is kept if it is still among them. */
        public void setItems(Collection<DataNode.SimulationRoot> roots)
        {
            Object selected = getSelectedItem();
            removeAllItems();
            addItem(null);
            roots.forEach(this::addItem);
            setSelectedItem(roots.contains(selected) ? selected : null);
        }
    }

    /**
     * A value column of a results table: how its values are got from a leaf (in the column's
     * current unit), its unit, its header, and a range filter on its values.
     */
    public static class LogicColumnFilterControl<T extends DataNode.ObjectLeaf>
    {
        private final int d_colIx;
        private final Function<LogicColumnFilterControl<T>, Function<T, List<Double>>> d_mapper;
        private final Function<UnitSystem, Unit> d_getUnit;
        private final Function<Unit, String> d_header;
        private final String d_tooltip, d_sortTitle, d_filterLabel, d_plotTitle;
        private final Optional<PlotModeDesc> d_plotMode;
        private Unit d_unit;
        /** filter bounds in d_unit; null for none */
        private Double d_min, d_max;

        /**
         * @param colIx the table column
         * @param mapper gives, for this control, the values of a leaf in the control's unit
         * @param defaultUnit unit until a unit system is applied
         * @param getUnit the unit a unit system shows the values in
         * @param header header for a unit
         * @param plotTitle title of the plot command; only used with a plot mode
         */
        public LogicColumnFilterControl(int colIx, Function<LogicColumnFilterControl<T>, Function<T, List<Double>>> mapper,
                Unit defaultUnit, Function<UnitSystem, Unit> getUnit, Function<Unit, String> header,
                String tooltip, String sortTitle, String filterLabel, String plotTitle, Optional<PlotModeDesc> plotMode)
        {
            d_colIx = colIx;
            d_mapper = mapper;
            d_unit = defaultUnit;
            d_getUnit = getUnit;
            d_header = header;
            d_tooltip = tooltip;
            d_sortTitle = sortTitle;
            d_filterLabel = filterLabel;
            d_plotTitle = plotTitle;
            d_plotMode = plotMode;
        }

        public int getColIx() { return d_colIx; }

        /** The unit the column's values are shown in. */
        public Unit getUnit() { return d_unit; }

        public String getColHeader() { return d_header.apply(d_unit); }

        public Class<?> getColClass() { return Double.class; }

        public String getColTooltip() { return d_tooltip; }

        public String getFilterLabel() { return d_filterLabel; }

        public Double getMin() { return d_min; }

        public Double getMax() { return d_max; }

        /** Sets the filter's range (in the column's unit); null leaves that side open. */
        public void setRange(Double min, Double max)
        {
            d_min = min;
            d_max = max;
        }

        public void resetFilter()
        {
            setRange(null, null);
        }

        public void addColumnMapper(ObjectBackedTableModel<T> model)
        {
            model.setColumnMapper(d_colIx, d_mapper.apply(this));
        }

        /** Takes the unit of the unit system; the filter range is converted to it. */
        public void updateUnit(UnitSystem units, UnitSensObjectBackedTableModel<T> model, leanGuiTable table)
        {
            Unit unit = d_getUnit.apply(units);
            if (d_min != null)
                d_min = UnitDouble.convert(d_min, d_unit, unit);
            if (d_max != null)
                d_max = UnitDouble.convert(d_max, d_unit, unit);
            d_unit = unit;
            model.setUnitForCol(d_colIx, unit);
        }

        /** Keeps the rows whose value lies in the range (bounds included); all rows without a range. */
        public RowFilter<guiDefaultTableModel, Integer> buildFilter()
        {
            final Double min = d_min, max = d_max;
            return new RowFilter<>()
            {
                @Override
                public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> entry)
                {
                    if (min == null && max == null)
                        return true;
                    if (!(entry.getValue(d_colIx) instanceof Double val))
                        return false;
                    return (min == null || val >= min) && (max == null || val <= max);
                }
            };
        }

        public AbstractCommand buildSortCommand(TableRowSorter<guiDefaultTableModel> sorter)
        {
            return new SortByColumnCommand(sorter, d_colIx, d_sortTitle);
        }

        /** A command plotting this quantity of the leaves of the selected rows, if it has a plot. */
        public Optional<ShowPlotCommand<T>> buildPlotCommand(leanGuiTable table, ObjectBackedTableModel<T> model, int setColIx)
        {
            return d_plotMode.map(mode -> new ShowPlotCommand<>(d_plotTitle, table, model, mode));
        }
    }

    /** Edits the range filters of the value columns. */
    public static class SetNumericFilterWindow<T extends DataNode.ObjectLeaf> extends guiDialog
    {
        private static final long serialVersionUID = 1L;

        private final List<LogicColumnFilterControl<T>> d_controls;
        private final List<guiTextField> d_minFields = new ArrayList<>(), d_maxFields = new ArrayList<>();

        public SetNumericFilterWindow(Window owner, List<LogicColumnFilterControl<T>> controls)
        {
            super(owner, Intl.intl("Filters"), guiDialog.OK | guiDialog.CANCEL);
            d_controls = controls;
            guiPanel pnl = new guiPanel(new MigLayout("", "[][][][][]"));
            for (LogicColumnFilterControl<T> c : controls)
            {
                guiTextField min = new guiTextField(), max = new guiTextField();
                min.setColumns(8);
                max.setColumns(8);
                d_minFields.add(min);
                d_maxFields.add(max);
                pnl.add(new guiLabel(c.getFilterLabel()));
                pnl.add(min);
                pnl.add(new guiLabel(Intl.intl("to")));
                pnl.add(max);
                pnl.add(new guiLabel(c.getUnit().toString()), "wrap");
            }
            pnl.add(new guiLabel(Intl.intl("Leave a field empty for no bound.")), "span 5");
            setDialogComponent(pnl);
            pack();
            setLocationRelativeTo(owner);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            for (guiTextField fld : d_minFields)
                if (!isNumberOrEmpty(fld, showWarn))
                    return false;
            for (guiTextField fld : d_maxFields)
                if (!isNumberOrEmpty(fld, showWarn))
                    return false;
            return super.validateData(showWarn, allowModify);
        }

        private boolean isNumberOrEmpty(guiTextField fld, boolean showWarn)
        {
            try
            {
                parse(fld);
                return true;
            }
            catch (NumberFormatException e)
            {
                if (showWarn)
                    showMessageBox(String.format(Intl.intl("\"%s\" is not a number."), fld.getText().trim()));
                return false;
            }
        }

        /** Shows the current ranges of the controls. */
        public void loadFilters()
        {
            for (int i = 0; i < d_controls.size(); i++)
            {
                d_minFields.get(i).setText(format(d_controls.get(i).getMin()));
                d_maxFields.get(i).setText(format(d_controls.get(i).getMax()));
            }
        }

        /** Gives the controls the ranges entered. */
        public void updateFilters()
        {
            for (int i = 0; i < d_controls.size(); i++)
                d_controls.get(i).setRange(parse(d_minFields.get(i)), parse(d_maxFields.get(i)));
        }

        private static String format(Double val)
        {
            return val == null ? "" : val.toString();
        }

        private static Double parse(guiTextField fld)
        {
            String text = fld.getText().trim();
            return text.isEmpty() ? null : Double.valueOf(text);
        }
    }

    /** Sorts the table on a column, ascending, or descending when it is already sorted ascending on it. */
    public static class SortByColumnCommand extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;
        private final TableRowSorter<guiDefaultTableModel> d_sorter;
        private final int d_col;

        public SortByColumnCommand(TableRowSorter<guiDefaultTableModel> sorter, int col, String title)
        {
            super(title, null);
            d_sorter = sorter;
            d_col = col;
        }

        @Override
        public void execute()
        {
            List<? extends RowSorter.SortKey> keys = d_sorter.getSortKeys();
            boolean ascending = !keys.isEmpty() && keys.get(0).getColumn() == d_col && keys.get(0).getSortOrder() == SortOrder.ASCENDING;
            d_sorter.setSortKeys(List.of(new RowSorter.SortKey(d_col, ascending ? SortOrder.DESCENDING : SortOrder.ASCENDING)));
        }
    }

    /** Puts the rows back in model order. */
    public static class ClearSortComand extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;
        private final TableRowSorter<guiDefaultTableModel> d_sorter;

        public ClearSortComand(TableRowSorter<guiDefaultTableModel> sorter)
        {
            super(Intl.intl("Clear Sort"), null);
            d_sorter = sorter;
        }

        @Override
        public void execute()
        {
            d_sorter.setSortKeys(null);
        }
    }

    /** Selects the result leaves of the selected rows in the model (one undo step). */
    public static class SetModelSelectionToResultSelection<T extends DataNode.ObjectLeaf> extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;
        private final leanGuiTable d_table;
        private final ObjectBackedTableModel<T> d_model;

        public SetModelSelectionToResultSelection(leanGuiTable table, ObjectBackedTableModel<T> model)
        {
            super(Intl.intl("Select Highlighted Results"), null);
            d_table = table;
            d_model = model;
        }

        @Override
        public void execute()
        {
            Set<NamedMerlinObj> leaves = new HashSet<>(getRowLeaves(d_table, d_model));
            EvdatorData vd = EvdatorApp.getAppData();
            try (EvdatorData.WriteLock lock = vd.lockWrite())
            {
                Undo.begin(Intl.intl("Select Highlighted Results"));
                Undo.insertUndoEntry_restoreSelection(vd);
                vd.selection.clear();
                vd.selection.selectAll(leaves);
                Undo.end(vd);
            }
        }
    }

    /** Plots one quantity of the leaves of the selected rows over time. */
    public static class ShowPlotCommand<T extends DataNode.ObjectLeaf> extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;
        private final leanGuiTable d_table;
        private final ObjectBackedTableModel<T> d_model;
        private final PlotModeDesc d_mode;

        public ShowPlotCommand(String title, leanGuiTable table, ObjectBackedTableModel<T> model, PlotModeDesc mode)
        {
            super(title, null);
            d_table = table;
            d_model = model;
            d_mode = mode;
        }

        @Override
        public void execute()
        {
            Set<Pair<DataNode.SimulationRoot, IMerlinObj>> selected = new HashSet<>();
            for (T leaf : getRowLeaves(d_table, d_model))
            {
                DataNode.SimulationRoot root = getSimulationRoot(leaf);
                if (root != null)
                    selected.add(new Pair<>(root, leaf));
            }
            EvdatorApp app = EvdatorApp.getApp();
            ShowTimeHistoryPlotOp.showPlot(app, app.getData(), d_mode, selected);
        }
    }

    /** The leaves of the selected rows of a table, each once, in row order. */
    static <T extends DataNode.ObjectLeaf> List<T> getRowLeaves(leanGuiTable table, ObjectBackedTableModel<T> model)
    {
        List<T> leaves = new ArrayList<>();
        for (int row : table.getSelectedRows())
        {
            T leaf = model.getSelectionAtModelIx(table.convertRowIndexToModel(row));
            if (!leaves.contains(leaf))
                leaves.add(leaf);
        }
        return leaves;
    }

    /** The run a results node belongs to, or null. */
    static DataNode.SimulationRoot getSimulationRoot(IMerlinObj node)
    {
        Object parent = node.getParent();
        while (parent instanceof IMerlinObj obj && !(parent instanceof DataNode.SimulationRoot))
            parent = obj.getParent();
        return parent instanceof DataNode.SimulationRoot root ? root : null;
    }
}
