package evdator.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import thunderheadeng.gui.CrashCatcher;

import evdator.EvdatorApp;

/**
 * A named Swing action around a {@link MerlinOp}: menu item, toolbar button and key binding. The
 * text has the form {@code "&Name,K,Short description,Long description"}: '&' marks the mnemonic,
 * K is the letter of the Ctrl accelerator ('-' for none) and the long description defaults to the
 * short one. The hook is enabled while its operation is.
 */
public class UIHook extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/** run flag: the operation is queued on the event thread instead of run at once */
	public static final int RUN_LATER = 1;
	/** run flag: the run is not written to the action log and shows no wait cursor */
	public static final int QUIET = 16;

	/** second accelerator of a hook (e.g. Backspace beside Delete) */
	public static final String ACCELERATOR_KEY_2 = "AcceleratorKey1";

	private final MerlinOp d_op;
	private final int d_flags;
	private final transient List<JComponent> d_registered = new ArrayList<>();

	public UIHook(MerlinOp op, String text) {
		this(op, text, null, 0);
	}

	public UIHook(MerlinOp op, String text, Icon icon) {
		this(op, text, icon, 0);
	}

	public UIHook(MerlinOp op, String text, Icon icon, int flags) {
		d_op = op;
		d_flags = flags;
		String[] parts = (text == null ? "" : text).split(",", 4);
		setName(parts[0]);
		if (parts.length > 1 && parts[1].length() == 1 && Character.isLetterOrDigit(parts[1].charAt(0)))
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(parts[1].charAt(0))), InputEvent.CTRL_DOWN_MASK));
		if (parts.length > 2) {
			setShortDesc(parts[2]);
			setLongDesc(parts.length > 3 ? parts[3] : parts[2]);
		}
		if (icon != null)
			putValue(SMALL_ICON, icon);
		super.setEnabled(op.isEnabled());
		op.addPropertyChangeListener(e -> {
			if ("enabled".equals(e.getPropertyName()))
				super.setEnabled(op.isEnabled());
		});
	}

	public MerlinOp getMerOp() { return d_op; }

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && d_op.isEnabled();
	}

	/** Sets the shown name; an '&' marks the mnemonic letter. */
	public void setName(String name) {
		int amp = name.indexOf('&');
		if (amp >= 0 && amp + 1 < name.length()) {
			name = name.substring(0, amp) + name.substring(amp + 1);
			putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(name.charAt(amp))));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
		} else {
			putValue(MNEMONIC_KEY, null);
		}
		putValue(NAME, name);
	}

	public String getName() { return (String) getValue(NAME); }

	public void setShortDesc(String desc) { putValue(SHORT_DESCRIPTION, desc); }

	public void setLongDesc(String desc) { putValue(LONG_DESCRIPTION, desc); }

	public KeyStroke getKeyStroke() { return (KeyStroke) getValue(ACCELERATOR_KEY); }

	public void setKeyStroke(KeyStroke ks) {
		List<JComponent> comps = new ArrayList<>(d_registered);
		comps.forEach(this::unregister);
		putValue(ACCELERATOR_KEY, ks);
		d_registered.clear();
		comps.forEach(this::registerUIComponent);
	}

	public JMenuItem getMenuItem() {
		return new JMenuItem(this);
	}

	/** Binds the hook's accelerators in comp, so they work while focus is anywhere in its window. */
	public void registerUIComponent(JComponent comp) {
		for (Object key : new Object[] { ACCELERATOR_KEY, ACCELERATOR_KEY_2 })
			if (getValue((String) key) instanceof KeyStroke ks)
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, this);
		comp.getActionMap().put(this, this);
		if (!d_registered.contains(comp))
			d_registered.add(comp);
	}

	private void unregister(JComponent comp) {
		for (Object key : new Object[] { ACCELERATOR_KEY, ACCELERATOR_KEY_2 })
			if (getValue((String) key) instanceof KeyStroke ks)
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(ks);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isEnabled())
			return;
		// a hook around an on/off action (its hotkey) switches it over
		if (d_op instanceof AMerlinBoolAction toggle)
			toggle.setSelected(!toggle.isSelected());
		run(getComponent(e), getName(), d_op, d_flags);
	}

	/** The component an event came from; for an item of a popup menu, the popup's invoker. */
	public static Component getComponent(EventObject e) {
		if (e == null || !(e.getSource() instanceof Component c))
			return null;
		Component comp = c;
		while (comp instanceof JMenuItem && comp.getParent() instanceof JPopupMenu popup && popup.getInvoker() != null)
			comp = popup.getInvoker();
		return comp;
	}

	/**
	 * Runs op on the event thread with the application's model. title names the run in the action
	 * log; c is the component that asked for it. A CancellationException ends the run quietly.
	 */
	public static void run(Component c, String title, MerlinOp op, int flags) {
		Runnable task = () -> runNow(title, op, flags);
		if ((flags & RUN_LATER) != 0)
			EventQueue.invokeLater(task);
		else if (EventQueue.isDispatchThread())
			task.run();
		else {
			try {
				EventQueue.invokeAndWait(task);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				EvdatorApp.crash(e.getCause());
			}
		}
	}

	private static void runNow(String title, MerlinOp op, int flags) {
		EvdatorApp app = EvdatorApp.getApp();
		if (app == null)
			return;
		boolean quiet = (flags & QUIET) != 0;
		if (!quiet && title != null)
			CrashCatcher.logAction(title);
		if (!quiet)
			app.beginWaitCursor();
		try {
			op.run(app, app.getData());
		} catch (CancellationException e) {
			// the user stopped the operation
		} finally {
			if (!quiet)
				app.endWaitCursor();
		}
	}

	/** Loads an icon from the class path; null if there is no such resource. */
	public static Icon loadIcon(String path) {
		URL url = UIHook.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
