/* Stand-in for the framework's grouped undo entry (thunderheadeng.gui.framework): the entries one
 * user action recorded, under the action's name; undoing it undoes them newest first and gives the
 * grouped entry that redoes them. */
package thunderheadeng.gui.framework;

import java.util.ArrayList;
import java.util.List;

public class CompositeUndo implements UndoFramework.UndoOp
	{
	private final String d_name;
	private final List<UndoFramework.UndoOp> d_ops;

	/** ops in the order they were recorded. */
	public CompositeUndo (String name, List<? extends UndoFramework.UndoOp> ops)
		{
		d_name = name;
		d_ops = List.copyOf (ops);
		}

	public String getName ()
		{
		return d_name;
		}

	public boolean isEmpty ()
		{
		return d_ops.isEmpty();
		}

	@Override
	public boolean isMajor ()
		{
		return d_ops.stream().anyMatch (UndoFramework.UndoOp::isMajor);
		}

	@Override
	public CompositeUndo perform ()
		{
		List<UndoFramework.UndoOp> inverse = new ArrayList<>(d_ops.size());
		for (int i = d_ops.size() - 1; i >= 0; i--)
			{
			UndoFramework.UndoOp inv = d_ops.get (i).perform();
			if (inv != null)
				inverse.add (inv);
			}
		return new CompositeUndo (d_name, inverse);
		}

	@Override
	public String toString ()
		{
		return "CompositeUndo[" + d_name + ", " + d_ops.size() + "]";
		}
	}
