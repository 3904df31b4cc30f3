/*
 * Builds the junction results tab, a table whose rows are junction result leaves from a loaded
 * results tree, with sort, filter and plot controls per value column. The outer table owns one
 * editor panel and registers itself in a grouped sequence. When new results arrive, the panel's
 * updateData collects every junction leaf and the union of their time steps. It then rebuilds the
 * six column controls through updateTableAndModel. Finally it hands the leaves to the table model
 * and the times to the time filter, and reapplies the filters.
 */
package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.RepeatedList;

import evdator.Intl;
import evdator.feature.ducts.Junction;
import evdator.feature.plot.PlotModeDesc;
import evdator.geom.Geometry;
import evdator.unitsystem.UnitSystem;

public class JunctionSelectionResultsTable extends AResultsTable {
    /**
     * Created once with the table; getPanel returns this same instance on every call.
     */
    private final JunctionSelectionResultsEditorPanel d_panel = new JunctionSelectionResultsEditorPanel();

    protected JunctionSelectionResultsTable() {
    }

    @Override
    protected ASelectionResultsEditorPanel getPanel() {
        return d_panel;
    }

    @Override
    public void addToTabbedPane(GroupedSequence root) {
        // Adds this table to the shared grouped sequence under group value 30.
        root.add(30, this);
    }

    /**
     * Panel for junction leaves, titled "Junction Data" and tied to the Junction class. It
     * supplies the junction value columns and loads junction data from a results root.
     */
    protected static class JunctionSelectionResultsEditorPanel extends ASelectionResultsEditorPanel<DataNode.JunctionVisLeaf> {

        /**
         * Column indices of the six value columns, each passed to its matching filter control;
         * they start at 3, so columns 0 to 2 are not defined here.
         */
        private static final int ELEVATION_IX = 3;
        private static final int FLOW_IX = 4;
        private static final int VELOCITY_IX = 5;
        private static final int TEMPERATURE_IX = 6;
        private static final int PRESSURE_IX = 7;
        private static final int DENSITY_IX = 8;

        public JunctionSelectionResultsEditorPanel() {
            super(Intl.intl("Junction Data"), Junction.class, Intl.intl("Select Highlighted Junctions"));
        }

        @Override
        protected void updateTableAndModel() {
            // The list is rebuilt on every call and assigned before the base update runs, so that
            // update sees this set of columns. Each control takes a column index and a function
            // from the control to a per-leaf extractor that returns one value per time step. It
            // also takes the base unit, the unit-system getter, a header formatter, and the sort,
            // filter and plot labels. Elevation and velocity pass an empty plot label and
            // Optional.empty(), so they have no plot. Flow, temperature, pressure and density each
            // name a junction plot mode.
            d_columnControls = List.of(
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(ELEVATION_IX,
                            (control) -> (leaf) -> {
                                // Elevation is one value per junction, read in the geometry length
                                // unit. It is wrapped in a RepeatedList with the time count so the
                                // column gets an entry per time, like the time-series columns.
                                RepeatedList<Double> elevations = new RepeatedList<>(Collections.singletonList(leaf.getElevation().get(Geometry.LENGTH_UNIT)), leaf.getTimes().length);
                                // control.getUnit() is read each time the extractor runs, so
                                // changing the control's unit changes the shown values without
                                // reloading data.
                                return elevations.stream()
                                        .map(val -> UnitDouble.convert(val, Geometry.LENGTH_UNIT, control.getUnit()))
                                        .collect(Collectors.toList());
                            },
                            Geometry.LENGTH_UNIT,
                            UnitSystem::getLength,
                            (unit) -> String.format(Intl.intl("Elevation (%s)"), unit.toString()),
                            Intl.intl("Elevation"),
                            Intl.intl("Sort by Elevation"),
                            Intl.intl("Filter by Elevation:"),
                            "",
                            Optional.empty()
                    ),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(FLOW_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getFlows())
                                    .map(flow -> UnitDouble.convert(flow, SI.KILOGRAM.divide(SI.SECOND), control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.KILOGRAM.divide(SI.SECOND),
                            UnitSystem::getDesignFlowRate,
                            (unit) -> String.format(Intl.intl("Flow0 (%s)"), unit.toString()),
                            Intl.intl("Primary Flow"),
                            Intl.intl("Sort by Primary Flow"),
                            Intl.intl("Filter by Primary Flow:"),
                            Intl.intl("Plot Primary Flows..."),
                            Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_FLOW))
                    ),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(VELOCITY_IX,
                            (control) -> (leaf) -> {
                                // Velocity is also a single value per junction, read in m/s and
                                // repeated once per time like elevation.
                                RepeatedList<Double> velocities = new RepeatedList<>(Collections.singletonList(leaf.getVelocity().get(SI.METER.divide(SI.SECOND))), leaf.getTimes().length);
                                return velocities.stream()
                                        .map(val -> UnitDouble.convert(val, SI.METER.divide(SI.SECOND), control.getUnit()))
                                        .collect(Collectors.toList());
                            },
                            SI.METER.divide(SI.SECOND),
                            UnitSystem::getVelocity,
                            (unit) -> String.format(Intl.intl("Velocity (%s)"), unit.toString()),
                            Intl.intl("Velocity"),
                            Intl.intl("Sort by Velocity"),
                            Intl.intl("Filter by Velocity:"),
                            "",
                            Optional.empty()
                    ),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(TEMPERATURE_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getTemperatures())
                                    .map(val -> UnitDouble.convert(val, SI.KELVIN, control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.CELSIUS,
                            UnitSystem::getTemperature,
                            (unit) -> String.format(Intl.intl("T (%s)"), unit.toString()),
                            Intl.intl("Temperature"),
                            Intl.intl("Sort by Temperature"),
                            Intl.intl("Filter by Temperature:"),
                            Intl.intl("Plot Temperatures..."),
                            Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_TEMP))
                            ),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(PRESSURE_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getPressures())
                                    .map(val -> UnitDouble.convert(val, SI.PASCAL, control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.PASCAL,
                            UnitSystem::getPressure,
                            (unit) -> String.format(Intl.intl("Pg (%s)"), unit.toString()),
                            Intl.intl("Gauge Pressure"),
                            Intl.intl("Sort by Gauge Pressure"),
                            Intl.intl("Filter by Gauge Pressure:"),
                            Intl.intl("Plot Gauge Pressures..."),
                            Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_GPRESSURE))
                    ),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(DENSITY_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getDensities())
                                    .map(val -> UnitDouble.convert(val, SI.KILOGRAM.divide(SI.METER.pow(3)), control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.KILOGRAM.divide(SI.METER.pow(3)),
                            UnitSystem::getDensity,
                            (unit) -> String.format(Intl.intl("D (%s)"), unit.toString()),
                            Intl.intl("Density"),
                            Intl.intl("Sort by Density"),
                            Intl.intl("Filter by Density:"),
                            Intl.intl("Plot Densities..."),
                            Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_DENSITY))
                    )
            );

            // Runs only after d_columnControls is set, so the base update works with the list just
            // built.
            super.updateTableAndModel();
        }

        @Override
        protected void updateData(DataNode.ResultsRoot dataRoot) {
            // Offers every simulation root found under the results root as a results group.
            d_resultsGroupCombo.setItems(dataRoot.flatten(DataNode.SimulationRoot.class));

            // remove any filters
            d_tableFilters.setRowFilter(null);

            // Every junction leaf across all simulations under the root becomes a table row.
            Collection<DataNode.JunctionVisLeaf> dataToDisplay = dataRoot.flatten(DataNode.JunctionVisLeaf.class);

            // Union of the time steps of every leaf, so duplicates collapse. Leaves with times {0,
            // 60} and {60, 120} give {0, 60, 120}, and no leaves gives an empty set.
            Set<Double> timesteps = new HashSet<>();
            for (DataNode.JunctionVisLeaf leaf: dataToDisplay) {
                timesteps.addAll(Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toSet()));
            }

            // Columns are rebuilt before the model receives the leaves, and the row filter was
            // already cleared, so old filters are not applied while new rows arrive.
            updateTableAndModel();

            d_tableModel.setDataObjects(dataToDisplay);
            d_timeFilter.setTimesteps(timesteps);
            // Reapplies filtering once both the rows and the time steps are in place.
            updateFilters();
        }
    }
}
