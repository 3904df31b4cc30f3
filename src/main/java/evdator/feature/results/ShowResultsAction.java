/*
 * Opens a non-modal window on the single selected results node. A text node is shown in a
 * read-only monospaced text area, and a merged-data node in a read-only table that can be sorted.
 * The action is rechecked on selection events and stays disabled unless exactly one such node is
 * selected and nothing else. run looks the node up again the same way and does nothing if none is
 * found. One UI hook serves the context menu, the double-click list and the keyboard shortcut.
 */
package evdator.feature.results;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Shows the selected results node in a window: the text of an output file, or the table of merged
 * data. From the context menu, a double click or a shortcut.
 */
public class ShowResultsAction extends AMerlinOp implements IContextMenuItem, IDefaultAction, IHotkey<UIHook>, IEventObserver {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("&Show Results Data,-,Show the contents of the selected results node"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("showResultsData", ShortcutInfo.Category.RESULTS), d_uiHook);

	public ShowResultsAction() {
		setEnabled(false);
	}

	/** The one selected text or merged-data node, or null. */
	private static DataNode getNode(EvdatorData md) {
		Set<DataNode> nodes = md.selection.getSelected(DataNode.TextData.class, DataNode.MergedData.class);
		// Both counts must be 1. For example, one merged-data node plus one zone gives
		// nodes.size() of 1 but a selection count of 2, so the result is null.
		return nodes.size() == 1 && md.selection.getSelectionCount() == 1 ? nodes.iterator().next() : null;
	}

	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			// md is null when no model data is available, and then the action stays disabled.
			setEnabled(md != null && getNode(md) != null);
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		DataNode node = getNode(md);
		JComponent view;
		String title;
		if (node instanceof DataNode.TextData text) {
			JTextArea area = new JTextArea(text.get(DataNode.TextData.STR_CONTENT));
			area.setEditable(false);
			area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
			// Moves the caret to the start so the window opens on the first line of the text.
			area.setCaretPosition(0);
			view = area;
			title = text.getName() + " - " + text.get(DataNode.TextData.STR_PATH);
		} else if (node instanceof DataNode.MergedData merged) {
			DataTable table = merged.getData();
			JTable jtable = new JTable(table.data, table.headers);
			jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// With a null default editor for Object, no cell can be edited; the row sorter lets
			// the user sort by clicking a column header.
			jtable.setDefaultEditor(Object.class, null);
			jtable.setAutoCreateRowSorter(true);
			view = jtable;
			title = merged.getName();
		} else {
			// Neither node type is singly selected, so no window opens.
			return;
		}
		JScrollPane scroll = new JScrollPane(view);
		scroll.setPreferredSize(new Dimension(800, 500));
		guiDialog dlg = new guiDialog(app.getMainFrame(), title, guiDialog.CLOSE);
		// Non-modal, so the results window can stay open while the user keeps working in the main
		// frame.
		dlg.setModal(false);
		dlg.setDialogComponent(scroll);
		dlg.pack();
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.doModeless();
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Index 0 puts this hook ahead of the vector toggle, which is added to the same results
		// node at 10.
		root.getNode(ContextMenuUtils.ContextMenuNode.RESULTS.id).add(0, d_uiHook);
	}

	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Collections.singleton(d_uiHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		return false;
	}
}
