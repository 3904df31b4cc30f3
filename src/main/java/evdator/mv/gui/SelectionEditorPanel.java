package evdator.mv.gui;

import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TypedProp;

import evdator.actions.CompElementActions;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.ISelectionTab;
import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**
 * Editor of the selected objects, made of sections ({@link EditorPanel}s) laid out in a row. When
 * the selection changes, the sections that apply to it are chosen anew ({@link #getActivePanels})
 * and bound to the selected objects; other changes of the model reach the bound sections, which
 * refresh their controls.
 *
 * @param <T> the kind of feature components (ribbons or tabs) adding sections
 */
public abstract class SelectionEditorPanel<T> extends APropEditPanel<MerlinProps> implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	protected final EvdatorData d_md;
	private final Supplier<? extends Collection<? extends T>> d_ribbons;
	protected List<EditorPanel> d_activePanels = new ArrayList<>();

	/**
	 * @param md the model
	 * @param ribbons the feature components adding sections (asked each time the selection changes)
	 */
	protected SelectionEditorPanel(EvdatorData md, Supplier<? extends Collection<? extends T>> ribbons)
	{
		d_md = md;
		d_ribbons = ribbons;
		md.getEvents().addObserver(this);
	}

	/** The sections for the selected objects objs. */
	protected abstract List<EditorPanel> getActivePanels(Set<IMerlinObj> objs);

	/** Binds the sections that apply to the current selection. */
	protected void updatePanels()
	{
		for (EditorPanel panel : d_activePanels)
			panel.release();
		Set<IMerlinObj> objs = d_md.selection.getSelected(IMerlinObj.class);
		List<EditorPanel> panels = new ArrayList<>(new LinkedHashSet<>(getActivePanels(objs)));
		List<IMerlinObj> bound = Collections.unmodifiableList(new ArrayList<>(objs));
		for (EditorPanel panel : panels)
			panel.bind(bound);
		d_activePanels = panels;
	}

	/** Puts the active sections in a row, separated by lines. */
	protected void updateLayout()
	{
		EventQueue.invokeLater(() -> {
			removeAll();
			for (EditorPanel panel : d_activePanels)
			{
				addSeparator();
				addSection(panel);
			}
			revalidate();
			repaint();
		});
	}

	/** The sections of the feature components that apply to the selection (by its properties). */
	protected List<EditorPanel> loadEditorsFromRibbons(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
	{
		List<EditorPanel> panels = new ArrayList<>();
		for (T ribbon : d_ribbons.get())
		{
			if (ribbon instanceof ISelectionRibbon r && r.isEnabled(shared, unshared))
				panels.addAll(r.getSections());
			else if (ribbon instanceof ISelectionTab t && t.isEnabled(shared, unshared))
				panels.addAll(t.getSections());
		}
		return panels;
	}

	/** The objects of objs that are of type. */
	protected static <X> List<X> filter(Collection<?> objs, Class<X> type)
	{
		List<X> result = new ArrayList<>();
		for (Object obj : objs)
			if (type.isInstance(obj))
				result.add(type.cast(obj));
		return result;
	}

	/** Sets the property of objs to val as one undo step named actionName. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setPropRecursive(String actionName, CompElementActions.IObjectProp prop, Collection<? extends IMerlinObj> objs, Object val)
	{
		PropConnections.setPropRecursive(actionName, prop, objs, val);
	}

	@Override
	public void update(Events events)
	{
		Runnable r = () -> {
			if (events.getEvents(Object.class).containsChange(EvdatorData.SELECTION_CHANGED)
				|| events.isChanged(d_md, EvdatorData.MODEL_RESET) || events.isChanged(d_md, EvdatorData.MODEL_LOADED))
			{
				updatePanels();
				updateLayout();
			}
			else
				for (EditorPanel panel : new ArrayList<>(d_activePanels))
					panel.update(events);
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			EventQueue.invokeLater(r);
	}

	/** A section of the editor: controls connected to properties of the bound objects. */
	public static class EditorPanel extends guiPanel implements PropConnections.IPropConnection
	{
		private static final long serialVersionUID = 1L;

		private final List<PropConnections.IPropConnection> d_conns = new ArrayList<>();
		private Collection<IMerlinObj> d_objs = Collections.emptyList();

		public EditorPanel()
		{
		}

		public EditorPanel(LayoutManager layout)
		{
			super(layout);
		}

		/** A section with a title (its name, e.g. for a tab). */
		public EditorPanel(String title)
		{
			setName(title);
		}

		public void addConnection(PropConnections.IPropConnection conn)
		{
			d_conns.add(conn);
			if (!d_objs.isEmpty())
				conn.bind(d_objs);
		}

		public void addConnections(Collection<? extends PropConnections.IPropConnection> conns)
		{
			for (PropConnections.IPropConnection conn : conns)
				addConnection(conn);
		}

		/** The objects the section is bound to. */
		public Collection<IMerlinObj> getObjects()
		{
			return d_objs;
		}

		/** True while no objects are bound; there is then nothing to commit. */
		protected boolean isDataEmpty()
		{
			return d_objs.isEmpty();
		}

		@Override
		public void bind(Collection<IMerlinObj> objs)
		{
			d_objs = objs == null ? Collections.emptyList() : objs;
			for (PropConnections.IPropConnection conn : d_conns)
				conn.bind(d_objs);
		}

		@Override
		public void release()
		{
			d_objs = Collections.emptyList();
			for (PropConnections.IPropConnection conn : d_conns)
				conn.release();
		}

		@Override
		public void commit()
		{
			if (isDataEmpty())
				return;
			for (PropConnections.IPropConnection conn : d_conns)
				conn.commit();
		}

		@Override
		public void update(Events events)
		{
			for (PropConnections.IPropConnection conn : new ArrayList<>(d_conns))
				conn.update(events);
		}
	}
}
