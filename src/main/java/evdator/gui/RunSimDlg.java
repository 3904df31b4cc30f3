/*
 * Collects a simulation's output twice: as plain text in a synchronized StringBuilder, which is
 * what gets saved, and as styled text in a pane that is changed only on the event thread. The
 * state and the warning flag are volatile fields that any thread may set; every change queues
 * showState, which works out the progress bar, the buttons and the status text from them. Buttons
 * forward to the registered DlgListeners, and closing the window reports a cancel.
 * createLogHandler feeds java.util.logging records into the same log.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.guiDialog;

import evdator.Intl;

/**
 * Window of a simulation run: the solver's output as a log (warnings in red), the run's state, and
 * buttons to stop the run, save the log and close. The log and state may be written from any
 * thread; the window follows on the event thread.
 */
public class RunSimDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** States given to {@link #setState(int)}. */
	public static final int STARTING = 0, RUNNING = 1, STOPPED = 2, DONE = 3;

	/** Told when the user presses a button of the window. */
	public interface DlgListener {
		void actionOK(RunSimDlg dlg);

		void actionCancel(RunSimDlg dlg);

		void actionStop(RunSimDlg dlg);

		void actionLog(RunSimDlg dlg);
	}

	/**
	 * Guarded by its own monitor, because append and writeLogText may run on different threads.
	 */
	private final StringBuilder d_log = new StringBuilder();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private final JTextPane d_text = new JTextPane();
	private final JLabel d_status = new JLabel(" ");
	private final JProgressBar d_progress = new JProgressBar();
	private final JButton d_stopBtn = new JButton(Intl.intl("Stop"));
	private final JButton d_logBtn = new JButton(Intl.intl("Save Log..."));
	private final JButton d_okBtn = new JButton(Intl.intl("OK"));
	private final SimpleAttributeSet d_warnAttrs = new SimpleAttributeSet();
	/**
	 * Volatile so that showState on the event thread sees a state set by the run's thread.
	 */
	private volatile int d_state = STARTING;
	private volatile boolean d_warning;

	public RunSimDlg(JFrame parent) {
		super(parent, Intl.intl("Run Simulation"), 0);
		d_text.setEditable(false);
		StyleConstants.setForeground(d_warnAttrs, new Color(0xC0, 0, 0));
		JScrollPane sp = new JScrollPane(d_text);
		sp.setPreferredSize(new Dimension(640, 400));
		JPanel top = new JPanel(new BorderLayout(6, 0));
		top.add(d_status, BorderLayout.CENTER);
		top.add(d_progress, BorderLayout.EAST);
		getDialogPane().setLayout(new BorderLayout(0, 6));
		getDialogPane().add(top, BorderLayout.NORTH);
		getDialogPane().add(sp, BorderLayout.CENTER);
		d_stopBtn.addActionListener(e -> fire(l -> l.actionStop(this)));
		d_logBtn.addActionListener(e -> fire(l -> l.actionLog(this)));
		// OK tells the listeners first, then hides and disposes the window.
		d_okBtn.addActionListener(e -> {
			fire(l -> l.actionOK(this));
			setVisible(false);
			dispose();
		});
		setButtons(new JComponent[] { d_stopBtn, d_logBtn, d_okBtn });
		addDlgListener(new AbstractDlgListener() {
			@Override
			public void closePressed() {
				fire(l -> l.actionCancel(RunSimDlg.this));
			}
		});
		setResizable(true);
		// At STARTING this makes the bar indeterminate, enables Stop and disables OK.
		showState();
	}

	public void addListener(DlgListener l) {
		d_listeners.add(l);
	}

	private void fire(Consumer<DlgListener> call) {
		// Iterating over a copy keeps a listener that adds another listener during the call from
		// breaking the loop.
		new ArrayList<>(d_listeners).forEach(call);
	}

	public void setTitleFromPath(String path) {
		EventQueue.invokeLater(() -> setTitle(String.format(Intl.intl("Run Simulation - %s"), path)));
	}

	public void printToLog(String msg) {
		append(msg, null);
	}

	public void printToWarn(String msg) {
		append(msg, d_warnAttrs);
	}

	private void append(String msg, SimpleAttributeSet attrs) {
		// The newline is added here, so callers pass each message without one.
		String line = msg + "\n";
		synchronized (d_log) {
			d_log.append(line);
		}
		// Queued events run in the order they were queued, so lines appear in the order of the
		// invokeLater calls.
		EventQueue.invokeLater(() -> {
			StyledDocument doc = d_text.getStyledDocument();
			try {
				doc.insertString(doc.getLength(), line, attrs);
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
			// Moving the caret to the end scrolls the pane to the newest line.
			d_text.setCaretPosition(doc.getLength());
		});
	}

	/** The whole log as text. */
	public void writeLogText(PrintStream ps) {
		synchronized (d_log) {
			// Lines enter d_log whole under this lock, so the printed text never ends in half a
			// line.
			ps.print(d_log);
		}
		ps.flush();
	}

	/** 0 starting, 1 running, 2 stopped, 3 done. */
	public void setState(int state) {
		d_state = state;
		EventQueue.invokeLater(this::showState);
	}

	private void showState() {
		int state = d_state;
		// Only STARTING and RUNNING count as busy; any other value is shown as finished.
		boolean busy = state == STARTING || state == RUNNING;
		d_progress.setIndeterminate(busy);
		// For example, DONE gives a full bar, Stop disabled and OK enabled.
		d_progress.setValue(busy ? 0 : 100);
		d_stopBtn.setEnabled(busy);
		d_okBtn.setEnabled(!busy);
		String text = switch (state) {
			case STARTING -> Intl.intl("Preparing...");
			case RUNNING -> Intl.intl("Running...");
			case STOPPED -> Intl.intl("Stopped");
			// Besides DONE, any value other than the four states ends here too; the warning flag
			// changes only this text.
			default -> d_warning ? Intl.intl("Done with warnings") : Intl.intl("Done");
		};
		d_status.setText(text);
	}

	public void setWarningState(boolean warning) {
		d_warning = warning;
		EventQueue.invokeLater(this::showState);
	}

	public boolean getWarningState() {
		return d_warning;
	}

	public void beginWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	/** A logging handler writing the records it gets to this window (warnings and worse in red). */
	public Handler createLogHandler() {
		return new Handler() {
			private final SimpleFormatter d_fmt = new SimpleFormatter();

			@Override
			public void publish(LogRecord record) {
				if (record == null || !isLoggable(record))
					return;
				// formatMessage yields only the localized message with its parameters filled in,
				// without the time and level header that format would add.
				String msg = d_fmt.formatMessage(record);
				// Levels are compared by number, so WARNING (900) and SEVERE (1000) are shown in
				// red.
				if (record.getLevel().intValue() >= Level.WARNING.intValue())
					printToWarn(msg);
				else
					printToLog(msg);
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
	}
}
