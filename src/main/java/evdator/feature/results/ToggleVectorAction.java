/*
 * Shows or hides the result arrows of the current selection. getLeaves collects the selected
 * ObjectLeaf results and the ObjectLeaf results that the results root holds for each other
 * selected object. If any of them is hidden, all are shown; otherwise all are hidden, as one
 * undoable step under the write lock. The action is enabled whenever that collection is non-empty,
 * and this is rechecked on selection events and on data-node changes.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Shows or hides the result arrows of the selection: of the selected result leaves and of the
 * leaves of the selected model objects. When any of them is hidden all are shown, else all are
 * hidden.
 */
public class ToggleVectorAction extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook>, IEventObserver {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Show/Hide Result &Vectors,-,Show or hide the result arrows of the selected objects"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("toggleResultVectors", ShortcutInfo.Category.RESULTS), d_uiHook);

	public ToggleVectorAction() {
		setEnabled(false);
	}

	/** The result leaves of the selection. */
	static Collection<DataNode.ObjectLeaf> getLeaves(EvdatorData md) {
		DataNode.ResultsRoot root = md.getComponentData(ResultsDataComp.GUID);
		// A LinkedHashSet drops a leaf that is reached both directly and through its object, and
		// keeps the order of the selection.
		Set<DataNode.ObjectLeaf> leaves = new LinkedHashSet<>();
		for (IMerlinObj obj : md.selection.getSelected(IMerlinObj.class)) {
			if (obj instanceof DataNode.ObjectLeaf leaf)
				leaves.add(leaf);
			else
				root.getLeavesForObject(obj).forEach(l -> {
					if (l instanceof DataNode.ObjectLeaf leaf)
						leaves.add(leaf);
				});
		}
		return leaves;
	}

	@Override
	public void update(Events events) {
		// Data-node events are watched too, because the leaves found for an object that is still
		// selected depend on the results data.
		if (SelectionObserver.isSelectionEvent(events) || events.isAffected(DataNode.class)) {
			EvdatorData md = EvdatorApp.getAppData();
			setEnabled(md != null && !getLeaves(md).isEmpty());
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		List<DataNode.ObjectLeaf> leaves = new ArrayList<>(getLeaves(md));
		// Guards against a selection that no longer yields leaves since the action was enabled.
		if (leaves.isEmpty())
			return;
		// For example, three leaves with one hidden give show true, and all three become visible;
		// with all three visible, show is false and all are hidden.
		boolean show = leaves.stream().anyMatch(leaf -> !leaf.isVisible());
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(show ? Intl.intl("Show Result Vectors") : Intl.intl("Hide Result Vectors"));
			// Recorded before the loop changes anything, so the undo entry holds the visibility
			// the leaves had before this step.
			Undo.insertUndoEntry_propRestore(md, leaves, EvdatorData.VISIBILITY);
			for (DataNode.ObjectLeaf leaf : leaves)
				leaf.set(EvdatorData.VISIBILITY, show);
			Undo.end(md);
		}
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.RESULTS.id).add(10, d_uiHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		// Returns true: run only edits model data and builds no window.
		return true;
	}
}
