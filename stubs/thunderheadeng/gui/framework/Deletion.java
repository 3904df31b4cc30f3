/* Stand-in for the framework's deletion workflow (thunderheadeng.gui.framework): works out everything
 * a deletion takes along (members of deleted groups, objects contained in deleted ones, objects that
 * need a deleted one and get no replacement, groups left empty), which references are redirected
 * (weak ones to null, strong ones to a replacement the user picks), asks the user to confirm, and
 * hands the result to the application, which performs it. */
package thunderheadeng.gui.framework;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import thunderheadeng.Intl;
import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

@SuppressWarnings ("unchecked")
public class Deletion<D,O>
	{
	public enum DelStatus { SUCCESS, CANCELLED, FAILED, NOTHING_TO_DELETE }

	/** What is deleted, which deleted objects are replaced by which (null: references cleared), and the references. */
	public record DelInfo<D,O> (Set<O> delObjs, Map<O,O> replacements, DepSnapshot<D> deps)
		{
		}

	/** What the deletion needs of the application. */
	public interface IAppCallback<D,O>
		{
		D getDomain ();
		Class<O> getObjType ();
		DepSnapshot<D> takeDependencySnapshot ();
		/** The root under which replacements for obj are looked for. */
		Object getRoot (O obj);
		O getParent (Object obj);
		Collection<? extends O> getChildren (O obj);
		String getDisplayName (O obj);
		String getCategoryName (O obj);
		boolean isGroup (Object obj);
		/** Whether a group left empty by a deletion goes too. */
		boolean isAutoDeleteGroup (O obj);
		<T> Collection<? extends T> flatten (Collection<?> objs, Class<T> type);
		boolean isDeletionUndoable (O obj);
		/** Why obj cannot be deleted, or null. */
		Exception getDeletionError (Object obj);
		/** The type a replacement of obj must have. */
		<T> Class<? super T> getDomainRequiredType (T obj);
		/** Which dependent objects are worth showing to the user. */
		Predicate<? super O> getUiDependentObjFilter ();
		void showObjects (Window parent, String title, Collection<? extends O> objs);
		/** A combo box of objs, led by an entry for null named nullName. */
		<T extends O> guiComboBox<O> newComboBox (List<T> objs, String nullName);
		<T extends O> Comparator<T> getSorter (Collection<? extends T> objs);
		/** Objects to add in the same step (e.g. to fill a gap), or none; may be cancelled by the user. */
		Collection<? extends O> gatherAddObjs (DelInfo<D,O> delInfo) throws CancelledException;
		/** Performs the deletion (one undo step); restoreSel is the selection it started from. */
		void performDelete (Collection<? extends O> restoreSel, DelInfo<D,O> delInfo, Collection<? extends O> addObjs, boolean undoable);
		}

	private final IAppCallback<D,O> d_cb;

	public Deletion (IAppCallback<D,O> cb)
		{
		d_cb = cb;
		}

	/** The outcome of working out a deletion. */
	private class Plan
		{
		final Set<O> del = new LinkedIdentityHashSet<>();
		final Set<O> explicitTree = new LinkedIdentityHashSet<>();
		final Map<O,O> repl = new LinkedIdentityHashMap<>();
		/** Deleted objects with surviving objects that need them, which a replacement could keep. */
		final Map<O,List<Dependency<D,?,?,?>>> strong = new LinkedIdentityHashMap<>();
		/** Objects deleted only because they need a deleted object (a replacement would keep them). */
		final Set<O> byStrong = new LinkedIdentityHashSet<>();
		boolean undoable = true;

		void addTree (O obj)
			{
			if (obj != null && del.add (obj))
				for (O child : d_cb.getChildren (obj))
					addTree (child);
			}

		boolean deleted (Object obj)
			{
			for (Object x = obj; x != null; x = d_cb.getParent (x))
				if (del.contains (x))
					return true;
			return false;
			}

		List<O> extra ()
			{
			List<O> result = new ArrayList<>();
			for (O o : del)
				if (!explicitTree.contains (o))
					result.add (o);
			return result;
			}
		}

	private Plan plan (Collection<? extends O> explicit, DepSnapshot<D> deps, Map<O,O> chosen, boolean removeContained)
		{
		Plan p = new Plan();
		explicit.forEach (p::addTree);
		p.explicitTree.addAll (p.del);
		for (boolean changed = true; changed; )
			{
			changed = false;
			p.strong.clear();
			p.repl.clear();
			for (O obj : List.copyOf (p.del))
				for (Dependency<D,?,?,?> dep : deps.getDependents (obj))
					{
					if (!d_cb.getObjType().isInstance (dep.source)
						|| p.deleted (dep.source) && !(dep.link() == DLink.STRONG && p.byStrong.contains (dep.source)))
						continue;
					O src = (O)dep.source;
					O r = chosen.get (obj);
					if (dep.link() == DLink.CONTAINED_BY)
						{
						if (removeContained)
							{
							p.addTree (src);
							changed = true;
							}
						}
					else if (dep.link() == DLink.WEAK || (r != null && dep.supportsReplacement()))
						{
						if (dep.supportsReplacement())
							p.repl.put (obj, r);
						}
					else
						{
						if (dep.supportsReplacement() && !dep.supportsNullOnlyReplacement())
							p.strong.computeIfAbsent (obj, k -> new ArrayList<>()).add (dep);
						if (!p.deleted (src))
							{
							p.byStrong.add (src);
							p.addTree (src);
							changed = true;
							}
						}
					}
			for (O obj : List.copyOf (p.del))
				for (O g = d_cb.getParent (obj); g != null && !p.del.contains (g) && d_cb.isGroup (g) && d_cb.isAutoDeleteGroup (g)
					&& d_cb.getChildren (g).stream().allMatch (p.del::contains); g = d_cb.getParent (g))
					{
					p.addTree (g);
					changed = true;
					}
			}
		p.repl.values().removeIf (p.del::contains);
		p.undoable = p.del.stream().allMatch (d_cb::isDeletionUndoable);
		return p;
		}

	/** The objects that could take obj's place for all the given references. */
	private List<O> candidates (O obj, List<Dependency<D,?,?,?>> deps, Plan p)
		{
		Class<?> type = d_cb.getDomainRequiredType (obj);
		Object root = d_cb.getRoot (obj);
		List<O> result = new ArrayList<>();
		if (root == null)
			return result;
		for (Object c : d_cb.flatten (List.of (root), type))
			if (c != obj && d_cb.getObjType().isInstance (c) && !p.deleted (c)
				&& deps.stream().allMatch (d -> d.getReplacementFilter() != null && ((Predicate<Object>)d.getReplacementFilter()).test (c)))
				result.add ((O)c);
		result.sort (d_cb.getSorter (result));
		return result;
		}

	private String label (O obj)
		{
		return d_cb.getCategoryName (obj) + ": " + d_cb.getDisplayName (obj);
		}

	private Exception firstError (Collection<? extends O> objs, List<O> failed)
		{
		Exception first = null;
		for (O obj : objs)
			{
			Exception e = d_cb.getDeletionError (obj);
			if (e != null)
				{
				failed.add (obj);
				first = first != null ? first : e;
				}
			}
		return first;
		}

	/**
	 * Works out the deletion of objs, asking the user (confirmDel) to confirm and to pick replacements.
	 * On SUCCESS the runnable performs it.
	 */
	public Pair<DelStatus,Runnable> startUiDelete (Application app, Collection<? extends O> objs, boolean confirmDel)
		{
		if (objs.isEmpty())
			return new Pair<> (DelStatus.NOTHING_TO_DELETE, null);
		Window parent = app != null ? app.getActiveFrame() : null;
		List<O> failed = new ArrayList<>();
		Exception err = firstError (objs, failed);
		if (err != null)
			{
			d_cb.showObjects (parent, String.format (Intl.intl ("Cannot delete: %s"), err.getMessage()), failed);
			return new Pair<> (DelStatus.FAILED, null);
			}
		DepSnapshot<D> deps = d_cb.takeDependencySnapshot();
		Map<O,O> chosen = new LinkedIdentityHashMap<>();
		if (confirmDel && !confirm (parent, objs, deps, chosen))
			return new Pair<> (DelStatus.CANCELLED, null);
		return finish (objs, deps, chosen, true);
		}

	private Pair<DelStatus,Runnable> finish (Collection<? extends O> objs, DepSnapshot<D> deps, Map<O,O> chosen, boolean removeContained)
		{
		Plan p = plan (objs, deps, chosen, removeContained);
		DelInfo<D,O> info = new DelInfo<> (p.del, p.repl, deps);
		Collection<? extends O> addObjs;
		try
			{
			addObjs = d_cb.gatherAddObjs (info);
			}
		catch (CancelledException e)
			{
			return new Pair<> (DelStatus.CANCELLED, null);
			}
		List<O> restoreSel = List.copyOf (objs);
		return new Pair<> (DelStatus.SUCCESS, () -> d_cb.performDelete (restoreSel, info, addObjs, p.undoable));
		}

	/** Shows what goes and lets the user pick replacements; false when cancelled. */
	private boolean confirm (Window parent, Collection<? extends O> objs, DepSnapshot<D> deps, Map<O,O> chosen)
		{
		Plan first = plan (objs, deps, chosen, true);
		guiDialog dlg = new guiDialog (parent, Intl.intl ("Delete"), guiDialog.OK | guiDialog.CANCEL);
		guiPanel pane = dlg.getDialogPane();
		guiPanel rows = new guiPanel();
		rows.setLayout (new BoxLayout (rows, BoxLayout.Y_AXIS));
		rows.add (new JLabel (String.format (Intl.intl ("Delete these %d object(s)?"), objs.size())));
		DefaultListModel<String> main = new DefaultListModel<>();
		objs.forEach (o -> main.addElement (label (o)));
		rows.add (new JScrollPane (new JList<> (main)));
		JLabel extraLbl = new JLabel (Intl.intl ("These objects are deleted with them:"));
		DefaultListModel<String> extra = new DefaultListModel<>();
		JScrollPane extraPane = new JScrollPane (new JList<> (extra));
		JLabel undoLbl = new JLabel (Intl.intl ("This deletion cannot be undone."));
		Predicate<? super O> show = d_cb.getUiDependentObjFilter();
		Runnable refresh = () ->
			{
			Plan p = plan (objs, deps, chosen, true);
			extra.clear();
			p.extra().stream().filter (o -> show == null || show.test (o)).forEach (o -> extra.addElement (label (o)));
			extraLbl.setVisible (!extra.isEmpty());
			extraPane.setVisible (!extra.isEmpty());
			undoLbl.setVisible (!p.undoable);
			dlg.pack();
			};
		for (Map.Entry<O,List<Dependency<D,?,?,?>>> e : first.strong.entrySet())
			{
			List<O> cands = candidates (e.getKey(), e.getValue(), first);
			if (cands.isEmpty())
				continue;
			guiComboBox<O> combo = d_cb.newComboBox (cands, Intl.intl ("<delete the objects using it>"));
			combo.setSelectedItem (null);
			combo.addActionListener (ev ->
				{
				chosen.put (e.getKey(), (O)combo.getSelectedItem());
				refresh.run();
				});
			guiPanel row = new guiPanel (new BorderLayout (6, 0));
			row.add (new JLabel (String.format (Intl.intl ("%s is used by %d object(s). Replace it with:"), label (e.getKey()), e.getValue().size())), BorderLayout.WEST);
			row.add (combo, BorderLayout.CENTER);
			rows.add (row);
			}
		rows.add (extraLbl);
		rows.add (extraPane);
		rows.add (undoLbl);
		pane.add (rows, BorderLayout.CENTER);
		refresh.run();
		return dlg.doModal() == guiDialog.OK;
		}

	public DelStatus headlessDelete (D md, Collection<? extends O> objs, boolean removeContainedObjs)
		{
		return headlessDelete (md, objs, removeContainedObjs, o -> {});
		}

	/** Deletes objs without asking; objects that cannot be deleted go to failedDeletions and stay. */
	public DelStatus headlessDelete (D md, Collection<? extends O> objs, boolean removeContainedObjs, Consumer<? super O> failedDeletions)
		{
		List<O> failed = new ArrayList<>();
		firstError (objs, failed);
		failed.forEach (failedDeletions);
		List<O> ok = new ArrayList<>(objs);
		ok.removeAll (failed);
		if (ok.isEmpty())
			return failed.isEmpty() ? DelStatus.NOTHING_TO_DELETE : DelStatus.FAILED;
		Pair<DelStatus,Runnable> r = finish (ok, d_cb.takeDependencySnapshot(), Map.of(), removeContainedObjs);
		if (r.v1 != DelStatus.SUCCESS)
			return r.v1;
		r.v2.run();
		return failed.isEmpty() ? DelStatus.SUCCESS : DelStatus.FAILED;
		}
	}
