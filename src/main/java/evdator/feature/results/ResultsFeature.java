/*
 * Assembles the results feature: it loads menu and toolbar icons, registers two results error
 * checkers, and returns a Feature bundling the data component with tables, ribbons, actions,
 * animators and handlers. The xlog checker raises a critical error when the log reports problems,
 * and the stale checker raises a moderate warning when a leaf is out of date. One ResultsDataComp
 * instance goes to both the Feature and EventHandler, so both work on the same component.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.gui.guiUtil;

public class ResultsFeature
{
	/**
	 * icons for use in menus and toolbar
	 */
	static final Icon icon_resultsFind = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/find.svg"), 16);
	/**
	 * All icons resolve relative to ResultsDataComp's package and load at 16 pixels.
	 */
	static final Icon icon_resultsFilterEdit = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-more.svg"), 16);
	static final Icon icon_resultsFilterClear = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-cancel.svg"), 16);
	static final Icon icon_resultsFollow = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-by-select.svg"), 16);
	static final Icon icon_resultsFollowTime = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-by-time.svg"), 16);
	
	public static Feature create()
	{
		// Created once so the Feature and EventHandler below share this instance.
		final ResultsDataComp dataComp = new ResultsDataComp();
		
		//register error checkers for results data
		
		// .xlog file opened by xlog results node. critical, for results failure
		EntryPointHelper<DataNode.XLogData> xlogHelper = 
				EntryPointHelper.helperEP(DataNode.XLogData.class);
		// Returns an empty list when the log holds no errors; otherwise it returns one CRITICAL
		// RESULTS error that points at the log node.
		xlogHelper.getErrors = ((EvdatorData data, DataNode.XLogData xLog) -> {
			List<SimError> errors = new ArrayList<>();
			if(xLog.hasErrors())
			{
				String title = Intl.intl("Problems were encountered while running CONTAM.");
				String description = Intl.intl("Inspect the .xlog file to determine the problem.");
				errors.add(new SimError(SimError.Level.CRITICAL, title, description, List.of(xLog), SimError.Type.RESULTS));
			}
			return errors;
		});
		// Registration follows the getErrors assignment so the helper is registered with its
		// checker set.
		xlogHelper.register();
		
		// stale results. moderate, for results being out of date
		EntryPointHelper<DataNode.StaleLeaf> visleafHelper = 
				EntryPointHelper.helperEP(DataNode.StaleLeaf.class);
		// Yields one MODERATE RESULTS error for a stale leaf and nothing for a current one.
		visleafHelper.getErrors = ((EvdatorData data, DataNode.StaleLeaf leaf) -> {
			List<SimError> errors = new ArrayList<>();
			if(leaf.isStale())
			{
				String title = Intl.intl("Results may be out of date due to changes in the Evdator model.");
				String description = Intl.intl("Run the simulation again to update the results.");
				errors.add(new SimError(
					SimError.Level.MODERATE, title, description, List.of(leaf), SimError.Type.RESULTS));
			}
			return errors;
		});
		visleafHelper.register();
		
		// dataComp leads the list; the tables, ribbons and animators come in matching path, zone,
		// junction and segment order.
		return new Feature(dataComp
			, new ResultsModelChangeObserver()
			, new PathSelectionResultsTable()
			, new ZoneSelectionResultsTable()
			, new JunctionSelectionResultsTable()
			, new SegmentSelectionResultsTable()
			, new ResultsSceneItem()
			, new OpenFileAction()
			, new ToggleVectorAction()
			, new ShowResultsAction()
			, new SelectionRibbon()
			, new ZoneSelectionRibbon()
			, new JunctionSelectionRibbon()
			, new SegmentSelectionRibbon()
			, new ResultsOISHandler()
			, new EventHandler(dataComp)
			, new DataNodeAnimator()
			, new ZoneDataNodeAnimator()
			, new JunctionDataNodeAnimator()
			, new SegmentDataNodeAnimator()
			, new ResultsItemStatusInfoProvider()
			);
	}
}
