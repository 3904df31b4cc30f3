/* Stand-in for part of the framework's undo/redo support (thunderheadeng.gui.framework): the base of
 * UndoFramework that holds InsertOp, the entry that inserts objects into a group at an index and
 * gives the entry that takes them out again. */
package thunderheadeng.gui.framework;

import java.util.Collection;
import java.util.List;

public abstract class AUndoFramework
	{
	AUndoFramework ()
		{
		}

	/** Inserts objects into parent at ix when performed; gives the entry that removes them. */
	public class InsertOp<T> implements UndoFramework.UndoOp
		{
		private final Object d_parent;
		private final List<T> d_objs;
		private final int d_ix;

		public InsertOp (Object parent, Collection<? extends T> objs, int ix)
			{
			d_parent = parent;
			d_objs = List.copyOf (objs);
			d_ix = ix;
			}

		@Override
		public UndoFramework.UndoOp perform ()
			{
			return insertNow (d_parent, d_objs, d_ix);
			}
		}

	abstract UndoFramework.UndoOp insertNow (Object parent, Collection<?> objs, int ix);
	}
