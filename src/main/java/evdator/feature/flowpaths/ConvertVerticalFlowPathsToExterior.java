/*
 * Context-menu and hotkey op that turns selected vertical interior flow paths into exterior ones.
 * As an event observer, it stays enabled only while the selection holds a vertical, non-exterior
 * flow path with a start component. On a run it computes, for each such path, a new end at the
 * room found below the start point and skips paths whose end would not change. It then rewrites
 * the end connection and the connection type under one write lock and undo session, and selects
 * the converted paths. A message box reports how many candidates were converted.
 */
package evdator.feature.flowpaths;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.geom.GeomUtil;
import evdator.gui.ContextMenuUtils;

public class ConvertVerticalFlowPathsToExterior extends AMerlinOp implements IHotkey<UIHook>, IContextMenuItem, IEventObserver {

    private final UIHook d_hook = new UIHook(this, Intl.intl("Convert to Exterior,-,Attempts to convert vertical internal flow paths into exterior flow paths.\n"
                                                           + "This will only work if the vertical connection distance is greater than 0."));

    private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("convertToVerticalExteriorFlowpath", ShortcutInfo.Category.CONTEXT), d_hook);
    @Override
    public void update(Events events) {
            // Enablement is recomputed only for selection events or real flow path edits, avoiding
            // a selection scan on unrelated events.
            if(isModified(events)) {
                    // change enabled if vertical interior flow paths are selected
                    // if not, don't even offer this hook
                    EvdatorData md = EvdatorApp.getAppData();
                    assert(md != null);
                    updateEnabled(md);
            }
    }

    /**
     * Any selection event counts, since it can change the candidate set. Flow path events count
     * only when some change goes beyond selection or visibility flags, because those alone cannot
     * make a selected path vertical or interior.
     */
    private boolean isModified(Events events) {
            if(SelectionObserver.isSelectionEvent(events)) {
                    return true;
            }

            // potential problem here, there is no easy way to tell if the flow path events are actually the flow paths that have been selected
            IEventRecord<FlowPath> fpEvts = events.getEvents(FlowPath.class);

            // if flow paths are modified but it's not just related to selection or visibility....
            return fpEvts.isModified() && 
                    !events.getEvents(FlowPath.class).areChangesExclusiveTo(EvdatorData.SELECTION_CHANGED, EvdatorData.VISIBILITY);
    }

    private void updateEnabled(EvdatorData md) {
            // Enabled exactly when at least one candidate is in the selection.
            setEnabled(!getVerticalInterior(md).isEmpty());
    }

    private Collection<FlowPath> getVerticalInterior(EvdatorData md) {
            // Candidates need a start component, must not already be exterior, and must be
            // vertical; run relies on the start component for its room search.
            return md.selection.flatten(FlowPath.class, fp -> fp.get(FlowPath.START_COMP) != null && !fp.isExterior() && fp.isVerticalPath());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
            // Copied into a list so that the parallel stream and the final count both use the same
            // snapshot.
            ArrayList<FlowPath> interior = new ArrayList<>(getVerticalInterior(md));

            if(interior.isEmpty()) {
                    return;
            }

            // first convert vertical flow paths to the corresponding line down to the bottom of the current room
            Map<FlowPath, FlowPath.Connection> newConnections =
                    interior.parallelStream()
                                    .map(fp -> {
                                            FlowPath.Connection start = fp.getConnection(FlowPath.ConnectionProps.START);
                                            assert(start.comp() != null);
                                            // Searches below the start point, accepting every
                                            // room, with 0 as the last argument; the interior
                                            // conversion passes Double.MAX_VALUE there instead.
                                            GeomUtil.FindResult below = FlowPathUtil.findRoomBelow(md, start.comp(), start.p(), Predicates.alwaysTrue(), 0);

                                            // With no room found, the start connection becomes the
                                            // new end, so the path converts only if that differs
                                            // from its current end.
                                            var newLower =  below == null ?
                                                    fp.getConnection(FlowPath.ConnectionProps.START) :
                                                    new FlowPath.Connection(below.p, below.faceNormal, below.room, below.getWall().orElse(null));

                                            // A new end within 1e-6 of the current end would
                                            // change nothing, so it maps to null and is filtered
                                            // out; a path whose end already sits at the found
                                            // point is skipped this way.
                                            if(newLower.tolEquals(fp.getConnection(FlowPath.ConnectionProps.END), 1e-6)) {
                                                    return null;
                                            }
                                            else {
                                                    return new Pair<>(fp, newLower);
                                            }
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toMap(p -> p.v1, p -> p.v2));

            // When nothing converts, the user is warned and the candidates are still selected, as
            // their own undoable step.
            if(newConnections.isEmpty()) {
                    JOptionPane.showMessageDialog(
                                    app.getActiveFrame(),
                                                    Intl.intl("Could not convert any vertical flow paths to exterior."),
                                                                    Intl.intl("No Flow Paths Converted"),
                            JOptionPane.WARNING_MESSAGE
                    );

                    // select the vertical interior flow paths anyways
                    try(EvdatorData.WriteLock lock = md.lockWrite(); 
                                    UndoFramework.UndoSession session = Undo.begin(md, Intl.intl("Select flow paths"))) {
                            Undo.insertUndoEntry_restoreSelection(md);
                            md.selection.set(interior);
                    }

                    return;
            }

            // Resources close in reverse order, so the undo session ends while the write lock is
            // still held.
            try(EvdatorData.WriteLock lock = md.lockWrite(); 
                            UndoFramework.UndoSession session = Undo.begin(md, Intl.intl("Converts flow paths to exterior"))) {
                    FlowPath.ConnectionProps end = FlowPath.ConnectionProps.END;
                    // These three props are recorded for each path before it changes, so one undo
                    // restores the old end location, normal and type.
                    List<TypedProp<? extends Serializable>> restoreProps = List.of(end.location, end.normal, FlowPath.INIT_CXN_TYPE);
                    newConnections.forEach((fp, newConn) -> {
                            // Inserted before the set calls so that the entry captures the old
                            // values.
                            Undo.insertUndoEntry_propRestore(md, fp, restoreProps);
                            fp.set(FlowPath.INIT_CXN_TYPE, FlowPathInitConnection.IntExt);
                            fp.setConnection(FlowPath.ConnectionProps.END, newConn, false);
                    });

                    // The previous selection is recorded after the path entries, inside the same
                    // session, so undo brings both back together.
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(newConnections.keySet());
            }

            // For example, 3 converted out of 5 candidates reads Converted 3/5 flow paths to
            // exterior.
            String msg = String.format(
                            Intl.intl("Converted %1$d/%2$d flow paths to exterior.\nThe converted flow paths have been selected."),
                            newConnections.size(),
                            interior.size()
            );

            JOptionPane.showMessageDialog(
                            app.getActiveFrame(),
                            msg,
                            Intl.intl("Converted to Exterior"),
                            JOptionPane.INFORMATION_MESSAGE
            );
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
            // Adds the hook under the context menu's MODIFY node.
            root.getNode(ContextMenuUtils.ContextMenuNode.MODIFY.id).add(d_hook);
    }

    @Override
    public Shortcut<UIHook> getKeyboardShortcut() {
        return d_shortcut;
    }

	@Override
	public boolean isHeadless() {
		return true;
	}

}
