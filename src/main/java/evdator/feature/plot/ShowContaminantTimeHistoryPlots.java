/*
 * Keeps one plot action for each contaminant species found in the results and offers each in three
 * places: a Results submenu, the plot toolbar button and the results context menu. update reacts
 * to added or removed domain objects, selection changes and model reset or load, then rescans the
 * zone result leaves for concentration keys. The hook lists and the submenu are rebuilt only when
 * the sorted species set changes, while the context hooks are re-enabled on every such event by
 * whether zones are selected. addPlotActions and addContextMenuItem read the current lists, so
 * they show the species known when the menus are built.
 */
package evdator.feature.plot;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JMenu;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

/**
 * Plots of the zone concentrations, one per species found in the results: a Results submenu,
 * plot toolbar entries and context menu items (for selected zones). The species follow the
 * results as they are added and removed.
 */
public class ShowContaminantTimeHistoryPlots implements IAppMenuItem, IPlotSrc, IContextMenuItem, IEventObserver {
	/** Sequence positions after those of the fixed plots. */
	private static final int SEQ_OFFSET = 20;

	/**
	 * Stays disabled until updateSpecies finds at least one species.
	 */
	private final JMenu d_menu = new JMenu(Intl.intl("Plot Concentrations"));
	private final List<UIHook> d_menuHooks = new ArrayList<>(), d_contextHooks = new ArrayList<>();
	private SortedSet<String> d_species = new TreeSet<>();

	public ShowContaminantTimeHistoryPlots() {
		d_menu.setEnabled(false);
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode("results").add(33, d_menu);
	}

	@Override
	public void addPlotActions(GroupedSequence root) {
		// Species i in sorted order gets position SEQ_OFFSET + i; for example, the third species
		// gets 22.
		for (int i = 0; i < d_menuHooks.size(); i++)
			root.add(SEQ_OFFSET + i, d_menuHooks.get(i));
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Reuses a "plot" group under the results node if one is there, otherwise adds it at
		// position 150, and then puts the context items in it.
		GroupedSequence node = root.getNode("results").getOrAdd(new GroupedSequence("plot", 150, null));
		for (int i = 0; i < d_contextHooks.size(); i++)
			node.add(SEQ_OFFSET + i, d_contextHooks.get(i));
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		if (changelog.hasAddedObjs() || changelog.hasRemovedObjs()
				|| changelog.containsChange(EvdatorData.SELECTION_CHANGED)
				|| changelog.containsChange(EvdatorData.MODEL_RESET)
				|| changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			EvdatorData md = EvdatorApp.getAppData();
			if (md != null)
				updateSpecies(md);
		}
	}

	/** Makes the plot items for the species of the results, and enables the context items for selected zones. */
	private void updateSpecies(EvdatorData md) {
		DataNode.ResultsRoot results = md.getComponentData(ResultsDataComp.GUID);
		SortedSet<String> species = new TreeSet<>();
		for (DataNode.ZoneVisLeaf leaf : results.flatten(DataNode.ZoneVisLeaf.class))
			species.addAll(leaf.getConcentrationKeys());
		// Comparing the sets skips the rebuild when only the selection changed; TreeSet keeps the
		// names sorted, which fixes their sequence positions.
		if (!species.equals(d_species)) {
			d_species = species;
			d_menuHooks.clear();
			d_contextHooks.clear();
			d_menu.removeAll();
			for (String name : species) {
				PlotModeDesc mode = new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_CONCENTRATION, name);
				String desc = String.format(Intl.intl("Plot %s Concentrations..."), name);
				UIHook menuHook = new UIHook(new ShowTimeHistoryPlotOp(mode, false), desc, ShowTimeHistoryPlots.ICON);
				d_menuHooks.add(menuHook);
				// The menu and context hooks are separate objects that differ only in the op's
				// second argument, so only the context ones are switched by the selection below.
				d_contextHooks.add(new UIHook(new ShowTimeHistoryPlotOp(mode, true), desc, ShowTimeHistoryPlots.ICON));
				d_menu.add(menuHook);
			}
			d_menu.setEnabled(!species.isEmpty());
		}
		// Runs even when the species did not change, so selecting or deselecting zones still
		// updates the context items.
		boolean zonesSelected = md.selection.contains(SchematicRoom.class, DataNode.ZoneVisLeaf.class);
		d_contextHooks.forEach(hook -> hook.setEnabled(zonesSelected));
	}
}
