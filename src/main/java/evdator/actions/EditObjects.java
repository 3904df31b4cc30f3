/*
 * Opens a manager dialog over every object of type T under a composite. run obtains the composite
 * from d_getRoot and passes null as the initial object. editObject builds a comparator and a
 * CompositeManager, then defers the dialog callback through md.uiLater. CompositeManager
 * re-flattens the composite on each getSorted and size call, so it always reflects the current
 * contents.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.util.MerlinUtil;

/**
 * Functionality for showing a dialog that allows managing the objects of a composite all at once.
 */
public class EditObjects<T extends IMerlinObj> extends AMerlinOp {
	private final TypedProp<String>						d_propName;
	/**
	 * Looks up the root composite from the current data each time the action runs, rather than
	 * holding one fixed composite.
	 */
	private final Function<EvdatorData, Composite<? super T>>	d_getRoot;
	/**
	 * Receives the manager and the initial object, which is null when started through run.
	 */
	private final BiConsumer<CompositeManager<T>,T>		d_createDlg;
	private final Class<T>								d_clazz;
	
	public EditObjects(
		TypedProp<String> propName,
		Function<EvdatorData, Composite<? super T>> getRoot,
		BiConsumer<CompositeManager<T>,T> createDlg,
		Class<T> clazz)
	{
		d_propName = propName;
		d_getRoot = getRoot;
		d_createDlg = createDlg;
		d_clazz = clazz;
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Composite<? super T> group = d_getRoot.apply(md);
		editObject(
			app, md,
			null, // init
			d_propName,
			group,
			d_createDlg,
			d_clazz);
	}
	
	public static <T extends IMerlinObj,TDlg extends ManagerDlg<?,?>>
		 void editObject(
			EvdatorApp app,
			EvdatorData md,
			T init,
			TypedProp<String> propName,
			Composite<? extends IMerlinObj> group, 
			BiConsumer<CompositeManager<T>,T> createDlg,
			Class<T> clazz)
	{
		Runnable runner = new Runnable() {
			@Override public void run() {
				Comparator<T> cmp = new Comparator<>() {
					@Override public int compare(T o1, T o2) {
						// Objects without the property sort as an empty string, ahead of named
						// ones; case is ignored, so "alpha" comes before "Beta".
						String n1 = o1.getWithDetails(propName).orElse("");
						String n2 = o2.getWithDetails(propName).orElse("");
						return n1.compareToIgnoreCase(n2);
					}
				};
				CompositeManager<T> mgr = new CompositeManager<>(
					group,
					cmp,
					clazz);
				createDlg.accept(mgr, init);
			}
		};
		// The manager and the dialog are built later through uiLater, not during this call.
		md.uiLater(runner);
	}
	

	public static class CompositeManager<T extends IMerlinObj> implements ManagerDlg.IManager<T> {
		private final Composite<?>	d_objs;
		private final Class<T>		d_clazz;
		private final Comparator<T> d_cmp;
		
		public CompositeManager(Composite<?> objs, Comparator<T> cmp, Class<T> clazz) {
			d_objs = objs;
			d_clazz = clazz;
			d_cmp = cmp;
		}
		
		@Override public String describe(T obj) {
			return MerlinUtil.getName(obj);
		}
		
		@Override public Collection<T> getSorted() {
			// Copies the flattened objects into a new list before sorting, so the composite itself
			// is never reordered.
			List<T> sorted = new ArrayList<>(d_objs.flatten(d_clazz));
			Collections.sort(sorted, d_cmp);
			return sorted;
		}
		
		@Override public int size() {
			return d_objs.flatten(d_clazz).size();
		}
		
	}
}
