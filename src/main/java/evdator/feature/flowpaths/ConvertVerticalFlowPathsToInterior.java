/*
 * Context-menu and hotkey op that turns selected vertical exterior flow paths into interior ones
 * by searching down for another room and reconnecting the end there. As an event observer, it
 * stays enabled only while the selection holds a vertical exterior path whose start room type has
 * walls. On a run it pairs each candidate with a connection on the room found below; paths with no
 * room below are dropped. It then rewrites the end connection and connection type under one write
 * lock and undo session, selects the converted paths and reports the count.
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
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.geom.GeomUtil;
import evdator.gui.ContextMenuUtils;

public class ConvertVerticalFlowPathsToInterior extends AMerlinOp implements IHotkey<UIHook>, IContextMenuItem, IEventObserver {

    private final UIHook d_hook = new UIHook(this, Intl.intl("Convert to Interior,-,Attempts to convert vertical exterior flow paths into interior flow paths\n"
                    + "by searching down along Z to find another connecting Zone."));

    private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("convertToVerticalInteriorFlowpath", ShortcutInfo.Category.CONTEXT), d_hook);
    @Override
    public void update(Events events) {
            // Enablement is refreshed only on selection events or on flow path edits beyond
            // selection and visibility changes.
            if(isModified(events)) {
                    // change enabled if vertical exterior flow paths are selected
                    // if not, don't even offer this hook
                    EvdatorData md = EvdatorApp.getAppData();
                    assert(md != null);
                    updateEnabled(md);
            }
    }

    private boolean isModified(Events events) {
            // Any selection event counts because it can change the candidate set. Flow path events
            // count only when their changes are not limited to selection or visibility flags.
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
            // Enabled exactly when the selection holds at least one candidate.
            setEnabled(!getVerticalExterior(md).isEmpty());
    }

    private Collection<FlowPath> getVerticalExterior(EvdatorData md) {
            return md.selection.flatten(FlowPath.class, 
                            fp -> {
                                    ISchematicRoom startComp = fp.get(FlowPath.START_COMP);
                                    // The start room must be present and its type must have walls,
                                    // besides the path being exterior and vertical.
                                    return startComp != null && startComp.getType().hasWalls && fp.isExterior() && fp.isVerticalPath();
                            });
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
            // Copied into a list so the parallel stream and the final count both use the same
            // snapshot.
            ArrayList<FlowPath> exterior = new ArrayList<>(getVerticalExterior(md));

            if(exterior.isEmpty()) {
                    return;
            }

            Map<FlowPath, FlowPath.Connection> newConnections =
                    exterior.parallelStream()
                                    .map(fp -> {
                                            FlowPath.Connection start = fp.getConnection(FlowPath.ConnectionProps.START);
                                            assert(start.comp() != null);
                                            // Searches below the start point, accepting every
                                            // room, with Double.MAX_VALUE as the last argument.
                                            GeomUtil.FindResult below = FlowPathUtil.findRoomBelow(md, start.comp(), start.p(), Predicates.alwaysTrue(), Double.MAX_VALUE);

                                            // With no room below, the path cannot be converted,
                                            // and unlike the exterior conversion there is no
                                            // fallback to the start connection.
                                            if(below == null) {
                                                    return null;
                                            }

                                            // The new end takes the found point, face normal and
                                            // room, plus the wall when one was found, or null
                                            // otherwise.
                                            var lowerConn = new FlowPath.Connection(below.p, below.faceNormal, below.room, below.getWall().orElse(null));

                                            return new Pair<>(fp, lowerConn);
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toMap(p -> p.v1, p -> p.v2));

            // When nothing converts, the user is warned and the candidates are still selected as
            // their own undoable step.
            if(newConnections.isEmpty()) {
                    JOptionPane.showMessageDialog(
                                    app.getActiveFrame(),
                                                    Intl.intl("Could not convert any vertical flow paths to interior."),
                                                                    Intl.intl("No Flow Paths Converted"),
                            JOptionPane.WARNING_MESSAGE
                    );

                    // select the vertical exterior flow paths anyways
                    try(EvdatorData.WriteLock lock = md.lockWrite(); 
                                    UndoFramework.UndoSession session = Undo.begin(md, Intl.intl("Select flow paths"))) {
                            Undo.insertUndoEntry_restoreSelection(md);
                            md.selection.set(exterior);
                    }

                    return;
            }

            // The session closes before the lock, since try-with-resources releases resources in
            // reverse order.
            try(EvdatorData.WriteLock lock = md.lockWrite(); 
                            UndoFramework.UndoSession session = Undo.begin(md, Intl.intl("Converts flow paths to interior"))) {
                    FlowPath.ConnectionProps end = FlowPath.ConnectionProps.END;
                    // The end location, end normal and connection type are recorded per path
                    // before any change, so one undo restores them all.
                    List<TypedProp<? extends Serializable>> restoreProps = List.of(end.location, end.normal, FlowPath.INIT_CXN_TYPE);

                    newConnections.forEach((fp, newConn) -> {
                            Undo.insertUndoEntry_propRestore(md, fp, restoreProps);
                            // The type is set before the end connection moves, both after the undo
                            // entry for this path exists.
                            fp.set(FlowPath.INIT_CXN_TYPE, FlowPathInitConnection.IntInt);
                            fp.setConnection(FlowPath.ConnectionProps.END, newConn, false);
                    });

                    // The old selection is recorded in the same session, so undo restores it along
                    // with the paths.
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(newConnections.keySet());
            }

            // For example, 2 converted out of 4 candidates reads Converted 2/4 flow paths to
            // interior.
            String msg = String.format(
                            Intl.intl("Converted %1$d/%2$d flow paths to interior.\nThe converted flow paths have been selected."),
                            newConnections.size(),
                            exterior.size()
            );

            JOptionPane.showMessageDialog(
                            app.getActiveFrame(),
                            msg,
                            Intl.intl("Converted to Interior"),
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
