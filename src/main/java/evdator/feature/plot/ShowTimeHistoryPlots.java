/*
 * Builds a fixed set of time-history plot commands, one per plotted quantity for flow paths,
 * zones, junctions and segments, each created once as a static constant. Each instance wraps the
 * same plot mode in two hooks: one is added to a shared submenu and bound to a keyboard shortcut,
 * and the other is offered in the results context menu. addMenuItems hangs the three shared
 * submenus under "results" once, while addPlotActions and addContextMenuItem place an instance's
 * hooks at its sequence offset. On model or selection events, update re-evaluates whether the
 * context hook is enabled from the current selection and the results tree.
 */
package evdator.feature.plot;

import javax.swing.Icon;
import javax.swing.JMenu;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.Segment;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

public class ShowTimeHistoryPlots implements IAppMenuItem, IPlotSrc, IContextMenuItem, IEventObserver, IHotkey<UIHook> {
	
	/**
	 * These indices become each item's sequence position in addPlotActions and addContextMenuItem,
	 * so they set the order of the items within those groups; the twelve values 0 to 11 are
	 * distinct.
	 */
	public static final int PLOT_PRESSURE_DIF_IX = 0;
	public static final int PLOT_PRIMARY_FLOW_IX = 1;
	public static final int PLOT_SECONDARY_FLOW_IX = 2;
	public static final int PLOT_TEMPERATURE_IX = 3;
	public static final int PLOT_PRESSURE_IX = 4;
	public static final int PLOT_DENSITY_IX = 5;
	public static final int PLOT_JUNCTION_PRIMARY_FLOW_IX = 6;
	public static final int PLOT_JUNCTION_TEMPERATURE_IX = 7;
	public static final int PLOT_JUNCTION_GPRESSURE_IX = 8;
	public static final int PLOT_JUNCTION_DENSITY_IX = 9;
	public static final int PLOT_SEGMENT_PRIMARY_FLOW_IX = 10;
	public static final int PLOT_SEGMENT_PRESSURE_DIF_IX = 11;
	
	/**
	 * Loaded once at class initialization and shared by both hooks of every item.
	 */
	public static final Icon ICON = UIHook.loadIcon("evdator/icons/results2D16.gif");
	
	///

	private final int d_seqOffset;
	/// classes the selection is checked against to enable the context item
	private final Class<?>[] d_selectedClasses;

	/// separate hooks for the global menu and the context menu
	private final UIHook d_runHookMenu, d_runHookContext;

	/// global menu items for submenus
	private static final JMenu d_fpMenu = new JMenu(Intl.intl("Plot Flow Paths"));
	private static final JMenu d_zoneMenu = new JMenu(Intl.intl("Plot Zones"));
	private static final JMenu d_ductMenu = new JMenu(Intl.intl("Plot Ducts"));

	/**
	 * Bound to the menu hook, so the shortcut runs the same operation as the global menu entry
	 * rather than the context one.
	 */
	private final Shortcut<UIHook> d_runShortcut;
	
	/**
	 * The submenus are declared above these constants because static fields initialize in textual
	 * order and the constructor calls menu.add; a menu declared below would still be null here.
	 */
	public static final ShowTimeHistoryPlots ITEM_PLOT_PRIMARY_FLOWS = new ShowTimeHistoryPlots(
		PLOT_PRIMARY_FLOW_IX, d_fpMenu,
		Intl.intl("Plot Primary &Flows...,-,Plot Flow Path Primary Flow Rates..."),
		"plotFlowRates",
		new PlotModeDesc(PlotModeDesc.PlotModeType.PRIMARY_FLOW),
		FlowPath.class,
		DataNode.VisLeaf.class
	);
	
	public static final ShowTimeHistoryPlots ITEM_PLOT_SECONDARY_FLOWS = new ShowTimeHistoryPlots(
		PLOT_SECONDARY_FLOW_IX, d_fpMenu,
		Intl.intl("Plot Secondary &Flows...,-,Plot Flow Path Secondary Flow Rates..."),
		"plotSecondaryFlowRates",
		new PlotModeDesc(PlotModeDesc.PlotModeType.SECONDARY_FLOW),
		FlowPath.class,
		DataNode.VisLeaf.class
	);
	
	public static final ShowTimeHistoryPlots ITEM_PLOT_PRESSURE_DIFF = new ShowTimeHistoryPlots(
		PLOT_PRESSURE_DIF_IX,
		d_fpMenu,
		Intl.intl("Plot Differential &Pressures...,-,Plot Flow Path Differential Pressures..."),
		"plotPressureDiffs",
		new PlotModeDesc(PlotModeDesc.PlotModeType.PRESSURE_DIFF),
		FlowPath.class,
		DataNode.VisLeaf.class
	);
	
	public static final ShowTimeHistoryPlots ITEM_PLOT_TEMPERATURE = new ShowTimeHistoryPlots(
		PLOT_TEMPERATURE_IX,
		d_zoneMenu,
		Intl.intl("Plot Zone &Temperatures...,-,Plot Zone Temperatures..."),
		"plotZoneTemperatures",
		new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_TEMP),
		SchematicRoom.class,
		DataNode.ZoneVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_PRESSURE = new ShowTimeHistoryPlots(
		PLOT_PRESSURE_IX,
		d_zoneMenu,
		Intl.intl("Plot Zone &Pressures...,-,Plot Zone Pressures..."),
		"plotZonePressures",
		new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_PRESSURE),
		SchematicRoom.class,
		DataNode.ZoneVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_DENSITY = new ShowTimeHistoryPlots(
		PLOT_DENSITY_IX,
		d_zoneMenu,
		Intl.intl("Plot Zone &Densities...,-,Plot Zone Densities..."),
		"plotZoneDensities",
		new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_DENSITY),
		SchematicRoom.class,
		DataNode.ZoneVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_JUNCTION_PRIMARY_FLOWS = new ShowTimeHistoryPlots(
		PLOT_JUNCTION_PRIMARY_FLOW_IX,
		d_ductMenu,
		Intl.intl("Plot Junction Primary &Flows...,-,Plot Junction Primary Flow Rates..."),
		"plotJunctionFlowRates",
		new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_FLOW),
		Junction.class,
		DataNode.JunctionVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_JUNCTION_TEMPERATURE = new ShowTimeHistoryPlots(
		PLOT_JUNCTION_TEMPERATURE_IX,
		d_ductMenu,
		Intl.intl("Plot Junction &Temperatures...,-,Plot Junction Temperatures..."),
		"plotJunctionTemperatures",
		new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_TEMP),
		Junction.class,
		DataNode.JunctionVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_JUNCTION_GPRESSURE = new ShowTimeHistoryPlots(
		PLOT_JUNCTION_GPRESSURE_IX,
		d_ductMenu,
		Intl.intl("Plot Junction &Pressures...,-,Plot Junction Pressures..."),
		"plotJunctionPressures",
		new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_GPRESSURE),
		Junction.class,
		DataNode.JunctionVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_JUNCTION_DENSITY = new ShowTimeHistoryPlots(
		PLOT_JUNCTION_DENSITY_IX,
		d_ductMenu,
		Intl.intl("Plot Junction &Densities...,-,Plot Junction Densities..."),
		"plotJunctionDensities",
		new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_DENSITY),
		Junction.class,
		DataNode.JunctionVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_SEGMENT_PRIMARY_FLOWS = new ShowTimeHistoryPlots(
		PLOT_SEGMENT_PRIMARY_FLOW_IX,
		d_ductMenu,
		Intl.intl("Plot Segment Primary &Flows...,-,Plot Segment Primary Flow Rates..."),
		"plotSegmentFlowRates",
		new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_FLOW),
		Segment.class,
		DataNode.SegmentVisLeaf.class
	);

	public static final ShowTimeHistoryPlots ITEM_PLOT_SEGMENT_PRESSURE_DIFF = new ShowTimeHistoryPlots(
		PLOT_SEGMENT_PRESSURE_DIF_IX,
		d_ductMenu,
		Intl.intl("Plot Segment Differential &Pressures...,-,Plot Segment Differential Pressures..."),
		"plotSegmentPressureDiffs",
		new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_PRESSURE_DIFF),
		Segment.class,
		DataNode.SegmentVisLeaf.class
	);

	///

	private ShowTimeHistoryPlots(int seqOffset, JMenu menu, String itemDesc, String shortcutDesc, PlotModeDesc plotMode, Class<?>... selectedClasses) {
		// Used as the position of both hooks within whichever group they are added to.
		d_seqOffset = seqOffset;

		// Each hook gets its own operation object, differing only in the boolean flag, and the
		// menu hook is added to its submenu at once, so the submenus fill as the class's constants
		// are created.
		d_runHookMenu = new UIHook(new ShowTimeHistoryPlotOp(plotMode,false),itemDesc, ICON);
		menu.add(d_runHookMenu);
		// The context hook is not placed anywhere here; addContextMenuItem adds it, and
		// updateEnabled controls whether it is enabled.
		d_runHookContext = new UIHook(new ShowTimeHistoryPlotOp(plotMode,true),itemDesc, ICON);
		d_runShortcut = new Shortcut<>(new ShortcutInfo(shortcutDesc,ShortcutInfo.Category.RESULTS),d_runHookMenu);

		// The varargs array is kept as passed and later handed to the selection test in
		// updateEnabled.
		d_selectedClasses = selectedClasses;
	}
	
	@Override
	public void addMenuItems(GroupedSequence root) {
		// if any item already contributed the submenus, don't do it again
		if (root.getNode("results").getChildNodes().stream().noneMatch(n -> n.seq == 30))
		{
			// Every instance shares these three static menus, so seq 30 serves as a marker: the
			// first instance called adds all three, and each later call finds an entry with seq 30
			// and skips them. With twelve items, the menus are added once rather than twelve
			// times.
			root.getNode("results").add(30, d_fpMenu);
			root.getNode("results").add(31, d_zoneMenu);
			root.getNode("results").add(32, d_ductMenu);
		}
	}
	
	@Override
	public void addPlotActions(GroupedSequence root)
	{
		// Adds the menu hook, not the context one, at this item's offset; for example,
		// ITEM_PLOT_TEMPERATURE lands at position 3.
		root.add(d_seqOffset, d_runHookMenu);
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// getOrAdd creates the "plot" group at sequence 150 on the first call and returns the same
		// group afterwards, so all items share it, ordered by their index constants.
		GroupedSequence node = root.getNode("results")
				.getOrAdd(new GroupedSequence("plot",150,null));
		node.add(d_seqOffset,d_runHookContext);
	}
	
	/// keyboard shortcut
	
	@Override
	public Shortcut<UIHook> getKeyboardShortcut()
	{
		return d_runShortcut;
	}
	
	/**
	 * Reports that these items depend on the UI.
	 */
	@Override
	public boolean isHeadless() { return false; }
	
	/// Event observer
	
	@Override
	public void update(Events events)
	{
		// Only domain-object events are consulted; other event types never trigger a recheck.
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		
		// The enabled state is recomputed only for added or removed objects, selection changes and
		// model reset or load; other changes leave it as it was.
		if (    changelog.hasAddedObjs()
			||  changelog.hasRemovedObjs()
			||  changelog.containsChange(EvdatorData.SELECTION_CHANGED)
			||  changelog.containsChange(EvdatorData.MODEL_RESET)
			||  changelog.containsChange(EvdatorData.MODEL_LOADED))
		{
			// The current model is read from the application rather than from the events, so the
			// check always uses the latest selection.
			EvdatorData md = EvdatorApp.getAppData();
			assert (md != null);
			
			updateEnabled(md);
		}
	}
	
	/** Updates the enabled status of the context menu item. */
	private void updateEnabled(EvdatorData md)
	{
		/// exists if result leaves (state or zone) are present
		final DataNode.ResultsRoot resultsRoot = md.getComponentData(ResultsDataComp.GUID);
		// Results count as present when the results tree holds at least one VisLeaf or
		// ZoneVisLeaf; all twelve items use this same test, whatever classes they target.
		boolean hasResults = !resultsRoot.flatten(DataNode.VisLeaf.class).isEmpty()
			|| !resultsRoot.flatten(DataNode.ZoneVisLeaf.class).isEmpty();
		
		/// context item Results: selected object must match target classes and results must be present
		d_runHookContext.setEnabled(md.selection.contains(d_selectedClasses) && hasResults);
	}
	
}
