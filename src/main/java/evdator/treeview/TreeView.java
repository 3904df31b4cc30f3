/*
 * Shows the model as a Swing tree whose nodes are the model itself and the children each object's
 * entry point gives, cached per node until the structure changes. Model events drive it:
 * structural changes rebuild the cache and reopen the nodes that were open, and selection changes
 * are copied into the tree with d_syncing set, so the selection listener does not send them back.
 * A selection the user makes goes to the model as one undoable "Select" step, skipped when it
 * already matches.
 */
package evdator.treeview;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.guiUtil;

/**
 * The model tree beside the 3D view. Its nodes and their looks come from the entry points of the
 * objects; its selection follows the model's selection and the other way round. Right click opens
 * the application's context menu, a double click runs the default action of the selection.
 */
public class TreeView extends JTree implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_data;
	private final Model d_model = new Model();
	private final JToggleButton d_autoExpandBtn = new JToggleButton(Intl.intl("Auto Expand"), true);
	private final JButton d_collapseAllBtn = new JButton(Intl.intl("Collapse All"));
	private final JButton d_expandAllBtn = new JButton(Intl.intl("Expand All"));
	/** true while the tree selection is set from the model's */
	private boolean d_syncing;

	public TreeView(EvdatorData data) {
		d_data = data;
		setModel(d_model);
		setRootVisible(false);
		setShowsRootHandles(true);
		// Discontiguous selection lets the tree hold any set of objects, as the model's selection
		// can.
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new Renderer());
		// A JTree shows per-cell tooltips only once it is registered with the shared tooltip
		// manager.
		ToolTipManager.sharedInstance().registerComponent(this);

		d_autoExpandBtn.setToolTipText(Intl.intl("Expand the tree to show the selected objects"));
		d_autoExpandBtn.addActionListener(e -> {
			// With expandsSelectedPaths on, setSelectionPaths opens collapsed ancestors, so
			// turning it on and syncing again reveals the current selection.
			setExpandsSelectedPaths(d_autoExpandBtn.isSelected());
			if(d_autoExpandBtn.isSelected())
				syncFromModel();
		});
		d_collapseAllBtn.setToolTipText(Intl.intl("Collapse all nodes of the tree"));
		d_collapseAllBtn.addActionListener(e -> {
			// Goes from the last row up: collapsing a row removes the rows below it, which would
			// shift the indices still to be visited if counting upward.
			for(int row = getRowCount() - 1; row >= 0; row--)
				collapseRow(row);
		});
		d_expandAllBtn.setToolTipText(Intl.intl("Expand all nodes of the tree"));
		d_expandAllBtn.addActionListener(e -> {
			// getRowCount is read again on each pass, so child rows that appear as a row expands
			// are reached and expanded too, opening the whole tree.
			for(int row = 0; row < getRowCount(); row++)
				expandRow(row);
		});

		addTreeSelectionListener(e -> {
			// Changes made by syncFromModel or reload are not written back to the model.
			if(!d_syncing)
				syncToModel();
		});
		addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				// Expanding a forced child fires this listener again for that child, so forced
				// nodes open down any depth.
				for(Object child : d_model.children(node))
					if(Util.getEP(child).isForcedAutoexpand(d_data, child))
						expandPath(e.getPath().pathByAddingChild(child));
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent e) {}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
				// A double click runs the action only on a node; popup is tried on both press and
				// release because platforms raise the popup trigger on either.
				if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && getPathForLocation(e.getX(), e.getY()) != null) {
					UIHook action = getCurrentDoubleClickAction();
					if(action != null)
						action.actionPerformed(new ActionEvent(TreeView.this, ActionEvent.ACTION_PERFORMED, "doubleClick"));
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});

		data.getEvents().addObserver(this);
		// The root is hidden, so it must be expanded for the top-level objects to show at all.
		expandPath(new TreePath(d_data));
		expandAutoRoots();
	}

	public AbstractButton getAutoExpandButton() {
		return d_autoExpandBtn;
	}

	public AbstractButton getCollapseAllButton() {
		return d_collapseAllBtn;
	}

	public AbstractButton getExpandAllButton() {
		return d_expandAllBtn;
	}

	/** The first enabled default action the features offer for the current selection, or null. */
	public UIHook getCurrentDoubleClickAction() {
		EvdatorApp app = EvdatorApp.getApp();
		if(app == null)
			return null;
		// The first enabled hook in component order wins; null and disabled hooks are passed over.
		for(IDefaultAction da : app.getComponents(IDefaultAction.class))
			for(UIHook hook : da.getDoubleClickActions())
				if(hook != null && hook.isEnabled())
					return hook;
		return null;
	}

	private void popup(MouseEvent e) {
		if(!e.isPopupTrigger() || EvdatorApp.getApp() == null)
			return;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		// Right clicking an unselected node selects only it, so the menu acts on that node;
		// clicking inside the selection keeps a multiple selection.
		if(path != null && !isPathSelected(path))
			setSelectionPath(path);
		EvdatorApp.getApp().getContextMenu().show(this, e.getX(), e.getY());
	}

	@Override
	public void update(Events events) {
		IEventRecord<Object> rec = events.getEvents(Object.class);
		// The structure is reloaded before the selection is synced, as pathOf reads the fresh
		// child cache; repaint runs on every event so renamed or re-iconed nodes redraw.
		if(rec.hasAddedObjs() || rec.hasRemovedObjs() || rec.hasChangedObjs(EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED,
				EvdatorData.CHILDREN_CHANGED, EvdatorData.PARENT_CHANGED, EvdatorData.MODEL_RESET, EvdatorData.MODEL_LOADED))
			reload();
		if(rec.containsChange(EvdatorData.SELECTION_CHANGED))
			syncFromModel();
		repaint();
	}

	/** Rebuilds the nodes, keeping the expanded ones expanded. */
	private void reload() {
		List<Object> expanded = new ArrayList<>();
		// Returns null when the root is not expanded; objects are kept rather than paths because
		// paths are rebuilt after the reload.
		java.util.Enumeration<TreePath> open = getExpandedDescendants(new TreePath(d_data));
		if(open != null)
			Collections.list(open).forEach(p -> expanded.add(p.getLastPathComponent()));
		// Reloading clears the tree selection; d_syncing keeps that empty selection from reaching
		// the model, and syncFromModel restores it once the flag is off.
		d_syncing = true;
		try {
			d_model.reload();
			expandPath(new TreePath(d_data));
			for(Object obj : expanded) {
				TreePath path = pathOf(obj);
				if(path != null)
					expandPath(path);
			}
			expandAutoRoots();
		} finally {
			d_syncing = false;
		}
		syncFromModel();
	}

	private void expandAutoRoots() {
		for(IMerlinObj root : d_data.getAutoExpandFeatureRoots()) {
			TreePath path = pathOf(root);
			if(path != null)
				expandPath(path);
		}
	}

	/** The tree path of obj, or null when it is not in the tree. */
	private TreePath pathOf(Object obj) {
		// Each step must be a cached child of the one before, so an object the entry points do not
		// list under its parent gives null instead of a path the tree cannot show.
		Object[] path = d_data.hierarchy.getPath(obj, d_data, true);
		if(path.length == 0 || path[0] != d_data)
			return null;
		for(int i = 1; i < path.length; i++)
			if(!d_model.children(path[i - 1]).contains(path[i]))
				return null;
		return new TreePath(path);
	}

	private void syncFromModel() {
		Set<IMerlinObj> selected = d_data.selection.getSelected(IMerlinObj.class);
		List<TreePath> paths = new ArrayList<>();
		for(IMerlinObj obj : selected) {
			TreePath path = pathOf(obj);
			// Without auto expand, objects under collapsed nodes are left out of the tree
			// selection rather than opening their parents.
			if(path != null && (getExpandsSelectedPaths() || isVisible(path)))
				paths.add(path);
		}
		d_syncing = true;
		try {
			setSelectionPaths(paths.toArray(new TreePath[0]));
			if(!paths.isEmpty() && d_autoExpandBtn.isSelected())
				scrollPathToVisible(paths.get(0));
		} finally {
			d_syncing = false;
		}
	}

	private void syncToModel() {
		List<IMerlinObj> objs = new ArrayList<>();
		TreePath[] paths = getSelectionPaths();
		if(paths != null)
			for(TreePath p : paths)
				if(p.getLastPathComponent() instanceof IMerlinObj obj)
					objs.add(obj);
		Set<IMerlinObj> current = d_data.selection.getSelected(IMerlinObj.class);
		// Equal sizes plus containment mean the same set, so no undo step or selection event is
		// made and the tree and model do not keep triggering each other.
		if(current.size() == objs.size() && current.containsAll(objs))
			return;
		UIHook.run(this, "TreeView.select", new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// Under the write lock, the undo entry saves the old selection before it is
				// replaced, so undo restores it.
				try(EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Select"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(objs);
					Undo.end(md);
				}
			}
		}, 0);
	}

	/** Nodes: the model, then what the entry points give as children; cached until reload. */
	private class Model implements TreeModel {
		/**
		 * Keys compare by identity, so distinct objects that are equal() still get their own child
		 * lists.
		 */
		private final Map<Object, List<Object>> d_children = new IdentityHashMap<>();
		private final List<TreeModelListener> d_listeners = new ArrayList<>();

		List<Object> children(Object node) {
			return d_children.computeIfAbsent(node, n -> {
				Collection<?> children = Util.getEP(n).getChildren(d_data, n);
				// Repeated instances are dropped, first order kept, so each child has one index
				// for getIndexOfChild.
				return new ArrayList<>(new LinkedIdentityHashSet<>(children));
			});
		}

		void reload() {
			d_children.clear();
			// One structure change at the root makes the JTree drop its layout and expansion,
			// which is why TreeView.reload reopens nodes afterwards.
			TreeModelEvent e = new TreeModelEvent(this, new Object[] {d_data});
			for(TreeModelListener l : new ArrayList<>(d_listeners))
				l.treeStructureChanged(e);
		}

		@Override
		public Object getRoot() {
			return d_data;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return children(parent).get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return children(parent).size();
		}

		@Override
		public boolean isLeaf(Object node) {
			// The root is never a leaf, whatever its entry point says.
			return node != d_data && Util.getEP(node).isLeaf(d_data, node);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// An edited name goes to the entry point's setter as a string.
			Util.getEP(path.getLastPathComponent()).setName(d_data, path.getLastPathComponent(), String.valueOf(newValue));
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return children(parent).indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			d_listeners.remove(l);
		}
	}

	/** Name, icon, font and error decoration from the entry points. */
	private class Renderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			JLabel c = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// The repaint callback lets the name, icon and decorations be redrawn once something
			// not yet ready is ready.
			guiUtil.decorateCellRenderer(d_data, TreeView.this::repaint, (Object v) -> Util.getEP(v).getName(d_data, v), value, c, sel, hasFocus);
			return c;
		}
	}
}
