/* Stand-in for the framework's undo/redo support (thunderheadeng.gui.framework): user actions record
 * undo entries (each entry, when performed, puts something back and gives the entry that redoes it)
 * into a named group per action; the groups form the undo and redo stacks. The application's data
 * model is reached through ICallback (D data, O objects, G groups of objects). */
package thunderheadeng.gui.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import thunderheadeng.Intl;
import thunderheadeng.util.Events;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

@SuppressWarnings ("unchecked")
public class UndoFramework<D,O,G,U extends UndoFramework<D,O,G,U>> extends AUndoFramework
	{
	/** An undo entry: performing it puts something back and gives the entry that reverses that. */
	public interface UndoOp
		{
		UndoOp perform ();

		/** Minor entries (e.g. selection changes) are passed over by "undo last edit". */
		default boolean isMajor ()
			{
			return true;
			}
		}

	/** An entry that does nothing and counts as minor. */
	public static final UndoOp MINOR_EMPTY_OP = new UndoOp()
		{
		@Override
		public UndoOp perform ()
			{
			return this;
			}

		@Override
		public boolean isMajor ()
			{
			return false;
			}
		};

	/** A held write lock of the data; closing releases it. */
	public interface IWriteLock extends AutoCloseable
		{
		@Override
		void close ();
		}

	/** What the framework needs of the application's data model. */
	public interface ICallback<D,O,G>
		{
		Events getEvents ();
		D getData ();
		IWriteLock lockWrites ();
		Class<G> getGroupType ();
		Class<O> getObjType ();
		Object getParent (D md, Object child);
		int indexOf (D md, G parent, O child);
		void removeAll (G parent, Collection<? extends O> children);
		void addAll (G parent, Collection<? extends O> children, OptionalInt atIx);
		boolean contains (G parent, O child);
		boolean canAdd (G group, O obj);
		String getName (O obj);
		Object getRestoreObj (O obj);
		void restoreFrom (O obj, Object memento);
		Optional<UndoOp> getUndoOpPropRestore (O obj, Collection<? extends TypedProp<?>> props);
		<T> PropValue<T> getWithDetails (O obj, TypedProp<T> prop);
		<T> void set (O obj, TypedProp<T> prop, T value);
		O getSelection (D md);
		}

	/** The source of the events sent when the stacks change (change STATUS_CHANGED). */
	public static final class UndoStatus
		{
		private UndoStatus ()
			{
			}
		}

	public static final Object STATUS_CHANGED = "UNDO_STATUS_CHANGED";

	/** A stack of grouped entries, oldest first; past hardLimit entries it is cut back to softLimit. */
	public static class UndoStack
		{
		private final List<CompositeUndo> d_list = new ArrayList<>();
		private int d_soft = 50, d_hard = 100;

		public void setLimit (int softLimit, int hardLimit)
			{
			d_soft = Math.max (0, softLimit);
			d_hard = Math.max (d_soft, hardLimit);
			trim (d_soft);
			}

		private void trim (int max)
			{
			if (d_list.size() > max)
				d_list.subList (0, d_list.size() - max).clear();
			}

		void push (CompositeUndo op)
			{
			d_list.add (op);
			if (d_list.size() > d_hard)
				trim (d_soft);
			}

		CompositeUndo pop ()
			{
			return d_list.isEmpty() ? null : d_list.removeLast();
			}

		CompositeUndo peek ()
			{
			return d_list.isEmpty() ? null : d_list.getLast();
			}

		void clear ()
			{
			d_list.clear();
			}

		boolean isEmpty ()
			{
			return d_list.isEmpty();
			}

		public List<CompositeUndo> toList ()
			{
			return List.copyOf (d_list);
			}
		}

	/** An open action; closing it ends the action. */
	public class UndoSession implements AutoCloseable
		{
		private final Runnable d_end;
		private boolean d_closed;

		UndoSession (Runnable end)
			{
			d_end = end;
			}

		public void insertUndoEntry_propRestore (O obj, Collection<? extends TypedProp<?>> props)
			{
			pushEntry_propRestore (obj, props);
			}

		@Override
		public void close ()
			{
			if (!d_closed)
				{
				d_closed = true;
				d_end.run();
				}
			}
		}

	private final ICallback<D,O,G> d_cb;
	private final UndoStack d_undo = new UndoStack(), d_redo = new UndoStack();
	private final UndoStatus d_status = new UndoStatus();
	private int d_depth, d_ignore;
	private String d_name;
	private List<UndoOp> d_pending;
	private boolean d_record, d_broken, d_performing;

	public UndoFramework (ICallback<D,O,G> cb)
		{
		d_cb = cb;
		}

	public UndoStack getUndoStack ()
		{
		return d_undo;
		}

	public UndoStack getRedoStack ()
		{
		return d_redo;
		}

	/** Tells observers the stacks changed. */
	public void fireChangeEvt ()
		{
		Events events = d_cb.getEvents();
		if (events != null)
			events.changed (d_status, STATUS_CHANGED);
		}

	// ---- recording

	/** Whether entries pushed now are kept. */
	public boolean accepting ()
		{
		return !d_performing && d_ignore == 0 && (d_depth == 0 || d_record);
		}

	public void beginUndo (String actionName)
		{
		beginUndo (actionName, true);
		}

	/** Opens an action (nested opens join the outermost); with record false its entries are dropped. */
	public void beginUndo (String actionName, boolean record)
		{
		if (d_depth++ == 0)
			{
			d_name = actionName;
			d_pending = new ArrayList<>();
			d_record = record;
			d_broken = false;
			}
		}

	public void endUndo ()
		{
		endUndo (true);
		}

	/** Closes an action; the outermost close puts its entries on the undo stack unless keep is false. */
	public void endUndo (boolean keep)
		{
		if (d_depth == 0 || --d_depth > 0)
			return;
		List<UndoOp> ops = d_pending;
		d_pending = null;
		if (d_broken)
			{
			d_undo.clear();
			d_redo.clear();
			fireChangeEvt();
			}
		else if (keep && d_record)
			commit (new CompositeUndo (d_name, ops));
		}

	public UndoSession beginSession (String actionName)
		{
		beginUndo (actionName);
		return new UndoSession (() -> endUndo());
		}

	/** Entries pushed until the session closes are dropped. */
	public UndoSession beginIgnoreNextUndoOps ()
		{
		d_ignore++;
		return new UndoSession (() -> d_ignore--);
		}

	/** The current action cannot be undone: nothing before it can be undone either. */
	public void breakChain ()
		{
		if (d_depth > 0)
			d_broken = true;
		else
			{
			d_undo.clear();
			d_redo.clear();
			fireChangeEvt();
			}
		}

	private void commit (CompositeUndo op)
		{
		if (op.isEmpty())
			return;
		d_undo.push (op);
		d_redo.clear();
		fireChangeEvt();
		}

	public void pushEntry (UndoOp op)
		{
		if (op == null || !accepting())
			return;
		if (d_depth > 0)
			d_pending.add (op);
		else
			commit (new CompositeUndo (Intl.intl ("Edit"), List.of (op)));
		}

	/** Records that objs are about to be added to parent: undo removes them. */
	public void pushEntry_delete (G parent, Collection<? extends O> objs)
		{
		pushEntry (new RemoveOp (parent, new ArrayList<>(objs), -1));
		}

	@SafeVarargs
	public final void pushEntry_delete (G parent, O... objs)
		{
		pushEntry_delete (parent, Arrays.asList (objs));
		}

	/** Records that obj is about to be added to parent: undo removes it, redo puts it back at ix. */
	public void pushEntry_deletePreserveIx (G parent, O obj, int ix)
		{
		pushEntry (new RemoveOp (parent, List.of (obj), ix));
		}

	/** Records that objs are about to be removed from their groups: undo adds them back. */
	public void pushEntry_add (D md, Collection<? extends O> objs)
		{
		if (accepting())
			for (O obj : objs)
				{
				Object parent = d_cb.getParent (md, obj);
				if (d_cb.getGroupType().isInstance (parent))
					pushEntry (new AddOp ((G)parent, List.of (obj), null));
				}
		}

	@SafeVarargs
	public final void pushEntry_add (D md, O... objs)
		{
		pushEntry_add (md, Arrays.asList (objs));
		}

	/** Records that obj is about to be removed from its group: undo inserts it back at its index. */
	public void pushEntry_insert (D md, O obj)
		{
		Object parent = d_cb.getParent (md, obj);
		if (accepting() && d_cb.getGroupType().isInstance (parent))
			pushEntry (new AddOp ((G)parent, List.of (obj), new int[] { d_cb.indexOf (md, (G)parent, obj) }));
		}

	public void pushEntry_restore (O obj)
		{
		if (accepting())
			pushEntry (getRestoreAll (obj));
		}

	public void pushEntry_restore (O obj, Object memento)
		{
		pushEntry (getRestoreAll (obj, memento));
		}

	public void pushEntry_restore (Collection<? extends O> objs)
		{
		for (O obj : objs)
			pushEntry_restore (obj);
		}

	/** The entry that puts obj back as it is now. */
	public UndoOp getRestoreAll (O obj)
		{
		return getRestoreAll (obj, d_cb.getRestoreObj (obj));
		}

	public UndoOp getRestoreAll (O obj, Object memento)
		{
		return new RestoreOp (obj, memento, true);
		}

	/** The entry that puts back the given props of obj as they are now. */
	public UndoOp getRestoreProp (O obj, Collection<? extends TypedProp<?>> props)
		{
		return new PropRestoreOp (obj, capture (obj, props), true);
		}

	public <T> UndoOp newPropRestoreOp (TypedProp<T> prop, O obj, boolean major)
		{
		return new PropRestoreOp (obj, capture (obj, List.of (prop)), major);
		}

	public void pushEntry_propRestore (O obj, TypedProp<?> prop)
		{
		pushEntry_propRestore (obj, List.of (prop));
		}

	/** Records the given props of obj as they are now (as obj's definitions say to restore them). */
	public void pushEntry_propRestore (O obj, Collection<? extends TypedProp<?>> props)
		{
		if (accepting())
			d_cb.getUndoOpPropRestore (obj, props).ifPresent (this::pushEntry);
		}

	/** Records the selection as it is now (a minor entry). */
	public void pushEntry_restoreSelection (D md)
		{
		O sel = d_cb.getSelection (md);
		if (sel != null && accepting())
			pushEntry (new RestoreOp (sel, d_cb.getRestoreObj (sel), false));
		}

	@Override
	UndoOp insertNow (Object parent, Collection<?> objs, int ix)
		{
		List<O> list = List.copyOf ((Collection<O>)objs);
		d_cb.addAll ((G)parent, list, OptionalInt.of (ix));
		return new RemoveOp ((G)parent, list, -1);
		}

	// ---- undo, redo

	public boolean canUndo ()
		{
		return !d_undo.isEmpty();
		}

	public boolean canRedo ()
		{
		return !d_redo.isEmpty();
		}

	private CompositeUndo perform (CompositeUndo op)
		{
		try (IWriteLock lock = d_cb.lockWrites())
			{
			d_performing = true;
			return op.perform();
			}
		finally
			{
			d_performing = false;
			}
		}

	/** Moves entries from one stack to the other, performing each, until through has moved. */
	private void move (UndoStack from, UndoStack to, UndoOp through)
		{
		if (through == null || !from.d_list.contains (through))
			return;
		for (CompositeUndo op = null; op != through; )
			to.push (perform (op = from.pop()));
		fireChangeEvt();
		}

	public void performUndo ()
		{
		move (d_undo, d_redo, d_undo.peek());
		}

	public void performRedo ()
		{
		move (d_redo, d_undo, d_redo.peek());
		}

	public void performUndoThrough (UndoOp op)
		{
		move (d_undo, d_redo, op);
		}

	public void performRedoThrough (UndoOp op)
		{
		move (d_redo, d_undo, op);
		}

	private static CompositeUndo lastMajor (UndoStack stack)
		{
		for (CompositeUndo op : stack.d_list.reversed())
			if (op.isMajor())
				return op;
		return null;
		}

	public CompositeUndo lastMajorUndo ()
		{
		return lastMajor (d_undo);
		}

	public CompositeUndo lastMajorRedo ()
		{
		return lastMajor (d_redo);
		}

	/** The label of the undo command (desc false, with mnemonic) or its description. */
	public String getUndoName (boolean desc)
		{
		return name (d_undo.peek(), desc, Intl.intl ("&Undo"), Intl.intl ("Undo %s"), Intl.intl ("Undo last action"));
		}

	public String getRedoName (boolean desc)
		{
		return name (d_redo.peek(), desc, Intl.intl ("&Redo"), Intl.intl ("Redo %s"), Intl.intl ("Redo last action"));
		}

	private static String name (CompositeUndo op, boolean desc, String label, String format, String none)
		{
		if (op == null || op.getName() == null || op.getName().isEmpty())
			return desc ? none : label;
		return desc ? String.format (format, op.getName()) : label + " " + op.getName();
		}

	// ---- entries

	/** Takes objs out of parent; gives the entry that puts them back where they were (or at fixedIx). */
	private class RemoveOp implements UndoOp
		{
		private final G d_parent;
		private final List<? extends O> d_objs;
		private final int d_fixedIx;

		RemoveOp (G parent, List<? extends O> objs, int fixedIx)
			{
			d_parent = parent;
			d_objs = objs;
			d_fixedIx = fixedIx;
			}

		@Override
		public UndoOp perform ()
			{
			D md = d_cb.getData();
			List<O> present = new ArrayList<>();
			List<Integer> ixs = new ArrayList<>();
			for (O obj : d_objs)
				if (obj != null && d_cb.contains (d_parent, obj))
					{
					present.add (obj);
					ixs.add (d_fixedIx >= 0 ? d_fixedIx : d_cb.indexOf (md, d_parent, obj));
					}
			if (!present.isEmpty())
				d_cb.removeAll (d_parent, present);
			return new AddOp (d_parent, present, ixs.stream().mapToInt (Integer::intValue).toArray());
			}
		}

	/** Puts objs into parent (at the given indexes, ascending, when there are any); gives the entry that takes them out. */
	private class AddOp implements UndoOp
		{
		private final G d_parent;
		private final List<? extends O> d_objs;
		private final int[] d_ixs;

		AddOp (G parent, List<? extends O> objs, int[] ixs)
			{
			d_parent = parent;
			d_objs = objs;
			d_ixs = ixs;
			}

		@Override
		public UndoOp perform ()
			{
			Integer[] order = new Integer[d_objs.size()];
			Arrays.setAll (order, i -> i);
			if (d_ixs != null)
				Arrays.sort (order, (a, b) -> Integer.compare (d_ixs[a], d_ixs[b]));
			List<O> added = new ArrayList<>();
			for (int i : order)
				{
				O obj = d_objs.get (i);
				if (d_cb.contains (d_parent, obj) || !d_cb.canAdd (d_parent, obj))
					continue;
				d_cb.addAll (d_parent, List.of (obj), d_ixs == null ? OptionalInt.empty() : OptionalInt.of (d_ixs[i]));
				added.add (obj);
				}
			return new RemoveOp (d_parent, added, -1);
			}
		}

	/** Puts obj back as recorded in memento; gives the entry that puts back the state it replaced. */
	private class RestoreOp implements UndoOp
		{
		private final O d_obj;
		private final Object d_memento;
		private final boolean d_major;

		RestoreOp (O obj, Object memento, boolean major)
			{
			d_obj = obj;
			d_memento = memento;
			d_major = major;
			}

		@Override
		public UndoOp perform ()
			{
			Object now = d_cb.getRestoreObj (d_obj);
			d_cb.restoreFrom (d_obj, d_memento);
			return new RestoreOp (d_obj, now, d_major);
			}

		@Override
		public boolean isMajor ()
			{
			return d_major;
			}
		}

	private Map<TypedProp<?>,PropValue<?>> capture (O obj, Collection<? extends TypedProp<?>> props)
		{
		Map<TypedProp<?>,PropValue<?>> vals = new LinkedHashMap<>();
		for (TypedProp<?> p : props)
			vals.put (p, d_cb.getWithDetails (obj, p));
		return vals;
		}

	/** Puts back recorded prop values of obj (those that had a single value). */
	private class PropRestoreOp implements UndoOp
		{
		private final O d_obj;
		private final Map<TypedProp<?>,PropValue<?>> d_vals;
		private final boolean d_major;

		PropRestoreOp (O obj, Map<TypedProp<?>,PropValue<?>> vals, boolean major)
			{
			d_obj = obj;
			d_vals = vals;
			d_major = major;
			}

		@Override
		public UndoOp perform ()
			{
			Map<TypedProp<?>,PropValue<?>> now = capture (d_obj, d_vals.keySet());
			d_vals.forEach ((p, v) ->
				{
				if (v.isUniform())
					d_cb.set (d_obj, (TypedProp<Object>)p, v.get());
				});
			return new PropRestoreOp (d_obj, now, d_major);
			}

		@Override
		public boolean isMajor ()
			{
			return d_major;
			}
		}
	}
