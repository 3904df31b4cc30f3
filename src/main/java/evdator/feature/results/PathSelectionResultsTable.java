/*
 * Results tab that lists flow paths, with four numeric columns: elevation, differential pressure,
 * primary flow and secondary flow. Each column is a filter control that turns a leaf into a
 * per-time-step list converted to the unit the user picked. updateData loads the simulation groups
 * into the combo, clears the row filter and gathers every VisLeaf along with the union of their
 * time values. It then rebuilds the controls through updateTableAndModel before handing the leaves
 * to the model and refreshing the time filter and column filters, so the columns exist before data
 * arrives.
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
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.plot.PlotModeDesc;
import evdator.geom.Geometry;
import evdator.unitsystem.UnitSystem;

public class PathSelectionResultsTable extends AResultsTable
{
	private final PathSelectionResultsEditorPanel d_panel = new PathSelectionResultsEditorPanel();
	
	@Override
	protected ASelectionResultsEditorPanel getPanel()
	{ return d_panel; }
	
	@Override
	public void addToTabbedPane(GroupedSequence root)
	{
		root.add(10, this);
	}

	protected static class PathSelectionResultsEditorPanel extends ASelectionResultsEditorPanel<DataNode.VisLeaf>
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Table column indices where the four controls attach; columns below 3 get no control
		 * here.
		 */
		private static final int ELEVATION_IX = 3;
		private static final int DIFF_PRESS_IX = 4;
		private static final int PRIM_FLOW_IX = 5;
		private static final int SEC_FLOW_IX = 6;
		
		public PathSelectionResultsEditorPanel()
		{ super(Intl.intl("Path Data"), FlowPath.class, Intl.intl("Select Highlighted Flow Paths")); }
		
		@Override 
		protected void updateTableAndModel()
		{
			// Each control receives its column index, a function from the control to a leaf's
			// value list in the control's current unit, the base unit, the unit-system getter for
			// the default unit, a header formatter, labels, and an optional plot mode.
			d_columnControls = List.of(
				//elevation
				new SelectionResultsTableUtil.LogicColumnFilterControl<>(ELEVATION_IX, control -> leaf ->
				{
					// Elevation is a single value, so it is repeated once per time step to match
					// the length of the time-series columns; e.g. 3 steps at 2.5 m give [2.5, 2.5,
					// 2.5] before unit conversion.
					final var model = new RepeatedList<>(Collections
						.singletonList(leaf.getElevation().get(Geometry.LENGTH_UNIT)), leaf.getTimes().length);
					
					// The empty plot label and empty plot mode below mean elevation offers no plot
					// action.
					return model.stream().map(e -> (Double)UnitDouble.convert(e, Geometry.LENGTH_UNIT, control.getUnit()))
						.collect(Collectors.toList());
				}, Geometry.LENGTH_UNIT, UnitSystem::getLength,
					unit -> String.format(Intl.intl("Elevation (%s)"), unit.toString()), 
					Intl.intl("Elevation"), Intl.intl("Sort by Elevation"), Intl.intl("Filter by Elevation:"),
					"", Optional.empty()),
				//dP
				new SelectionResultsTableUtil.LogicColumnFilterControl<>(DIFF_PRESS_IX, control -> leaf ->
				{
					// Differential pressures are stored in pascals and converted per element into
					// the control's unit.
					return Arrays.stream( leaf.getDifferentialPressures() )
						.map(dp -> UnitDouble.convert(dp, SI.PASCAL, control.getUnit())).boxed()
						.collect(Collectors.toList());
				}, SI.PASCAL, UnitSystem::getPressure,
					unit -> String.format(Intl.intl("dP (%s)"), unit.toString()), 
					Intl.intl("Differential Pressure"), Intl.intl("Sort by Differential Pressure"), Intl.intl("Filter by Differential Pressure:"),
					Intl.intl("Plot Differential Pressures..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.PRESSURE_DIFF) )
				),
				//Flow0
				new SelectionResultsTableUtil.LogicColumnFilterControl<>(PRIM_FLOW_IX, control -> leaf ->
				{
					// Primary and secondary flows are both stored in kg/s and use the design flow
					// rate unit as their default.
					return Arrays.stream( leaf.getPrimaryFlows() )
						.map(flow0 -> UnitDouble.convert(flow0, SI.KILOGRAM.divide(SI.SECOND), control.getUnit())).boxed()
						.collect(Collectors.toList());
				}, SI.KILOGRAM.divide(SI.SECOND), UnitSystem::getDesignFlowRate,
					unit -> String.format(Intl.intl("Flow0 (%s)"), unit.toString()), 
					Intl.intl("Primary Flow"), Intl.intl("Sort by Primary Flow"), Intl.intl("Filter by Primary Flow:"),
					Intl.intl("Plot Primary Flows..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.PRIMARY_FLOW) )
				),
				//Flow1
				new SelectionResultsTableUtil.LogicColumnFilterControl<>(SEC_FLOW_IX, control -> leaf ->
				{
					return Arrays.stream( leaf.getSecondaryFlows() )
						.map(flow1 -> UnitDouble.convert(flow1, SI.KILOGRAM.divide(SI.SECOND), control.getUnit())).boxed()
						.collect(Collectors.toList());
				}, SI.KILOGRAM.divide(SI.SECOND), UnitSystem::getDesignFlowRate,
					unit -> String.format(Intl.intl("Flow1 (%s)"), unit.toString()), 
					Intl.intl("Secondary Flow"), Intl.intl("Sort by Secondary Flow"), Intl.intl("Filter by Secondary Flow:"),
					Intl.intl("Plot Secondary Flows..."), Optional.of(new PlotModeDesc(PlotModeDesc.PlotModeType.SECONDARY_FLOW) )
				)
			);
			

			// The base class builds the columns from d_columnControls, so this call must come
			// after the assignment.
			super.updateTableAndModel();
		}
		
		@Override 
		protected void updateData(final DataNode.ResultsRoot dataRoot)
		{
			d_resultsGroupCombo.setItems(dataRoot.flatten(DataNode.SimulationRoot.class));
			d_tableFilters.setRowFilter(null);
			final Collection<DataNode.VisLeaf> dataToDisplay = dataRoot.flatten(DataNode.VisLeaf.class);
			
			// The set merges duplicate times shared by several leaves, giving the time filter each
			// distinct step once.
			Set<Double> timesteps = new HashSet<>();
			for(DataNode.VisLeaf leaf : dataToDisplay)
			{ timesteps.addAll(Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toSet())); }
			
			// Controls are rebuilt before setDataObjects so the model's columns match the new
			// controls; filters are refreshed last, once data and timesteps are in place.
			updateTableAndModel();	
			d_tableModel.setDataObjects(dataToDisplay);
			d_timeFilter.setTimesteps(timesteps);
			updateFilters();
		}
	}

}
