/*
 * Context-menu and hotkey action that recomputes the END connection of selected vertical flow
 * paths by searching for the room below each path's START connection. The action is enabled only
 * while the selection holds vertical paths that have a start component. That check reruns on
 * selection events, or on flow path changes not limited to selection or visibility. run first
 * computes all candidate connections in parallel without touching the data. Only changed paths are
 * then rewritten under a write lock and an undo session, and they are selected, with a dialog
 * reporting the counts.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.vecmath.Tuple3d;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.geom.GeomUtil;
import evdator.gui.ContextMenuUtils;

/**
 * Action to recalculate the end connections of the selected vertical flow paths,
 * connecting them to the zone found below their start connection.
 * <p>
 * Interior-exterior paths whose starting zone has walls are only searched at a
 * distance of zero.
 */
public class RecalcVerticalFlowpathsAction extends AMerlinOp implements IHotkey<UIHook>,
	IContextMenuItem, IEventObserver {
	
    private final UIHook d_hook = new UIHook(this, intl("Recalculate Vertical Connections,-," +
		"Recalculates connections for vertical flow paths based on their expected connection" +
		"type. This can be used to make sure flow paths are connected to the nearest lower" +
		"zone and can help correct interior flow paths that have become disconnected from\n" +
		"their lower zone."));
    private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo(
            "recalcVerticalFlowpaths", ShortcutInfo.Category.CONTEXT), d_hook);
	
	@Override
	public void update(Events events) {
		if(this.isModified(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			
			this.updateEnabled(md);
		}
	}
	
	private boolean isModified(Events events) {
		if(SelectionObserver.isSelectionEvent(events)) { return true; }
		
		IEventRecord<FlowPath> fpEvts = events.getEvents(FlowPath.class);
		
		// Changes that only touch selection or visibility flags cannot alter which paths are
		// vertical, so they do not trigger a recheck.
		return fpEvts.isModified() &&
			!events.getEvents(FlowPath.class).areChangesExclusiveTo(
				EvdatorData.SELECTION_CHANGED, EvdatorData.VISIBILITY);
	}
	
	private void updateEnabled(EvdatorData md) {
        this.setEnabled(!this.getSelectedVertical(md).isEmpty());
	}
	
	private Collection<FlowPath> getSelectedVertical(EvdatorData md) {
		// Requiring a non-null START_COMP is what run relies on when it reads the start
		// component's type and connection.
		return md.selection.flatten(FlowPath.class, fp -> fp.get(FlowPath.START_COMP) != null &&
			fp.isVerticalPath());
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		ArrayList<FlowPath> vertFlowpaths = new ArrayList<>(this.getSelectedVertical(md));
		
		if(vertFlowpaths.isEmpty()) { return; }
		
		final Map<FlowPath, FlowPath.Connection> newConnections = vertFlowpaths.parallelStream().map(fp -> {
			// By default the search below the start has no distance limit. Interior-exterior paths
			// starting in a walled zone get zero.
			double searchDist = Double.MAX_VALUE;
			
			//interior-exterior paths from zones with walls are not searched below
			//StartComp is non-null, checked upstream
			if(fp.get(FlowPath.INIT_CXN_TYPE).equals(FlowPathInitConnection.IntExt) && fp.get(FlowPath.START_COMP).getType().hasWalls) {
				searchDist = 0;
			}
			
			FlowPath.Connection start = fp.getConnection(FlowPath.ConnectionProps.START);
			assert start.comp() != null;
			
			GeomUtil.FindResult below = FlowPathUtil.findRoomBelow(md, start.comp(),
				start.p(), Predicates.alwaysTrue(), searchDist);
			
			// If nothing is found below, the start connection is used as the candidate end. In
			// that case only a path whose end already matches its start is left out.
			final FlowPath.Connection newLower = below == null ? fp.getConnection(FlowPath.ConnectionProps.START) :
					new FlowPath.Connection(below.p, below.faceNormal, below.room,
					 (ISchematicRoom.IWallComponent) below.getWall().orElse(null));
			
			// Paths whose end already matches the candidate within 1E-6 are dropped, so the map
			// holds only real changes. For example, if 5 paths are selected and 2 already match, 3
			// are modified and the message reads 3/5.
			if(newLower.tolEquals(fp.getConnection(FlowPath.ConnectionProps.END), 1E-6)) {
				return null;
			}
			
			return new Pair<>(fp, newLower);
		}).filter(Objects::nonNull).collect(Collectors.toMap(p -> p.v1, p -> p.v2));
		
		if(newConnections.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
					intl("No flow paths were modified."),
					intl("No Flow Paths Modified"), JOptionPane.WARNING_MESSAGE);
			
			//select the vertical flow paths that were checked
			try(final EvdatorData.WriteLock lock = md.lockWrite();
				final UndoFramework.UndoSession session = Undo.begin(md,
					intl("Select vertical flow paths"))) {
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(vertFlowpaths);
			}
			
			return;
		}
		
		try(final EvdatorData.WriteLock lock = md.lockWrite();
			final UndoFramework.UndoSession session = Undo.begin(md,
				intl("Recalculate vertical flow paths"))) {
			
			//save undo entries for the props we'll be modifying
			final FlowPath.ConnectionProps end = FlowPath.ConnectionProps.END;
			// Undo restores the END location and normal of each modified path.
			@SuppressWarnings("unchecked") final List<TypedProp<? extends Tuple3d>> restoreProps =
					List.of(end.location, end.normal);
			
			//apply the new connections
			newConnections.forEach((fp, newConn) -> {
				// The undo entry is recorded before setConnection so that it captures the old END
				// values.
				Undo.insertUndoEntry_propRestore(md, fp, restoreProps);
				fp.setConnection(FlowPath.ConnectionProps.END, newConn, false);
			});
			
			//select the new paths
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(newConnections.keySet());
		}
		
		// The dialog is built after the try block, so the write lock and undo session are closed
		// before the modal message appears.
		final String msg = String.format(
			intl("Modified %1$d/%2$d flow paths with vertical connections.\n" +
			"The modified flow paths have been selected."),
			newConnections.size(), vertFlowpaths.size());
		
		JOptionPane.showMessageDialog(app.getActiveFrame(), msg,
            intl("Modified Flow Paths"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.MODIFY.id).add(d_hook);
	}
	
	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}
	
	@Override
	public boolean isHeadless() { return true; }
}
