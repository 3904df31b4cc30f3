/* Stand-in for the framework's advanced search dialog (thunderheadeng.gui.dialogs): the user picks an
 * object type, one of its properties and a test on the property's value (the property's comparison
 * editor); Find lists the matching objects (of the given objects, or of the whole model), which can
 * then be selected one after another or all at once. */
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import thunderheadeng.Intl;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

@SuppressWarnings ({"unchecked", "rawtypes"})
public class FindAdvancedDialog<D,O> extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	/** A held read lock of the data; closing releases it. */
	public interface IReadLock extends AutoCloseable
		{
		@Override
		void close ();
		}

	/** What the search needs of the program. */
	public interface IAppCallback<D,O>
		{
		D getDomain ();
		IReadLock getReadLock ();
		/** Selects one object (as one undoable step named undoMsg). */
		Consumer<O> selectNext (String undoMsg);
		Collection<?> getEntryPointChildren ();
		Collection<O> getFlatDescendentsIfComposite (Object obj);
		ConvexHull[] getVisibleFloorHulls ();
		boolean isVisible (O obj, ConvexHull[] visibleFloorHulls);
		Class<O> getObjType ();
		PropValue<?> getPropValWithDetails (O obj, IDisplayProp<?> prop);
		AObjsList<O> makeObjsList (String desc, boolean linkSelection, boolean autoSort, Collection<? extends O> objs);
		void selectAllSearchResults (List<O> objs, String undoMsg);
		IPropComparisonEd<?,?> getPropertyEditor (Class<?> type, IDisplayProp<?> prop, guiPanel propertiesPanel);
		/** The searchable object types. */
		ArrayList<Class<?>> getUnsortedObjTypes ();
		PropertyDefsFramework<?,?> getProps (Class<?> type);
		String getCategoryName (Class<?> type);
		}

	private record Choice<T> (T value, String label)
		{
		@Override
		public String toString ()
			{
			return label;
			}
		}

	private final IAppCallback<D,O> d_cb;
	private final Collection<? extends O> d_scope;
	private final JComboBox<Choice<Class<?>>> d_typeCb = new JComboBox<>();
	private final JComboBox<Choice<IDisplayProp<?>>> d_propCb = new JComboBox<>();
	private final guiPanel d_propertiesPanel = new guiPanel (new BorderLayout());
	private final guiCheckBox d_visibleOnly = new guiCheckBox (Intl.intl ("Visible objects only"));
	private final guiPanel d_resultsPanel = new guiPanel (new BorderLayout());
	private final JButton d_next = new JButton (Intl.intl ("Select Next"));
	private final JButton d_all = new JButton (Intl.intl ("Select All"));
	private IPropComparisonEd<?,?> d_editor;
	private List<O> d_results = List.of();
	private int d_nextIx;

	/** objs: the objects searched, or null for the whole model. */
	public FindAdvancedDialog (Window parent, String title, IAppCallback<D,O> callback, Collection<? extends O> objs)
		{
		super (parent, title, CLOSE);
		d_cb = callback;
		d_scope = objs;
		List<Class<?>> types = new ArrayList<>(callback.getUnsortedObjTypes());
		types.sort ((a, b) -> String.CASE_INSENSITIVE_ORDER.compare (callback.getCategoryName (a), callback.getCategoryName (b)));
		for (Class<?> t : types)
			d_typeCb.addItem (new Choice<> (t, callback.getCategoryName (t)));
		d_typeCb.addActionListener (e -> fillProps());
		d_propCb.addActionListener (e -> showEditor());

		JButton find = new JButton (Intl.intl ("Find"));
		find.addActionListener (e -> find());
		d_next.addActionListener (e -> selectNext());
		d_all.addActionListener (e -> d_cb.selectAllSearchResults (d_results, Intl.intl ("Select Search Results")));

		guiPanel query = new guiPanel();
		GridBagHelper gb = new GridBagHelper (query);
		gb.addRow (Intl.intl ("Object type:"), d_typeCb);
		gb.addRow (Intl.intl ("Property:"), d_propCb);
		gb.addRow (Intl.intl ("Value:"), d_propertiesPanel);
		gb.addRow (d_visibleOnly, find);
		gb.finalizeRows();
		JPanel buttons = new JPanel (new FlowLayout (FlowLayout.LEFT, 4, 0));
		buttons.add (d_next);
		buttons.add (d_all);
		d_resultsPanel.setPreferredSize (new Dimension (380, 260));
		JPanel results = new JPanel (new BorderLayout (0, 4));
		results.add (d_resultsPanel, BorderLayout.CENTER);
		results.add (buttons, BorderLayout.SOUTH);
		getDialogPane().add (query, BorderLayout.NORTH);
		getDialogPane().add (results, BorderLayout.CENTER);
		setResizable (true);
		fillProps();
		showResults();
		}

	private Class<?> type ()
		{
		Choice<Class<?>> c = (Choice<Class<?>>)d_typeCb.getSelectedItem();
		return c == null ? null : c.value();
		}

	/** The searchable properties of the chosen type, by name. */
	private void fillProps ()
		{
		d_propCb.removeAllItems();
		Class<?> type = type();
		if (type != null)
			{
			PropertyDefsFramework<?,?> defs = d_cb.getProps (type);
			List<Choice<IDisplayProp<?>>> props = new ArrayList<>();
			if (defs != null)
				for (TypedProp<?> p : defs.props())
					if (p instanceof IDisplayProp<?> dp && defs.getAttrComparisonEditor (p) != null)
						props.add (new Choice<> (dp, dp.getDisplayName()));
			props.sort ((a, b) -> String.CASE_INSENSITIVE_ORDER.compare (a.label(), b.label()));
			props.forEach (d_propCb::addItem);
			}
		showEditor();
		}

	private void showEditor ()
		{
		d_propertiesPanel.removeAll();
		Choice<IDisplayProp<?>> c = (Choice<IDisplayProp<?>>)d_propCb.getSelectedItem();
		d_editor = c == null ? null : d_cb.getPropertyEditor (type(), c.value(), d_propertiesPanel);
		if (d_editor != null)
			d_propertiesPanel.add (d_editor.getUi(), BorderLayout.CENTER);
		d_propertiesPanel.revalidate();
		d_propertiesPanel.repaint();
		pack();
		}

	/** The objects searched: the given ones, or every object of the model. */
	private Collection<O> candidates ()
		{
		Set<O> result = new LinkedHashSet<>();
		if (d_scope != null)
			result.addAll (d_scope);
		else
			for (Object child : d_cb.getEntryPointChildren())
				{
				if (d_cb.getObjType().isInstance (child))
					result.add ((O)child);
				result.addAll (d_cb.getFlatDescendentsIfComposite (child));
				}
		return result;
		}

	private void find ()
		{
		Class<?> type = type();
		Choice<IDisplayProp<?>> c = (Choice<IDisplayProp<?>>)d_propCb.getSelectedItem();
		if (type == null || c == null || d_editor == null)
			return;
		Predicate<PropValue<?>> test = (Predicate)d_editor.getPredicate();
		List<O> found = new ArrayList<>();
		try (IReadLock lock = d_cb.getReadLock())
			{
			ConvexHull[] hulls = d_visibleOnly.isSelected() ? d_cb.getVisibleFloorHulls() : null;
			for (O obj : candidates())
				if (type.isInstance (obj) && (hulls == null || d_cb.isVisible (obj, hulls)) && test.test (d_cb.getPropValWithDetails (obj, c.value())))
					found.add (obj);
			}
		d_results = found;
		d_nextIx = 0;
		showResults();
		}

	private void showResults ()
		{
		d_resultsPanel.removeAll();
		d_resultsPanel.add (new guiLabel (String.format (Intl.intl ("%d object(s) found"), d_results.size())), BorderLayout.NORTH);
		if (!d_results.isEmpty())
			d_resultsPanel.add (d_cb.makeObjsList ("", false, true, d_results), BorderLayout.CENTER);
		d_next.setEnabled (!d_results.isEmpty());
		d_all.setEnabled (!d_results.isEmpty());
		d_resultsPanel.revalidate();
		d_resultsPanel.repaint();
		}

	/** Selects the next found object, going round. */
	private void selectNext ()
		{
		if (d_results.isEmpty())
			return;
		O obj = d_results.get (d_nextIx);
		d_nextIx = (d_nextIx + 1) % d_results.size();
		d_cb.selectNext (Intl.intl ("Select Search Result")).accept (obj);
		}
	}
