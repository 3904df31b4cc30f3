/*
 * Context menu action on results that opens a selected output file, or the folder holding a
 * selected run's project file, with the system's default program. The same getFile lookup decides
 * both whether the item is enabled, which is worked out again on each selection event, and what
 * run opens. run then checks that the file exists and that the desktop can open files, in that
 * order, and reports each failure in a dialog instead of opening.
 */
package evdator.feature.results;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.JOptionPane;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * Opens the file of the selected output file node, or the folder of the selected run, in the
 * program the system has for it.
 */
public class OpenFileAction extends AMerlinOp implements IContextMenuItem, IEventObserver {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("&Open File,-,Open the selected output file or run folder"));

	public OpenFileAction() {
		// Stays disabled until a selection event finds a single file.
		setEnabled(false);
	}

	/** The file of the one selected node, or null. */
	private static File getFile(EvdatorData md) {
		Set<DataNode> nodes = md.selection.getSelected(DataNode.TextData.class, DataNode.SimulationRoot.class);
		// Both checks are needed: nodes counts only the two node types, so one text node selected
		// together with any other object still gives null.
		if (nodes.size() != 1 || md.selection.getSelectionCount() != 1)
			return null;
		DataNode node = nodes.iterator().next();
		if (node instanceof DataNode.TextData text)
			return new File(text.get(DataNode.TextData.STR_PATH));
		String prj = ((DataNode.SimulationRoot) node).get(DataNode.SimulationRoot.STR_PATH);
		// A run node gives the folder of its project file; a missing path gives null, which
		// disables the item.
		return prj != null ? new File(prj).getParentFile() : null;
	}

	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			setEnabled(md != null && getFile(md) != null);
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		File file = getFile(md);
		if (file == null)
			return;
		if (!file.exists()) {
			JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("%s does not exist."), file.getPath()));
			return;
		}
		// isDesktopSupported is checked first because Desktop.getDesktop throws when the desktop
		// is not supported.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("This system cannot open files. The file is %s"), file.getPath()));
			return;
		}
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			// The reason from the exception is shown after the path in the dialog.
			JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("Unable to open %s: %s"), file.getPath(), e.getMessage()));
		}
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Position 5 within the results group of the context menu.
		root.getNode(ContextMenuUtils.ContextMenuNode.RESULTS.id).add(5, d_uiHook);
	}
}
