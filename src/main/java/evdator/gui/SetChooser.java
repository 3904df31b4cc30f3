/*
 * Keeps the chosen set in a LinkedHashSet that is never null, and rebuilds the label and tooltip
 * through updateText on each setValue. Pressing the button runs choose, which shows a modal check
 * list of the source's objects. The panel of that check list rejects fewer than minCount ticks. On
 * OK the ticked set becomes the value and the value listeners are told. setValue alone tells no
 * listener, and getValue hands out a fresh list each time.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import thunderheadeng.gui.TypedCkBoxListPanel;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Button that shows a set of objects from an object source; pressing it opens a check list of the
 * source's objects to choose the set, which must hold at least minCount objects.
 */
public class SetChooser<T> extends JButton implements IValEditor<Collection<T>> {
	private static final long serialVersionUID = 1L;

	private final String d_title;
	private final String d_invalidMsg;
	private final int d_minCount;
	private final ObjSource<T> d_src;
	private final List<ChangeListener> d_listeners = new ArrayList<>();
	/**
	 * Insertion order is kept and duplicates are dropped.
	 */
	private Collection<T> d_value = new LinkedHashSet<>();

	public SetChooser(EvdatorData vd, String title, String invalidMsg, int minCount, ObjSource<T> src) {
		d_title = title;
		d_invalidMsg = invalidMsg;
		d_minCount = minCount;
		d_src = src;
		addActionListener(e -> choose());
		updateText();
	}

	private String format(T obj) {
		String s = d_src.format().apply(obj, false);
		// A null from the formatter becomes "" so that joining does not print the word null.
		return s != null ? s : "";
	}

	private void updateText() {
		String text = d_value.isEmpty() ? Intl.intl("<none>") : d_value.stream().map(this::format).collect(Collectors.joining(", "));
		// Text longer than 40 characters is cut to 37 and "..." is added: a 50-character list
		// shows as 40 characters, and the tooltip keeps the full text.
		setText(text.length() > 40 ? text.substring(0, 37) + "..." : text);
		setToolTipText(text);
	}

	private void choose() {
		TypedCkBoxListPanel<T> list = new TypedCkBoxListPanel<>(d_src.getType(), this::format);
		List<T> objs = new ArrayList<>(d_src.getObjs());
		// Removes the first null element, if there is one, so the check list gets no null item.
		objs.remove(null);
		list.setItems(objs);
		// The check list is given a copy of the value, so ticking boxes leaves d_value as it is
		// until OK.
		list.setSelection(new LinkedHashSet<>(d_value));
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(260, 300));
		guiPanel pnl = new guiPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// With minCount 0 even an empty selection passes; with minCount 2 a single tick
				// fails, and the warning shows only when showWarn is set.
				if (list.getSelection().size() >= d_minCount)
					return true;
				if (showWarn)
					JOptionPane.showMessageDialog(this, d_invalidMsg, d_title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		};
		pnl.add(sp, BorderLayout.CENTER);
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(pnl);
		if (dlg.doModal() == guiDialog.OK) {
			setValue(new LinkedHashSet<>(list.getSelection()));
			ChangeEvent evt = new ChangeEvent(this);
			// Only OK reaches this point. Iterating a copy lets a listener add listeners during
			// the event without a ConcurrentModificationException.
			new ArrayList<>(d_listeners).forEach(l -> l.stateChanged(evt));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<Collection<T>> getType() {
		// Collection.class is a raw Class, so it is cast through Class<?> to reach the generic
		// type.
		return (Class<Collection<T>>) (Class<?>) Collection.class;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Collection<T> getValue() {
		return new ArrayList<>(d_value);
	}

	@Override
	public void setValue(Collection<T> value) {
		// A null value clears the set. Copying drops duplicates and detaches the set from the
		// caller's collection.
		d_value = value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(value);
		updateText();
	}

	@Override
	public void addValueListener(ChangeListener listener) {
		d_listeners.add(listener);
	}
}
