/*
 * Adds a "Segment Data" results tab listing every SegmentVisLeaf, with flow, velocity and
 * differential-pressure columns that can be sorted and filtered, and for flow and pressure also
 * plotted. updateData loads the simulation list, rebuilds the column controls and the table, and
 * hands the leaves to the table model. It then feeds the union of their timesteps to the time
 * filter and reapplies the filters.
 */
package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.feature.ducts.Segment;
import evdator.feature.plot.PlotModeDesc;
import evdator.unitsystem.UnitSystem;

public class SegmentSelectionResultsTable extends AResultsTable
{
    /**
     * A single panel instance is created with the table and returned on every getPanel call.
     */
    private final SegmentSelectionResultsEditorPanel d_panel = new SegmentSelectionResultsEditorPanel();

    @Override
    protected AResultsTable.ASelectionResultsEditorPanel getPanel()
    {
        return d_panel;
    }

    @Override
    public void addToTabbedPane(GroupedSequence root)
    {
        // Group key 40 places this tab among the other results tabs.
        root.add(40, this);
    }

    protected static class SegmentSelectionResultsEditorPanel extends AResultsTable.ASelectionResultsEditorPanel<DataNode.SegmentVisLeaf>
    {
        /**
         * Table column indices for the three value columns handled by the filter controls below.
         */
        private static final int FLOW_IX = 3;
        private static final int VELOCITY_IX = 4;
        private static final int DIFF_PRESS_IX = 5;

        public SegmentSelectionResultsEditorPanel()
        {
            super(Intl.intl("Segment Data"), Segment.class, Intl.intl("Select Highlighted Segments"));
        }

        @Override
        protected void updateTableAndModel()
        {
            // Each control converts the leaf's raw SI array (kg/s, m/s or Pa) into the unit
            // currently chosen on that control, is given the unit-system getter for its quantity,
            // and formats the column header with that unit. Velocity has an empty plot label and
            // no plot mode, so it offers no plot.
            d_columnControls = List.of(
                new SelectionResultsTableUtil.LogicColumnFilterControl<>(FLOW_IX,
                    (control) -> (leaf) -> Arrays.stream(leaf.getFlows()).map(flow -> UnitDouble.convert(flow, SI.KILOGRAM.divide(SI.SECOND), control.getUnit())).boxed().collect(Collectors.toList()),
                    SI.KILOGRAM.divide(SI.SECOND),
                    UnitSystem::getDesignFlowRate,
                    (u) -> String.format(Intl.intl("Flow0 (%s)"), u.toString()),
                    Intl.intl("Primary Flow"), Intl.intl("Sort by Primary Flow"), Intl.intl("Filter by Primary Flow:"), Intl.intl("Plot Primary Flows..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_FLOW))),
                new SelectionResultsTableUtil.LogicColumnFilterControl<>(VELOCITY_IX,
                    (control) -> (leaf) -> Arrays.stream(leaf.getVelocities()).map((velocity) -> UnitDouble.convert(velocity, SI.METER.divide(SI.SECOND), control.getUnit())).boxed().collect(Collectors.toList()),
                    SI.METER.divide(SI.SECOND),
                    UnitSystem::getVelocity,
                    (u) -> String.format(Intl.intl("Velocity (%s)"), u.toString()),
                    Intl.intl("Velocity"), Intl.intl("Sort by Velocity"), Intl.intl("Filter by Velocity:"), "", Optional.empty()),
                new SelectionResultsTableUtil.LogicColumnFilterControl<>(DIFF_PRESS_IX,
                    (control) -> (leaf) -> Arrays.stream(leaf.getPressures()).map(dp -> UnitDouble.convert(dp, SI.PASCAL, control.getUnit())).boxed().collect(Collectors.toList()),
                    SI.PASCAL,
                    UnitSystem::getPressure,
                    u -> String.format(Intl.intl("dP (%s)"), u.toString()),
                    Intl.intl("Differential Pressure"), Intl.intl("Sort by Differential Pressure"), Intl.intl("Filter by Differential Pressure:"), Intl.intl("Plot Differential Pressures..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_PRESSURE_DIFF)))
            );

            super.updateTableAndModel();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void updateData(final DataNode.ResultsRoot dataRoot)
        {
            d_resultsGroupCombo.setItems(dataRoot.flatten(DataNode.SimulationRoot.class));

            // The row filter is cleared before the leaves are replaced, so a filter set on the
            // earlier data does not apply to the new rows.
            d_tableFilters.setRowFilter(null);

            Collection<DataNode.SegmentVisLeaf> dataToDisplay = dataRoot.flatten(DataNode.SegmentVisLeaf.class);

            // Timesteps are unioned by exact double value: leaves at {0, 5} and {5, 10} give {0,
            // 5, 10}.
            Set<Double> timesteps = new HashSet<>();
            for (DataNode.SegmentVisLeaf leaf : dataToDisplay)
                timesteps.addAll(Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toSet()));

            // Controls and table are rebuilt before the data objects are set, and the filters are
            // reapplied last, once the timesteps are known.
            updateTableAndModel();
            d_tableModel.setDataObjects(dataToDisplay);
            d_timeFilter.setTimesteps(timesteps);

            updateFilters();
        }
    }
}
