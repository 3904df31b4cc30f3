package evdator.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/**
 * Combo box of model objects (from an object source), kept in step with the model: when objects of
 * its type are added, removed or changed, the choices are rebuilt and the selection kept. The
 * rebuild holds the update lock, so property connections sharing it ignore the combo's own changes.
 */
public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_md;
	private final ObjSource<T> d_src;
	private final Semaphore d_lock = new Semaphore(1);
	private boolean d_hasNull;

	/** All objects of type in the model. */
	public MerlinComboBox(EvdatorData md, Class<T> type) {
		this(md, ObjSources.fromModelRobust(md, type, null));
	}

	/** All objects of type in the model, after the special values. */
	@SafeVarargs
	public MerlinComboBox(EvdatorData md, Class<T> type, T... specialValues) {
		this(md, ObjSources.fromModelRobust(md, type, null, Predicates.alwaysTrue(), obj -> 0, null, specialValues));
	}

	public MerlinComboBox(EvdatorData md, ObjSource<T> src) {
		d_md = md;
		d_src = src;
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			@SuppressWarnings("unchecked")
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				String text = value == null && !d_hasNull ? null : d_src.format().apply((T) value, false);
				setText(text == null || text.isEmpty() ? " " : text);
				int style = value == null ? 0 : d_src.getFontStyle((T) value);
				if (style != 0)
					setFont(getFont().deriveFont(style & (Font.BOLD | Font.ITALIC)));
				return this;
			}
		});
		reload();
		setModified(false);
		md.getEvents().addObserver(this);
	}

	/** The lock held while the choices are rebuilt. */
	public Semaphore getUpdateLock() {
		return d_lock;
	}

	/** Rebuilds the choices from the source; the selected object stays selected while it is offered. */
	public void reload() {
		boolean locked = d_lock.tryAcquire();
		try {
			Object sel = getSelectedItem();
			List<T> objs = d_src.getObjs();
			d_hasNull = objs.contains(null);
			DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new Vector<>(objs));
			model.setSelectedItem(objs.contains(sel) ? sel : null);
			boolean modified = isModified();
			setModel(model);
			setModified(modified);
		} finally {
			if (locked)
				d_lock.release();
		}
	}

	/** An object the choices do not hold yet (observers of a model change are told in turn) is looked for after a reload. */
	@Override
	public void setSelectedItem(Object obj) {
		if (obj != null && getModel() instanceof DefaultComboBoxModel<T> m && m.getIndexOf(obj) < 0)
			reload();
		super.setSelectedItem(obj);
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_src.getType()) || events.isChanged(d_md, EvdatorData.MODEL_RESET)
			|| events.isChanged(d_md, EvdatorData.MODEL_LOADED)) {
			if (EventQueue.isDispatchThread())
				reload();
			else
				EventQueue.invokeLater(this::reload);
		}
	}
}
