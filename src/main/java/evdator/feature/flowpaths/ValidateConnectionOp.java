/*
 * A context-menu operation lists the selected flow paths whose connection-type warning is set and
 * asks the user to confirm marking them valid. If the user confirms, it rewrites each path's
 * initial connection type under a write lock and a single undo session. As an event observer it
 * enables or disables itself after selection changes and after flow path changes that touch more
 * than selection or visibility. The same warning filter drives both the enabled state and the list
 * shown in the dialog, so the operation is only offered when at least one path would be listed.
 */
package evdator.feature.flowpaths;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

public class ValidateConnectionOp extends AMerlinOp implements IContextMenuItem, IEventObserver {

    /**
     * One hook object serves as the menu entry and is added to the MODIFY node of the context menu
     * in addContextMenuItem.
     */
    final UIHook uiHook = new UIHook(this, Intl.intl("&Validate Connections..."));

    @Override
    public void update(Events events) {
        // The enabled state is only recomputed for relevant events; if the app is absent the
        // current state is left as it is.
        if (isModified(events)) {
            EvdatorApp.getAppOpt().map(EvdatorApp::getData).ifPresent(this::updateEnabled);
        }
    }

    /**
     * Any selection event counts. Otherwise FlowPath events count only when they carry some change
     * other than SELECTION_CHANGED or VISIBILITY, so hiding a path does not trigger a recheck but
     * editing one does.
     */
    private boolean isModified(Events events) {
        if (SelectionObserver.isSelectionEvent(events)) return true;
        IEventRecord<FlowPath> fpEvts = events.getEvents(FlowPath.class);
        return fpEvts.isModified() && !events.getEvents(FlowPath.class).areChangesExclusiveTo(EvdatorData.SELECTION_CHANGED, EvdatorData.VISIBILITY);
    }

    private void updateEnabled(EvdatorData vd) {
        // An empty selection disables the operation without scanning anything.
        if (vd.selection.isEmpty()) setEnabled(false);
        else {
            // One deep-selected flow path with the warning set is enough to enable the operation.
            boolean valid = vd.selection.getDeepSelected(FlowPath.class).stream().anyMatch(FlowPath::getShouldWarnForConnectionTypeChange);
            setEnabled(valid);
        }
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        root.getNode(ContextMenuUtils.ContextMenuNode.MODIFY.id).add(uiHook);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        // The list is captured once and reused both to fill the table and to apply the change, so
        // the paths written are exactly the paths the user saw.
        List<FlowPath> flowPaths = vd.selection.getDeepSelected(FlowPath.class).stream().filter(FlowPath::getShouldWarnForConnectionTypeChange).toList();

        String[] columns = {"Flow Path", "Start Zone", "End Zone"};
        Class<?>[] colClasses = {FlowPath.class, String.class, String.class};
        // Column 0 holds the FlowPath object itself, and the editor is built on that column;
        // columns 1 and 2 hold zone names as plain strings.
        guiTable table = guiTableUtil.fixedColumnTable(columns, colClasses, 16);
        guiTableEditor editor = new guiTableEditor(table, 0);

        table.setSortOrder(0);
        // Auto-resize is off while the rows are filled and switched to all-columns afterwards.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(true);

        //fill table:
        table.clearRows();
        // Rows are filled from index 0 in list order, one row per flow path.
        int row = 0;
        for (FlowPath fp : flowPaths) {
            String startZone = fp.getStartZone().getName();
            String endZone = fp.getEndZone().getName();
            table.getModel().setValueAt(fp, row, 0);
            table.getModel().setValueAt(startZone, row, 1);
            table.getModel().setValueAt(endZone, row, 2);
            row++;
        }
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        guiDialog dlg = new guiDialog(app.getActiveFrame(), "Validate Flow Path Connections", 9);

        // Main panel
        guiPanel mainPanel = dlg.getDialogPane();
        mainPanel.setLayout(new MigLayout("insets 0, gap 6"));

        // Icon
        JLabel iconComp = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));

        // The icon takes the first cell and the message panel sits beside it. The table spans the
        // next row, and the closing question is placed at cell 1 2 so it lines up under the
        // messages.
        mainPanel.add(iconComp);// row 0 col 0

        guiPanel msgPanel = new guiPanel(new MigLayout("insets 0, gap 6"));

        final JLabel upperLbl = new JLabel(Intl.intl("This will mark the connections for the following Flow Paths as valid."));
        msgPanel.add(upperLbl);

        final JLabel lowerLbl = new JLabel(Intl.intl("The connection warnings for these Flow Paths will be removed."));
        msgPanel.add(lowerLbl, "newline");

        mainPanel.add(msgPanel, "gapleft 18");// row 0 col 1

        // line 2:
        mainPanel.add(editor, "span, growx, newline, gaptop 12");

        // last line:
        mainPanel.add(new JLabel(Intl.intl("Would you like to continue?")), "span, cell 1 2, gap 18 0 0 0, newline");

        dlg.setResizable(true);
        dlg.setMinimumSizeEnabled(true);
        dlg.setPreferredSize(new Dimension(500, 300));

        // Nothing is written unless doModal returns 1.
        if (dlg.doModal() == 1) {
            // Resources close in reverse order, so the undo session ends while the write lock is
            // still held.
            try (EvdatorData.WriteLock lock = vd.lockWrite(); UndoFramework.UndoSession session = Undo.begin(vd, Intl.intl("Validate Flow Path Connections"))) {
                for (FlowPath fp : flowPaths) {
                    // The undo entry is recorded before the mutation so that undo restores the
                    // previous INIT_CXN_TYPE value.
                    Undo.insertUndoEntry_propRestore(vd, fp, FlowPath.INIT_CXN_TYPE);
                    fp.updateInitialConnectionType(true);
                }
            }
        }
    }
}
