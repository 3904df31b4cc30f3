/*
 * Provides undo and redo for the application's data through one shared framework instance: the
 * static helpers forward recording calls (entries, sessions, deletes, adds, restores, property
 * restores) to it, and UI classes turn its stacks into actions, dropdown buttons and menus. Every
 * UI observer waits for events affecting UndoStatus, then rereads the undo or redo stack and
 * rebuilds its labels, enabled state or entries. EvdatorCallback adapts the framework to the app's
 * data: events, write locking, parent lookup, child add/remove through EntryPointFactory, and
 * property and memento access on each object. StackSizePrefObserver sizes both stacks from
 * preferences when built and again on each PREFS_CHANGED.
 */
package evdator.actions;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import javafx.scene.input.KeyCode;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.framework.CompositeUndo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
 * Undo/redo for EvdatorData. The framework is bound to IMerlinObj objects and groups through
 * EvdatorCallback, together with the menu, button and shortcut hooks that reflect the stacks.
 */
public class Undo extends UndoFramework<EvdatorData, IMerlinObj, IMerlinObj, Undo> {
	/**
	 * Lazily built single shared instance. Every static helper below acts on it, whatever
	 * EvdatorData argument is passed.
	 */
	static private final CachedValue<Undo> s_global = new CachedValue<>();
	static public Undo global() { return s_global.get(() -> new Undo()); }

	/**
	 * The callback holds no data of its own; each of its methods fetches the current app data from
	 * EvdatorApp when called.
	 */
	public Undo() {
		super(new EvdatorCallback());
	}
	
    /**
     * Keeps the undo and redo stack limits in step with the UNDO_STACK_SIZE preference; the limits
     * live on the shared instance, not on the app passed in.
     */
    public static class StackSizePrefObserver implements IEventObserver {
    	private final EvdatorApp d_app;
    	
    	public StackSizePrefObserver(EvdatorApp app) {
    		d_app = app;
    		// The first application passes false, so building the observer sets the limits without
    		// firing a change event.
    		applyStackSize(false);
    		// Listens only for PREFS_CHANGED on EvdatorData. Any preference change reapplies the
    		// limits, even if the undo size itself did not change.
    		d_app.getData().getEvents().addObserverInDomain(this, EvdatorData.class, false, false, EvdatorData.PREFS_CHANGED);
    	}

		@Override
		public void update(Events events) {
			// Filters out event batches that did not change preferences on the current data, so
			// other changes leave the limits alone.
			if(events.isChanged(d_app.getData(), EvdatorData.PREFS_CHANGED)) {
	    		applyStackSize(true);
			}
		}
    	
		/**
		 * Both stacks get the same pair: the preference value and twice that value, e.g. 50 gives
		 * setLimit(50, 100); with fireEvents true the framework's change event is then fired.
		 */
		private void applyStackSize(boolean fireEvents) {
			int stackSize = d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE);
			Undo undo = Undo.global();
			undo.getUndoStack()	.setLimit(stackSize, stackSize * 2);
			undo.getRedoStack().setLimit(stackSize, stackSize * 2);
			if(fireEvents)
				undo.fireChangeEvt();
		}
    }

	
	/***** INSERTING INTO THE UNDO STACK *****/
	public static void insertEntry_breakChain(EvdatorData md) { global().breakChain(); }
	/**
	 * Each insertion helper only forwards to the matching push, session or restore method of the
	 * shared instance.
	 */
	public static void insertEntry(EvdatorData md, UndoOp op) { global().pushEntry(op); }
	
	public static UndoSession begin(EvdatorData md, String actionName) { return global().beginSession(actionName); }
	/**
	 * One flag selects the mode: true opens a named recording session, false opens a session that
	 * ignores the undo ops that follow. Both return an UndoSession.
	 */
	public static UndoSession begin(EvdatorData md, String actionName, boolean record) { return record ? global().beginSession(actionName) : global().beginIgnoreNextUndoOps(); }
	public static UndoSession ignoreNextUndoOps(EvdatorData md) { return global().beginIgnoreNextUndoOps(); }

	/**
	 * These begin/end overloads use beginUndo and endUndo on the shared instance rather than
	 * UndoSession objects; end(md, keepLast) passes keepLast through unchanged.
	 */
	public static void begin(String actionName) { global().beginUndo(actionName); }
	public static void begin(String actionName, boolean record) { global().beginUndo(actionName, record); }
	public static void end(EvdatorData md) { global().endUndo(); }
	public static void end(EvdatorData md, boolean keepLast) { global().endUndo(keepLast); }
	
	public static void insertUndoEntry_delete(Composite<?> parent, Collection<? extends IMerlinObj> objs) { global().pushEntry_delete(parent, objs); }
	public static void insertUndoEntry_delete(Composite<?> parent, IMerlinObj... objs) { global().pushEntry_delete(parent, objs); }
	
	public static void insertUndoEntry_add(EvdatorData md, IMerlinObj... objs) { global().pushEntry_add(md, objs); }
	public static void insertUndoEntry_add(EvdatorData md, Collection<? extends IMerlinObj> objs) { global().pushEntry_add(md, objs); }
		
	public static void insertUndoEntry_insert(EvdatorData md, IMerlinObj obj) { global().pushEntry_insert(md, obj); }
		
	public static void insertUndoEntry_deletePreserveIx(Composite<IMerlinObj> parent, IMerlinObj obj, int ix) { global().pushEntry_deletePreserveIx(parent, obj, ix); }
		
	public static void insertUndoEntry_restore(EvdatorData md, Collection<? extends IMerlinObj> objs) { global().pushEntry_restore(objs); }
	public static void insertUndoEntry_restore(EvdatorData md, IMerlinObj obj) { global().pushEntry_restore(obj); }
	public static void insertUndoEntry_restore(EvdatorData md, IMerlinObj obj, Object memento) { global().pushEntry_restore(obj, memento); }
	
	public static UndoOp getRestoreAllOp(EvdatorData md, IMerlinObj obj) { return global().getRestoreAll(obj); }
	public static UndoOp getRestoreAllOp(EvdatorData md, IMerlinObj obj, Object memento) { return global().getRestoreAll(obj, memento); }
	
	/**
	 * The single property is wrapped with List.of, which throws NullPointerException for a null
	 * prop.
	 */
	public static UndoOp getRestorePropOp(IMerlinObj obj, TypedProp<?> prop) { return getRestorePropOp(obj, List.of(prop)); }
	public static UndoOp getRestorePropOp(IMerlinObj obj, Collection<? extends TypedProp<?>> props) {
		return global().getRestoreProp(obj, props);
	}

	public static void insertUndoEntry_propRestore(EvdatorData md, Collection<? extends IMerlinObj> objs, TypedProp<?> prop) {
		// Checking accepting() once up front means that when the framework is not taking entries,
		// no per-object push is attempted; an empty collection pushes nothing either way.
		if(!global().accepting()) return; // To make it more efficient to find the specific objects whose prop has changed, do it here.
		for(IMerlinObj obj: objs)
			global().pushEntry_propRestore(obj, prop);
	}

	public static void insertUndoEntry_propRestore(EvdatorData md, IMerlinObj obj, TypedProp<?> prop) { global().pushEntry_propRestore(obj, prop); }
	public static void insertUndoEntry_propRestore(EvdatorData md, IMerlinObj obj, Collection<? extends TypedProp<?>> props) { global().pushEntry_propRestore(obj, props); }
	
	
	public static void insertUndoEntry_restoreSelection(EvdatorData md) { global().pushEntry_restoreSelection(md); }
	
	
	/***** UI *****/
	public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	/**
	 * Static fields initialize in declaration order. Creating this hook constructs UndoAction,
	 * which calls global() and registers with the app data's events, so the app and its data must
	 * already exist when this class is first loaded.
	 */
	public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.intl("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO, 16);
	public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new UndoThroughMajorAction(), Intl.intl("&Undo Edit,-,Undo last edit,Undo last edit"), ICON_UNDO, 16);
	static {
		// Binds Ctrl+Shift+Z to the major-undo hook; the integer key code comes from the JavaFX
		// KeyCode and is handed to a Swing KeyStroke.
		UI_HOOK_UNDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Z.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}
	
	/**
	 * Enabled state comes from canUndo() at construction and again on each UndoStatus event, when
	 * the hook's name comes from getUndoName(false) and both descriptions from getUndoName(true).
	 */
	private static class UndoAction extends AMerlinOp implements IEventObserver {
		public UndoAction() {
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(global().canUndo());
		}
		
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			global().performUndo();
		}

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				setEnabled(global().canUndo());
				UI_HOOK_UNDO.setName(global().getUndoName(false));
				String desc = global().getUndoName(true);
				UI_HOOK_UNDO.setShortDesc(desc);
				UI_HOOK_UNDO.setLongDesc(desc);
			}
		}
	}

	/**
	 * Bound to one stack entry; running it undoes back through that entry via performUndoThrough.
	 */
	private static class UndoThroughOp extends AMerlinOp {
		private final UndoOp d_op;
		public UndoThroughOp(UndoOp op) { d_op = op; }
		@Override public void run(EvdatorApp app, EvdatorData md) { global().performUndoThrough(d_op); }
	}

	/**
	 * The constructor sets no enabled state, so this action's state and labels first change on an
	 * UndoStatus event.
	 */
	private static class UndoThroughMajorAction extends AMerlinOp implements IEventObserver {
		public UndoThroughMajorAction() {
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
		}
		@Override
		public void run(EvdatorApp app, EvdatorData md) { global().performUndoThrough(lastMajor()); }

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				// A null last-major entry disables the action and restores the generic labels;
				// otherwise all three labels read "Undo" plus the entry's name.
				CompositeUndo op = lastMajor();
				setEnabled(op != null);
				if(op != null) {
					String newName = String.format(Intl.intl("Undo %s"), op.getName());
					UI_HOOK_UNDO_MAJOR.setName(newName);
					UI_HOOK_UNDO_MAJOR.setShortDesc(newName);
					UI_HOOK_UNDO_MAJOR.setLongDesc(newName);
				}
				else {
					UI_HOOK_UNDO_MAJOR.setName(Intl.intl("Undo Edit"));
					UI_HOOK_UNDO_MAJOR.setShortDesc(Intl.intl("Undo last edit"));
					UI_HOOK_UNDO_MAJOR.setLongDesc(Intl.intl("Undo last edit"));
				}
			}
		}

		private static CompositeUndo lastMajor() { return global().lastMajorUndo(); }
	}
	
    /**
     * The button's first action is always UI_HOOK_UNDO; the rest are rebuilt from the undo stack
     * on every UndoStatus event.
     */
    public static class UndoDropdownButton extends DropDownButton implements IEventObserver {
    	private static final long serialVersionUID = 1L;
    	
    	public UndoDropdownButton(EvdatorData vd) {
    		super(Collections.singleton(UI_HOOK_UNDO), 3);
    		vd.getEvents().addObserver(this);
    	}

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				List<CompositeUndo> undoList = global().getUndoStack().toList();
				List<UIHook> hooks = new ArrayList<>(undoList.size());
				hooks.add(UI_HOOK_UNDO);

				// Starting at size-2 skips the last list element, which gets no hook of its own.
				// Example: stack list [a, b, c] yields UI_HOOK_UNDO, then b, then a. An empty list
				// starts at -1, so only UI_HOOK_UNDO remains.
				for(int i=undoList.size()-2; i>=0; i--) {
					CompositeUndo op = undoList.get(i);
					UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, 16);
					String desc = String.format(Intl.intl("Undo %s"), op.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					hooks.add(hook);
				}
				setAvailableActions(hooks);
			}
		}
    }
    
    /**
     * Supplies a menu of undo entries; it has no items until the first UndoStatus event triggers
     * updateMenu.
     */
    public static class RecentUndosAction implements IEventObserver {
    	private final JMenu d_topMenu = new JMenu(Intl.intl("Undo"));
    	
    	public RecentUndosAction(EvdatorData vd) {
    		vd.getEvents().addObserver(this);
    	}
    	
    	public JMenu getMenu() { return d_topMenu; }
    	
		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				updateMenu();
			}
		}

		/**
		 * Rebuilds from scratch: clears the menu, adds UI_HOOK_UNDO only when the stack has
		 * entries, then one item per entry except the last list element. An empty stack leaves the
		 * menu with no items and disabled.
		 */
		private void updateMenu() {
			d_topMenu.removeAll();
			List<CompositeUndo> undoList = global().getUndoStack().toList();
			if(!undoList.isEmpty())
				d_topMenu.add(UI_HOOK_UNDO);

			for(int i=undoList.size()-2; i>=0; i--) {
				CompositeUndo op = undoList.get(i);
				UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, 16);
				String desc = String.format(Intl.intl("Undo %s"), op.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);
				d_topMenu.add(hook);
			}
			d_topMenu.setEnabled(!undoList.isEmpty());
		}
    }
	
	
	public static final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
	public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), Intl.intl("&Redo,Y,Redo last action,Redo last action"), ICON_REDO, 16);
	public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new RedoThroughMajorAction(), Intl.intl("&Redo Edit,-,Redo last edit,Redo last edit"), ICON_REDO, 16);
	static {
		// Binds Ctrl+Shift+Y to the major-redo hook, built the same way as the undo key stroke.
		UI_HOOK_REDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Y.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}
	
	/**
	 * Mirrors UndoAction using canRedo() and getRedoName, and is likewise constructed during class
	 * initialization through UI_HOOK_REDO.
	 */
	private static class RedoAction extends AMerlinOp implements IEventObserver {
		public RedoAction() {
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(global().canRedo());
		}
		
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			global().performRedo();
		}

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				setEnabled(global().canRedo());
				UI_HOOK_REDO.setName(global().getRedoName(false));
				String desc = global().getRedoName(true);
				UI_HOOK_REDO.setShortDesc(desc);
				UI_HOOK_REDO.setLongDesc(desc);
			}
		}
	}

	/**
	 * Bound to one redo-stack entry; running it redoes through that entry via performRedoThrough.
	 */
	private static class RedoThroughOp extends AMerlinOp {
		private final UndoOp d_op;
		public RedoThroughOp(UndoOp op) { d_op = op; }
		@Override public void run(EvdatorApp app, EvdatorData md) { global().performRedoThrough(d_op); }
	}

	/**
	 * As with the undo counterpart, enabled state and labels are first set on an UndoStatus event;
	 * the target is lastMajorRedo() and labels read "Redo" plus its name.
	 */
	private static class RedoThroughMajorAction extends AMerlinOp implements IEventObserver {
		public RedoThroughMajorAction() {
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
		}
		@Override
		public void run(EvdatorApp app, EvdatorData md) { global().performRedoThrough(lastMajor()); }

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				CompositeUndo op = lastMajor();
				setEnabled(op != null);
				if(op != null) {
					String newName = String.format(Intl.intl("Redo %s"), op.getName());
					UI_HOOK_REDO_MAJOR.setName(newName);
					UI_HOOK_REDO_MAJOR.setShortDesc(newName);
					UI_HOOK_REDO_MAJOR.setLongDesc(newName);
				}
				else {
					UI_HOOK_REDO_MAJOR.setName(Intl.intl("Redo Edit"));
					UI_HOOK_REDO_MAJOR.setShortDesc(Intl.intl("Redo last edit"));
					UI_HOOK_REDO_MAJOR.setLongDesc(Intl.intl("Redo last edit"));
				}
			}
		}

		private static CompositeUndo lastMajor() { return global().lastMajorRedo(); }
	}
	
    /**
     * Redo counterpart of UndoDropdownButton: UI_HOOK_REDO first, then hooks from the redo stack.
     */
    public static class RedoDropdownButton extends DropDownButton implements IEventObserver {
    	private static final long serialVersionUID = 1L;
    	
    	public RedoDropdownButton(EvdatorData vd) {
    		super(Collections.singleton(UI_HOOK_REDO), 3);
    		vd.getEvents().addObserver(this);
    	}

		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				List<CompositeUndo> redoList = global().getRedoStack().toList();
				List<UIHook> hooks = new ArrayList<>(redoList.size());
				hooks.add(UI_HOOK_REDO);

				// Same traversal as the undo button: [a, b, c] yields UI_HOOK_REDO, b, a, and an
				// empty stack leaves only UI_HOOK_REDO.
				for(int i=redoList.size()-2; i>=0; i--) {
					CompositeUndo op = redoList.get(i);
					UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, 16);
					String desc = String.format(Intl.intl("Redo %s"), op.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					hooks.add(hook);
				}
				setAvailableActions(hooks);
			}
		}
    }
    
    /**
     * Redo counterpart of RecentUndosAction; the menu is empty until the first UndoStatus event.
     */
    public static class RecentRedosAction implements IEventObserver {
    	private final JMenu d_topMenu = new JMenu(Intl.intl("Redo"));
    	
    	public RecentRedosAction(EvdatorData vd) {
    		vd.getEvents().addObserver(this);
    	}
    	
    	public JMenu getMenu() { return d_topMenu; }
    	
		@Override
		public void update(Events events) {
			if(events.isAffected(UndoStatus.class)) {
				updateMenu();
			}
		}

		/**
		 * Cleared and refilled on each call; an empty redo stack leaves no items and a disabled
		 * menu.
		 */
		private void updateMenu() {
			d_topMenu.removeAll();
			List<CompositeUndo> redoList = global().getRedoStack().toList();
			if(!redoList.isEmpty())
				d_topMenu.add(UI_HOOK_REDO);

			for(int i=redoList.size()-2; i>=0; i--) {
				CompositeUndo op = redoList.get(i);
				UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, 16);
				String desc = String.format(Intl.intl("Redo %s"), op.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);
				d_topMenu.add(hook);
			}
			d_topMenu.setEnabled(!redoList.isEmpty());
		}
    }
	



	/**
	 * Adapts the framework to the app's data, with IMerlinObj serving as both the group type and
	 * the object type.
	 */
	private static class EvdatorCallback implements ICallback<EvdatorData, IMerlinObj, IMerlinObj> {
		@Override public Events getEvents() { return EvdatorApp.getAppData().getEvents(); }
		@Override public EvdatorData getData() { return EvdatorApp.getAppData(); }
		/**
		 * The write lock is taken when this method is called; the returned IWriteLock is a lambda
		 * whose single method closes that lock, so the caller owns its release.
		 */
		@Override public IWriteLock lockWrites() {
			EvdatorData.WriteLock lock = EvdatorApp.getAppData().lockWrite();
			return () -> lock.close();
		}
		@Override public Class<IMerlinObj> getGroupType() { return IMerlinObj.class; }
		@Override public Class<IMerlinObj> getObjType() { return IMerlinObj.class; }
		@Override public Object getParent(EvdatorData md, Object child) { return md.hierarchy.getParent(child); }

		/**
		 * Child-container operations are dispatched by parent type through
		 * EntryPointFactory.get(parent), and each is given the current app data from getData().
		 */
		@Override public int indexOf(EvdatorData md, IMerlinObj parent, IMerlinObj child) {
			return EntryPointFactory.get(parent).indexOf(getData(), parent, child);
		}
		@Override public void removeAll(IMerlinObj parent, Collection<? extends IMerlinObj> children) {
			EntryPointFactory.get(parent).removeAll(getData(), parent, children);
		}
		@Override public void addAll(IMerlinObj parent, Collection<? extends IMerlinObj> children, OptionalInt atIx) {
			EntryPointFactory.get(parent).addAll(getData(), parent, children, atIx);
		}
		@Override public boolean contains(IMerlinObj parent, IMerlinObj child) {
			return EntryPointFactory.get(parent).contains(getData(), parent, child);
		}
		/**
		 * Whether an object can go into a group is answered by the group entry point's isContainer
		 * check.
		 */
		@Override public boolean canAdd(IMerlinObj group, IMerlinObj obj) {
			return EntryPointFactory.get(group).isContainer(getData(), group, obj);
		}

		@Override public String getName(IMerlinObj obj) { return MerlinUtil.getName(obj); }
		/**
		 * Mementos round-trip through the object itself: getRestoreObj captures its state and
		 * restoreFrom reapplies a captured state.
		 */
		@Override public Object getRestoreObj(IMerlinObj obj) { return obj.getRestoreObj(); }
		@Override public void restoreFrom(IMerlinObj obj, Object memento) { obj.restoreFrom(memento); }
		
		@Override
		public Optional<UndoOp> getUndoOpPropRestore(IMerlinObj obj, Collection<? extends TypedProp<?>> props) {
			return obj.getUndoOpPropRestore(props);
		}
		
		@Override
		public <T> PropValue<T> getWithDetails(IMerlinObj obj, TypedProp<T> prop) { return obj.getWithDetails(prop); }
		
		@Override
		public <T> void set(IMerlinObj obj, TypedProp<T> prop, T value) { obj.set(prop, value); }

		/**
		 * The selection is read from the data's selection field at call time.
		 */
		@Override
		public IMerlinObj getSelection(EvdatorData md) { return md.selection; }
	}

}
