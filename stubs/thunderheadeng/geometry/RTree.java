/* Stand-in for the framework's R-tree spatial index (thunderheadeng.geometry): objects stored by
 * their bounding boxes, searched with an ITest<AABox>. Objects are told apart by identity. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public class RTree<T>
	{
	private final int d_min, d_max;
	private final Map<T,Entry<T>> d_entries = new IdentityHashMap<> ();
	private Node<T> d_root = new Node<> (true);
	private int d_pause;
	private boolean d_dirty;

	private static final class Entry<T>
		{
		final AABox box;
		final T obj;
		Node<T> leaf;

		Entry (AABox box, T obj)
			{
			this.box = box;
			this.obj = obj;
			}
		}

	private static final class Node<T>
		{
		final boolean leaf;
		final List<Node<T>> children = new ArrayList<> ();
		final List<Entry<T>> entries = new ArrayList<> ();
		final AABox bounds = new AABox ();
		Node<T> parent;

		Node (boolean leaf)
			{
			this.leaf = leaf;
			}

		int size ()
			{
			return leaf ? entries.size () : children.size ();
			}

		AABox boxOf (int i)
			{
			return leaf ? entries.get (i).box : children.get (i).bounds;
			}

		void recalc ()
			{
			bounds.clear ();
			for (int i = 0; i < size (); i++)
				bounds.add (boxOf (i));
			}
		}

	public RTree ()
		{
		this (2, 16);
		}

	public RTree (int minChildren, int maxChildren)
		{
		d_max = Math.max (maxChildren, 4);
		d_min = Math.max (1, Math.min (minChildren, d_max / 2));
		}

	public int size ()
		{
		return d_entries.size ();
		}

	public AABox getBoundingBox ()
		{
		return new AABox (d_root.bounds);
		}

	/** Bounds the object was stored with, or null when it is not in the tree. */
	public AABox getBounds (T obj)
		{
		Entry<T> e = d_entries.get (obj);
		return e == null ? null : new AABox (e.box);
		}

	public void insert (AABox bounds, T obj)
		{
		remove (obj);
		Entry<T> e = new Entry<> (new AABox (bounds), obj);
		d_entries.put (obj, e);
		insertEntry (e);
		}

	private void insertEntry (Entry<T> e)
		{
		Node<T> n = d_root;
		while (!n.leaf)
			n = choose (n, e.box);
		n.entries.add (e);
		e.leaf = n;
		adjust (n);
		}

	private Node<T> choose (Node<T> n, AABox box)
		{
		Node<T> best = null;
		double bestGrow = 0, bestSize = 0;
		for (Node<T> c : n.children)
			{
			double size = measure (c.bounds), grow = measure (new AABox (c.bounds).add (box)) - size;
			if (best == null || grow < bestGrow || grow == bestGrow && size < bestSize)
				{
				best = c;
				bestGrow = grow;
				bestSize = size;
				}
			}
		return best;
		}

	/** Sum of the box extents, each capped so that unbounded boxes still compare. */
	private static double measure (AABox b)
		{
		if (!b.isValid ())
			return 0;
		return cap (b.getWidth ()) + cap (b.getDepth ()) + cap (b.getHeight ());
		}

	private static double cap (double v)
		{
		return Double.isNaN (v) ? 1e300 : Math.min (v, 1e300);
		}

	private void adjust (Node<T> n)
		{
		while (n != null)
			{
			if (n.size () > d_max)
				split (n);
			n.recalc ();
			n = n.parent;
			}
		}

	/** Quadratic split: the two entries wasting most space seed two groups. */
	private void split (Node<T> n)
		{
		int size = n.size ();
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < size; i++)
			for (int j = i + 1; j < size; j++)
				{
				double waste = measure (new AABox (n.boxOf (i)).add (n.boxOf (j))) - measure (n.boxOf (i)) - measure (n.boxOf (j));
				if (waste > worst)
					{
					worst = waste;
					s1 = i;
					s2 = j;
					}
				}
		List<Integer> g1 = new ArrayList<> (List.of (s1)), g2 = new ArrayList<> (List.of (s2));
		AABox b1 = new AABox (n.boxOf (s1)), b2 = new AABox (n.boxOf (s2));
		for (int i = 0; i < size; i++)
			{
			if (i == s1 || i == s2)
				continue;
			int left = size - i;
			boolean to1;
			if (g1.size () + left <= d_min)
				to1 = true;
			else if (g2.size () + left <= d_min)
				to1 = false;
			else
				to1 = measure (new AABox (b1).add (n.boxOf (i))) - measure (b1) <= measure (new AABox (b2).add (n.boxOf (i))) - measure (b2);
			(to1 ? g1 : g2).add (i);
			(to1 ? b1 : b2).add (n.boxOf (i));
			}
		Node<T> n1 = new Node<> (n.leaf), n2 = new Node<> (n.leaf);
		fill (n, g1, n1);
		fill (n, g2, n2);
		if (n.parent == null)
			{
			Node<T> root = new Node<> (false);
			d_root = root;
			n.parent = root;
			}
		else
			n.parent.children.remove (n);
		for (Node<T> c : List.of (n1, n2))
			{
			c.parent = n.parent;
			n.parent.children.add (c);
			c.recalc ();
			}
		n.parent.recalc ();
		}

	private void fill (Node<T> from, List<Integer> ix, Node<T> to)
		{
		for (int i : ix)
			if (from.leaf)
				{
				Entry<T> e = from.entries.get (i);
				e.leaf = to;
				to.entries.add (e);
				}
			else
				{
				Node<T> c = from.children.get (i);
				c.parent = to;
				to.children.add (c);
				}
		}

	public boolean remove (T obj)
		{
		Entry<T> e = d_entries.remove (obj);
		if (e == null)
			return false;
		Node<T> leaf = e.leaf;
		leaf.entries.remove (e);
		for (Node<T> n = leaf; n != null; n = n.parent)
			n.recalc ();
		if (leaf.size () < d_min && leaf != d_root)
			{
			d_dirty = true;
			if (d_pause == 0)
				condense ();
			}
		return true;
		}

	public boolean removeIf (Predicate<? super T> filter)
		{
		pauseCondensing ();
		boolean any = false;
		for (T obj : new ArrayList<> (d_entries.keySet ()))
			if (filter.test (obj))
				any |= remove (obj);
		resumeCondensing ();
		return any;
		}

	public void clear ()
		{
		d_entries.clear ();
		d_root = new Node<> (true);
		d_dirty = false;
		}

	/** Holds back the rebuilding after removals until resumeCondensing (calls nest). */
	public void pauseCondensing ()
		{
		d_pause++;
		}

	public void resumeCondensing ()
		{
		if (d_pause > 0 && --d_pause == 0 && d_dirty)
			condense ();
		}

	/** Rebuilds the tree from its entries. */
	private void condense ()
		{
		d_dirty = false;
		List<Entry<T>> all = new ArrayList<> (d_entries.values ());
		d_root = new Node<> (true);
		for (Entry<T> e : all)
			insertEntry (e);
		}

	public void find (ITest<AABox> test, IResult<? super T> result)
		{
		if (d_root.size () > 0)
			find (d_root, test, result, false);
		}

	private void find (Node<T> n, ITest<AABox> test, IResult<? super T> result, boolean allInside)
		{
		if (!allInside)
			{
			Containment c = test.test (new AABox (n.bounds));
			if (c.negative)
				return;
			allInside = c == Containment.INSIDE;
			}
		if (n.leaf)
			{
			for (Entry<T> e : new ArrayList<> (n.entries))
				{
				Containment c = allInside ? Containment.INSIDE : test.test (new AABox (e.box));
				if (c.positive)
					result.mark (e.obj, c);
				}
			}
		else
			for (Node<T> c : new ArrayList<> (n.children))
				find (c, test, result, allInside);
		}
	}
