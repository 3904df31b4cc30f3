/*
 * Shows per-zone results in a table whose columns depend on the data loaded. The panel collects
 * every zone leaf from a results tree and gathers the union of their time values and concentration
 * keys. It then rebuilds its column controls before handing the leaves to the table model.
 * Temperature, pressure and density sit at fixed column indices 3 to 5, and each converts stored
 * kelvin, pascal or kg/m³ values into the unit its control reports. One further column per
 * concentration key follows from index 6.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.plot.PlotModeDesc;
import evdator.unitsystem.UnitSystem;

public class ZoneSelectionResultsTable extends AResultsTable {

	/**
	 * Created once per table; getPanel returns this same instance on every call.
	 */
	private final ZoneSelectionResultsEditorPanel d_panel = new ZoneSelectionResultsEditorPanel();

	@Override
	protected ASelectionResultsEditorPanel getPanel() {
		return d_panel;
	}

	@Override
	public void addToTabbedPane(GroupedSequence root) {
		root.add(20, this);
	}

	protected static class ZoneSelectionResultsEditorPanel
			extends ASelectionResultsEditorPanel<DataNode.ZoneVisLeaf> {

		private static final long serialVersionUID = 1L;

		public ZoneSelectionResultsEditorPanel() {
			super(Intl.intl("Zone Data"), SchematicRoom.class,
					Intl.intl("Select Highlighted Zones"));
		}

		@Override
		protected void updateTableAndModel() {
			// Passing an empty set builds just the three physical columns, with no concentration
			// columns.
			updateTableAndModel(Collections.emptySet());
		}

		/**
		 * Assigns a fresh list each call, so columns built for an earlier set of keys are dropped.
		 * Each control receives a function from the control to a per-leaf extractor, so conversion
		 * reads control.getUnit() when evaluated; with Celsius chosen, a stored 293.15 K shows as
		 * 20.
		 */
		private void updateTableAndModel(Set<String> concentrations) {
			d_columnControls = new ArrayList<>();

			// Columns 3-5 are filled with Array > [temperatures, pressures, densities]
			d_columnControls.add(new SelectionResultsTableUtil.LogicColumnFilterControl<>(TEMPERATURE_IX,
					(control) -> (value) -> Arrays.stream(value.getTemperatures())
							.map((val) -> UnitDouble.convert(val, SI.KELVIN, control.getUnit())).boxed()
							.collect(Collectors.toList()),
					SI.CELSIUS, UnitSystem::getTemperature, (unit) -> String.format(Intl.intl("T (%s)"), unit.toString()),
					Intl.intl("Temperature"), Intl.intl("Sort by Temperature"),
					Intl.intl("Filter by Temperature:"), Intl.intl("Plot Temperatures..."),
					Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_TEMP))));

			// The default unit equals the stored unit, so with the default the conversion leaves
			// values unchanged.
			d_columnControls.add(new SelectionResultsTableUtil.LogicColumnFilterControl<>(PRESSURE_IX,
					(control) -> (value) -> Arrays.stream(value.getPressures())
							.map((val) -> UnitDouble.convert(val, SI.PASCAL, control.getUnit())).boxed()
							.collect(Collectors.toList()),
					SI.PASCAL, UnitSystem::getPressure, (unit) -> String.format(Intl.intl("P (%s)"), unit.toString()),
					Intl.intl("Pressure"), Intl.intl("Sort by Pressure"),
					Intl.intl("Filter by Pressure:"), Intl.intl("Plot Pressures..."),
					Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_PRESSURE))));

			d_columnControls.add(new SelectionResultsTableUtil.LogicColumnFilterControl<>(DENSITY_IX,
					(control) -> (value) -> Arrays.stream(value.getDensities())
							.map((val) -> UnitDouble.convert(val, SI.KILOGRAM.divide(SI.METER.pow(3)),
									control.getUnit()))
							.boxed().collect(Collectors.toList()),
					SI.KILOGRAM.divide(SI.METER.pow(3)), UnitSystem::getDensity,
					(unit) -> String.format(Intl.intl("D (%s)"), unit.toString()), Intl.intl("Density"),
					Intl.intl("Sort by Density"), Intl.intl("Filter by Density:"),
					Intl.intl("Plot Densities..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_DENSITY))));

			// Columns 6-N are filled with concentrations
			int index = 6;
			// Columns follow the iteration order of the given set; from updateData this is a
			// TreeSet, so keys "CO" and "CO2" become columns 6 and 7.
			for (String concentration : concentrations) {
				// Unlike the physical columns, values are boxed as stored, with no call to
				// UnitDouble.convert; the chosen unit appears in the header text built below.
				d_columnControls.add(new SelectionResultsTableUtil.LogicColumnFilterControl<>(index++,
						(control) -> (value) -> Arrays.stream(value.getConcentrations(concentration))
								.boxed().collect(Collectors.toList()),
						SI.KILOGRAM.divide(SI.KILOGRAM), (usys) -> usys.getUnit(25),
						(unit) -> String.format(Intl.intl("%1$s (%2$s)"), concentration, unit.toString()),
						String.format(Intl.intl("%s Concentration"), concentration),
						String.format(Intl.intl("Sort by %s"), concentration),
						String.format(Intl.intl("Filter by %s:"), concentration),
						String.format(Intl.intl("Plot %s Concentrations..."), concentration),
						Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_CONCENTRATION, concentration))));
			}

			// Runs after every control has been added, so the superclass refresh sees the complete
			// column list.
			super.updateTableAndModel();
		}

		/**
		 * Fixed indices for the physical columns; concentration columns start at 6, right after
		 * DENSITY_IX.
		 */
		private static final int TEMPERATURE_IX = 3;
		private static final int PRESSURE_IX = 4;
		private static final int DENSITY_IX = 5;

		@Override
		protected void updateData(DataNode.ResultsRoot dataRoot) {
			d_resultsGroupCombo.setItems(dataRoot.flatten(DataNode.SimulationRoot.class));
			d_tableFilters.setRowFilter(null);

			Collection<DataNode.ZoneVisLeaf> dataToDisplay = dataRoot.flatten(DataNode.ZoneVisLeaf.class);

			// The HashSet merges times shared by several leaves: two leaves both holding 0.0 and
			// 10.0 give two timesteps. ArrayUtils.toObject boxes the primitive array so it can be
			// added.
			Set<Double> timesteps = new HashSet<>();
			SortedSet<String> concentrations = new TreeSet<>();
			for (DataNode.ZoneVisLeaf leaf : dataToDisplay) {
				timesteps.addAll(Arrays.asList(ArrayUtils.toObject(leaf.getTimes())));
				concentrations.addAll(leaf.getConcentrationKeys());
			}

			// Columns must be rebuilt for the keys just found before the data objects are set and
			// the filters refreshed.
			updateTableAndModel(concentrations);
			d_tableModel.setDataObjects(dataToDisplay);
			d_timeFilter.setTimesteps(timesteps);
			updateFilters();
		}
	}

}
