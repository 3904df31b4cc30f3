package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.Delete;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamedMerlinObj;

/**
 * Base of the dialogs that manage the objects of one kind (flow elements, species, ...): the list
 * of the objects (from a manager), buttons for actions on the chosen one, and an editor of it.
 * Edits are committed to the object when another one is chosen, before an action runs and when the
 * dialog closes. The list follows changes to the model.
 *
 * @param <T> the kind of objects managed
 * @param <M> the manager giving them
 */
public class ManagerDlg<T extends IMerlinObj, M extends ManagerDlg.IManager<T>> extends guiDialog implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** The managed objects. */
	public interface IManager<T> {
		String describe(T obj);

		/** The objects in the order they are listed. */
		Collection<T> getSorted();

		int size();
	}

	/** Where the objects of a library live in a model. */
	@FunctionalInterface
	public interface IRootSource {
		Composite<?> get(EvdatorData vd);
	}

	private record ActionEntry<T>(Action action, Predicate<? super T> enabled) {}

	private final EvdatorApp d_app;
	private final Class<T> d_type;
	private final ObjList d_list = new ObjList();
	private final JPanel d_buttons = new JPanel(new GridLayout(0, 1, 0, 4));
	private final JPanel d_editorPane = new JPanel(new BorderLayout());
	private final List<ActionEntry<T>> d_actions = new ArrayList<>();
	private EvdatorData d_data;
	private M d_manager;
	private IEditor<T> d_editor;
	private Icon d_icon;
	private T d_current;
	private boolean d_loading;

	protected ManagerDlg(JFrame owner, EvdatorApp app, String title, Class<T> type) {
		super(owner, title, CLOSE);
		d_app = app;
		d_type = type;
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !d_loading)
				selectionChanged();
		});
		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(220, 360));
		JPanel left = new JPanel(new BorderLayout(0, 6));
		left.add(sp, BorderLayout.CENTER);
		JPanel btnHolder = new JPanel(new BorderLayout());
		btnHolder.add(d_buttons, BorderLayout.NORTH);
		left.add(btnHolder, BorderLayout.EAST);
		d_editorPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		pane.add(left, BorderLayout.WEST);
		pane.add(d_editorPane, BorderLayout.CENTER);
		setResizable(true);
		addDlgListener(new AbstractDlgListener() {
			@Override
			public void closePressed() {
				preSave();
				if (d_data != null)
					d_data.getEvents().removeObserver(ManagerDlg.this);
			}
		});
	}

	/** Shows the manager's objects and the editor (the icon marks the objects in the list). */
	public void init(EvdatorData data, M manager, IEditor<T> editor, Icon icon) {
		if (d_data != null)
			d_data.getEvents().removeObserver(this);
		d_data = data;
		d_manager = manager;
		d_editor = editor;
		d_icon = icon;
		if (icon instanceof ImageIcon img)
			setIconImage(img.getImage());
		d_editorPane.removeAll();
		d_editorPane.add(editor.getEditorPanel(), BorderLayout.CENTER);
		reload();
		data.getEvents().addObserver(this);
	}

	public EvdatorData getEvdatorData() {
		return d_data;
	}

	public ObjList getList() {
		return d_list;
	}

	protected void addAction(Action action) {
		addAction(action, null);
	}

	/** Adds a button for action, enabled while enabled accepts the chosen object (null: always). */
	protected void addAction(Action action, Predicate<? super T> enabled) {
		d_actions.add(new ActionEntry<>(action, enabled));
		d_buttons.add(new JButton(action));
	}

	/** Enables the actions for the chosen object. */
	protected void updateActions() {
		T sel = d_list.getSelectedItem();
		for (ActionEntry<T> e : d_actions)
			if (e.enabled() != null)
				e.action().setEnabled(e.enabled().test(sel));
	}

	protected boolean canRename(T obj) {
		return obj != null && d_data != null && EntryPointFactory.get(obj).tvEntryPoint.canRename(d_data, obj);
	}

	protected boolean canDelete(T obj) {
		return obj != null && d_data != null && EntryPointFactory.get(obj).canDelete(d_data, obj);
	}

	/** Commits pending edits to the object being edited; false if they are not valid. */
	protected boolean preSave() {
		if (d_editor == null || d_current == null || !d_editor.isModified())
			return true;
		if (!d_editor.getEditorPanel().validateData(true, true))
			return false;
		d_editor.commit(d_current);
		return true;
	}

	/**
	 * Test of a name for obj (null: a new object): not empty and not used by another object of the
	 * manager (case ignored). With showWarn the user is told why a name is refused.
	 */
	protected BiPredicate<T, String> validateName(boolean showWarn, boolean allowModify) {
		return (obj, name) -> {
			String msg = null;
			String n = name == null ? "" : name.trim();
			if (n.isEmpty())
				msg = Intl.intl("Please enter a name.");
			else if (d_manager != null && d_manager.getSorted().stream().anyMatch(o -> o != obj && n.equalsIgnoreCase(d_manager.describe(o))))
				msg = String.format(Intl.intl("The name \"%s\" is already in use."), n);
			if (msg != null && showWarn)
				JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
			return msg == null;
		};
	}

	private void selectionChanged() {
		T sel = d_list.getSelectedItem();
		if (sel != d_current) {
			if (!preSave()) {
				d_loading = true;
				try {
					d_list.select(d_current);
				} finally {
					d_loading = false;
				}
				return;
			}
			d_current = sel;
			if (d_editor != null)
				d_editor.init(sel);
		}
		updateActions();
	}

	/** Fills the list from the manager, keeping the chosen object if it is still there. */
	private void reload() {
		T sel = d_list.getSelectedItem();
		d_loading = true;
		try {
			d_list.setListData(new Vector<>(d_manager.getSorted()));
			if (sel != null)
				d_list.setSelectedValue(sel, true);
		} finally {
			d_loading = false;
		}
		T now = d_list.getSelectedItem();
		if (now != d_current) {
			d_current = now;
			if (d_editor != null)
				d_editor.init(now);
		}
		updateActions();
	}

	@Override
	public void update(Events events) {
		if (d_manager == null || !events.isAffected(d_type))
			return;
		Runnable r = () -> {
			reload();
			// an object changed outside the editor (e.g. by undo) is shown anew
			if (d_current != null && d_editor != null && !d_editor.isModified() && events.getEvents(d_type).getChangedObjs().contains(d_current))
				d_editor.init(d_current);
		};
		if (EventQueue.isDispatchThread())
			r.run();
		else
			EventQueue.invokeLater(r);
	}

	/** Loads obj into editor with load, leaving the editor unmodified; without an object the editor is disabled. */
	public static <T> void defaultInit(IEditor<T> editor, T obj, Consumer<T> load) {
		guiPanel pnl = editor.getEditorPanel();
		pnl.setEnabled(obj != null);
		if (obj != null)
			load.accept(obj);
		pnl.setModified(false);
	}

	/**
	 * Writes the editor's pending edits to obj with store, as one undo step named undoName (opName
	 * names the run). Nothing happens when obj is null, nothing was edited or the edits are not
	 * valid.
	 *
	 * @return obj
	 */
	public static <T> T defaultCommit(IEditor<T> editor, T obj, String undoName, String opName, Consumer<T> store) {
		if (obj == null || !editor.isModified() || !editor.getEditorPanel().validateData(true, true))
			return obj;
		MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				if (obj instanceof IMerlinObj mobj)
					Undo.insertUndoEntry_restore(md, mobj);
				store.accept(obj);
				Undo.end(md);
			}
		});
		UIHook.run(editor.getEditorPanel(), opName, op, 0);
		editor.getEditorPanel().setModified(false);
		return obj;
	}

	/** The list of the managed objects. */
	public class ObjList extends JList<T> {
		private static final long serialVersionUID = 1L;

		ObjList() {
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				@SuppressWarnings("unchecked")
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value != null && d_manager != null)
						setText(d_manager.describe((T) value));
					setIcon(d_icon);
					return this;
				}
			});
		}

		public void select(T obj) {
			if (obj == null)
				clearSelection();
			else
				setSelectedValue(obj, true);
		}

		public void select(int index) {
			if (index >= 0 && index < getModel().getSize()) {
				setSelectedIndex(index);
				ensureIndexIsVisible(index);
			} else
				clearSelection();
		}

		public T getSelectedItem() {
			return getSelectedValue();
		}
	}

	/** Renames the chosen object (one undo step). */
	public class RenameAction<X> extends guiAction {
		private static final long serialVersionUID = 1L;
		private final TypedProp<String> d_nameProp;

		public RenameAction(TypedProp<String> nameProp) {
			super(Intl.intl("Rename..."));
			d_nameProp = nameProp;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			T obj = d_list.getSelectedItem();
			if (obj == null || !preSave())
				return;
			Object name = JOptionPane.showInputDialog(ManagerDlg.this, Intl.intl("New name:"), Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE,
				null, null, obj.getWithDetails(d_nameProp).orElse(""));
			if (name == null || Objects.equals(name.toString().trim(), obj.getWithDetails(d_nameProp).orElse(null)) || !validateName(true, true).test(obj, name.toString()))
				return;
			String newName = name.toString().trim();
			MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Rename"));
					Undo.insertUndoEntry_propRestore(md, obj, d_nameProp);
					obj.set(d_nameProp, newName);
					Undo.end(md);
				}
			});
			UIHook.run(ManagerDlg.this, "ManagerDlg.RenameAction", op, 0);
		}
	}

	/** Deletes the chosen object (after confirmation). */
	public class DeleteAction<X> extends guiAction {
		private static final long serialVersionUID = 1L;

		public DeleteAction() {
			super(Intl.intl("Delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			T obj = d_list.getSelectedItem();
			if (obj == null || !preSave())
				return;
			MerlinOpImpl op = new MerlinOpImpl((app, md) -> Delete.uiDelete(app, md, List.of(obj), true));
			UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction", op, 0);
		}
	}

	/**
	 * Opens the library dialog for the managed objects: they are copied between the model (the
	 * members of the root the source gives) and library files.
	 */
	public class LibraryAction<X> extends guiAction {
		private static final long serialVersionUID = 1L;
		private final String d_typeName;
		private final IRootSource d_root;
		private final String d_installDir;
		private final String d_libDir;

		/**
		 * @param typeName name of one object, e.g. "Flow Element"
		 * @param root the root of the objects in a model
		 * @param installDir folder of the libraries installed with the program (below the install folder)
		 * @param libDir folder of the user's libraries (below the application data folder)
		 */
		public LibraryAction(String typeName, IRootSource root, String installDir, String libDir) {
			super(Intl.intl("Library..."));
			d_typeName = typeName;
			d_root = root;
			d_installDir = installDir;
			d_libDir = libDir;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void actionPerformed(ActionEvent e) {
			if (!preSave() || !INamedMerlinObj.class.isAssignableFrom(d_type))
				return;
			LibraryDlg.LibraryInfo info = new LibraryDlg.LibraryInfo(d_typeName, d_type, d_app, d_installDir, d_libDir);
			LibraryDlg dlg = new LibraryDlg(d_app.getMainFrame(), d_app, () -> reload(),
				vd -> d_root.get((EvdatorData) vd),
				root -> ((Composite<?>) root).flatten(d_type), info);
			dlg.doModal();
			reload();
		}
	}
}
