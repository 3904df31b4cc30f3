package evdator.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Base of the program's operations. Subclasses give {@link #run}; the enabled state is kept here and
 * every UIHook built around the operation follows it.
 */
public abstract class AMerlinOp implements MerlinOp {
	private static final Logger LOGGER = Logger.getLogger(AMerlinOp.class.getName());

	private final PropertyChangeSupport d_pcs = new PropertyChangeSupport(this);
	private boolean d_enabled = true;

	@Override
	public boolean isEnabled() { return d_enabled; }

	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		// no old value: hooks may have taken their state from an overridden isEnabled()
		d_pcs.firePropertyChange("enabled", null, enabled);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		d_pcs.addPropertyChangeListener(listener);
	}

	/** Runs this operation now, with c as the component that asked for it. */
	public void run(Component c) {
		UIHook.run(c, getClass().getName(), this, 0);
	}

	/**
	 * Runs task on a worker thread while the model is read-locked and a progress window (titled
	 * title, with a Cancel button that cancels progress) blocks the user. Events keep being handled.
	 *
	 * @return the task's result; empty if it was cancelled or failed (a failure is shown)
	 */
	protected <T> Optional<Nullable<T>> execLongReadTaskNoThrow(EvdatorApp app, EvdatorData md, String title,
		TaskProgress progress, Callable<T> task)
	{
		Object[] outcome = new Object[2];
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		JDialog dlg = new JDialog(app.getActiveFrame(), title, java.awt.Dialog.ModalityType.MODELESS);
		JPanel pane = new JPanel(new BorderLayout(6, 6));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JButton cancel = new JButton(Intl.intl("Cancel"));
		cancel.addActionListener(e -> progress.cancel());
		JLabel msg = new JLabel(title);
		pane.add(msg, BorderLayout.NORTH);
		pane.add(bar, BorderLayout.CENTER);
		Timer poll = new Timer(200, e -> {
			if (progress.getProgress() > 0) {
				bar.setIndeterminate(false);
				bar.setValue((int) Math.round(progress.getProgress() * 100));
			}
			if (!progress.getMessage().isEmpty())
				msg.setText(progress.getMessage());
		});
		pane.add(cancel, BorderLayout.EAST);
		dlg.setContentPane(pane);
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(app.getActiveFrame());
		Thread worker = new Thread(() -> {
			try (EvdatorData.ReadLock lock = md.lockRead()) {
				outcome[0] = task.call();
			} catch (Throwable t) {
				outcome[1] = t;
			} finally {
				EventQueue.invokeLater(() -> {
					poll.stop();
					dlg.dispose();
					loop.exit();
				});
			}
		}, title);
		app.getActiveFrame().setEnabled(false);
		dlg.setVisible(true);
		poll.start();
		worker.start();
		loop.enter();
		app.getActiveFrame().setEnabled(true);
		Throwable failure = (Throwable) outcome[1];
		if (failure == null)
			return Optional.of(new Nullable<>((T) outcome[0]));
		if (!(failure instanceof CancelledException || failure instanceof CancellationException)) {
			LOGGER.log(Level.WARNING, title, failure);
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("%s failed:\n%s"), title, failure.getMessage() != null ? failure.getMessage() : failure.toString()),
				title, JOptionPane.ERROR_MESSAGE);
		}
		return Optional.empty();
	}
}
