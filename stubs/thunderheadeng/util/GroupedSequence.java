/* Stand-in for the framework's grouped sequence (thunderheadeng.util): a tree of nodes (id, sequence
   number, data) used to build menus, toolbars and context menus. Children are ordered by sequence
   number, then by insertion; a child added without a number joins the group of the last added one. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class GroupedSequence
	{
	/** A node met during a traversal, with its parent (null for the root). */
	public static final class Triplet
		{
		public final GroupedSequence parent;
		public final GroupedSequence current;

		Triplet (GroupedSequence parent, GroupedSequence current)
			{
			this.parent = parent;
			this.current = current;
			}
		}

	public final String id;
	public final int seq;
	public final Object data;
	private final List<GroupedSequence> d_children = new ArrayList<>();
	private int d_lastSeq = 0;

	public GroupedSequence (String id, int seq, Object data)
		{
		this.id = id;
		this.seq = seq;
		this.data = data;
		}

	/** Adds node as a child and returns it. */
	public GroupedSequence add (GroupedSequence node)
		{
		int ix = d_children.size();
		while (ix > 0 && d_children.get (ix - 1).seq > node.seq)
			ix--;
		d_children.add (ix, node);
		d_lastSeq = node.seq;
		return node;
		}

	public GroupedSequence add (String id, int seq, Object data)
		{
		return add (new GroupedSequence (id, seq, data));
		}

	public GroupedSequence add (String id, Object data)
		{
		return add (id, d_lastSeq, data);
		}

	public GroupedSequence add (int seq, Object data)
		{
		return add ("", seq, data);
		}

	public GroupedSequence add (Object data)
		{
		return add ("", d_lastSeq, data);
		}

	/** Adds each item as a child with the given number; returns this node. */
	public GroupedSequence addAll (int seq, Object... items)
		{
		for (Object item : items)
			add (seq, item);
		return this;
		}

	/** Adds the nodes as children; returns this node. */
	public GroupedSequence addAll (GroupedSequence... nodes)
		{
		for (GroupedSequence node : nodes)
			add (node);
		return this;
		}

	/** The child with the id, or null. */
	public GroupedSequence getNode (String id)
		{
		for (GroupedSequence child : d_children)
			if (id.equals (child.id))
				return child;
		return null;
		}

	/** The child with node's id, adding node if there is none. */
	public GroupedSequence getOrAdd (GroupedSequence node)
		{
		GroupedSequence existing = getNode (node.id);
		return existing != null ? existing : add (node);
		}

	public List<GroupedSequence> getChildNodes()
		{
		return Collections.unmodifiableList (d_children);
		}

	/** Visits this node and then, depth first, each child in order. */
	public void traverse (Consumer<Triplet> visitor)
		{
		traverse (null, visitor);
		}

	private void traverse (GroupedSequence parent, Consumer<Triplet> visitor)
		{
		visitor.accept (new Triplet (parent, this));
		for (GroupedSequence child : new ArrayList<> (d_children))
			child.traverse (this, visitor);
		}

	@Override
	public String toString()
		{
		return "GroupedSequence[" + id + ", " + seq + "]";
		}
	}
