/*
 * Adds a Run Simulation command to the simulation menu, the toolbar and a keyboard shortcut, plus
 * a results-menu command that opens the latest run log. Running saves the model, offers to delete
 * old outputs in each scenario's folder, opens a run dialog and checks the model for errors,
 * blocking in a secondary event loop while the user reviews them. If the check passes, a
 * background thread collects .prj data for every scenario under a read lock, writes and runs each
 * .prj file, and posts begin, per-scenario and end events back to the UI under a write lock. The
 * dialog log, fed by a root-logger handler, is then copied to a log file beside the model, which
 * the summary command opens.
 */
package evdator.feature.runsim;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.apache.commons.io.FilenameUtils;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CancelledException;
import evdator.actions.MerlinOp;
import evdator.actions.Save;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.ScenarioData;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.EvdatorEvents;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;
import evdator.io.contamx.RunUtil;
import evdator.mv.ModelView;

class RunSimulation implements IAppMenuItem, IAppToolbarButton, IHotkey<UIHook> {

	public static final Icon ICON = UIHook.loadIcon("evdator/icons/run16.png");

	/**
	 * Name of the log file written beside the model after each batch; the summary command opens it
	 * and the Save Log chooser offers it as the default name.
	 */
	public static final String OUTPUT_FILE_NAME = Intl.intl("log.txt");

	/**
	 * One hook is shared by the menu, the toolbar and the shortcut, so all three run the same
	 * RunSimulationOp.
	 */
	private final UIHook runHook = new UIHook(new RunSimulationOp(), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);

	private final Shortcut<UIHook> runShortcut = new Shortcut<>(
		new ShortcutInfo("runSimulation", ShortcutInfo.Category.SIMULATION),
		runHook
	);

	private final UIHook showSummaryFileHook = new UIHook(new ShowSummaryFileOp(), Intl.intl("&Show Summary File...,-,Show Summary File"), null);

	public RunSimulation() {}

	/**
	 * Positions 35 and 36 place the separator directly before the run item in the simulation
	 * group.
	 */
	@Override public void addMenuItems(GroupedSequence root) {
		var simulationMenu = root.getNode("simulation");
		simulationMenu.add(35, new JPopupMenu.Separator());
		simulationMenu.add(36, runHook);

		var resultsMenu = root.getNode("results");
		resultsMenu.add(100, showSummaryFileHook);
	}

	@Override public void addToolbarButtons(GroupedSequence root) {
		root.add(100, new JToolBar.Separator(null));
		root.add(101, runHook);
	}

	@Override public Shortcut<UIHook> getKeyboardShortcut() {
		return runShortcut;
	}

	/**
	 * Returns false because both commands open Swing dialogs.
	 */
	@Override public boolean isHeadless() {
		return false;
	}

	//NOTE: This method blocks until the model processing is complete
	// TODO: convert to async request?
	private static void processModel(EvdatorApp app, EvdatorData vd, Consumer<String> profileBegin, Runnable profileEnd) throws CancelledException {
		// profileBegin logs the message and restarts the timer; a CancelledException from the
		// check skips profileEnd, so an aborted run logs no timing line.
		profileBegin.accept(Intl.intl("Checking errors..."));
		thoroughCheckForErrors(app, vd);
		profileEnd.run();
	}

	// Expands composite errors into their individual child errors
	private static Stream<? extends SimError> flattenErrors(SimError err) {
		// Recursion expands nested composites down to leaves, e.g. composite {A, composite {B, C}}
		// yields A, B, C.
		if (err instanceof EntryPointFactory.CompositeSimError compError) {
			return compError.children.stream().flatMap(RunSimulation::flattenErrors);
		}
		return Stream.of(err);
	}

	/**
	 * RESULTS errors are filtered before flattening, so the type test applies to a composite as a
	 * whole, not to its children; the result is an unmodifiable list.
	 */
	public static Collection<? extends SimError> quickCheckForErrors(EvdatorData vd) throws CancelledException {
		return EntryPointFactory.get(vd).tvEntryPoint.getErrors(vd, vd).stream()
			.filter(e -> !e.type.equals(SimError.Type.RESULTS))
			.flatMap(RunSimulation::flattenErrors)
			.toList();
	}

	private static void thoroughCheckForErrors(EvdatorApp app, EvdatorData vd) throws CancelledException {
		// Copied into an ArrayList because the quick-check list cannot be added to; the dialog
		// appears only if the combined list is non-empty, otherwise the run simply proceeds.
		Collection<SimError> errors = new ArrayList<>(quickCheckForErrors(vd));
		errors.addAll(getDeepErrors(vd));
		if (!errors.isEmpty()) {
			promptToManageErrors(app, vd, errors);
		}
	}

	private static Collection<? extends SimError> getDeepErrors(EvdatorData md) {
		List<SimError> errors = new ArrayList<>();
		Consumer<SimError> addError = e -> {
			if (e != null) {
				errors.add(e);
			}
		};
		return errors;
	}

	// Shows the error dialog and waits for the user; throws if the simulation should not continue
	private static void promptToManageErrors(EvdatorApp app, EvdatorData vd, Collection<? extends SimError> errors) throws CancelledException {
		if (errors.isEmpty()) {
			return;
		}
		// Whether any critical error exists decides the title, message, buttons, severity and
		// whether the run may continue at all.
		Collection<? extends SimError> criticalErrors = theUtil.filter(errors, e -> e.level == SimError.Level.CRITICAL);
		theUtil.filter(errors, e -> e.level == SimError.Level.MODERATE);

		WarningReport<SimError> report = new WarningReport<>(
			SimError.class,
			new int[]{3, 0, 1, 2},
			new String[]{Intl.intl("Level"), Intl.intl("Message"), Intl.intl("How to Fix"), Intl.intl("Components")},
			1
		);
		// Every error becomes one report row, and the rows are sorted before the dialog is built
		// from the report.
		for (SimError error : errors) {
			report.addWarning(error);
		}
		report.sortWarnings(3, 1);

		// Buttons are bit values OR-ed into a mask: 2 is Investigate, 1 becomes Ignore, 8 cancels
		// and 0x10 stays hidden until investigation starts. With critical errors the mask is
		// 2|0x10 = 18, so no Ignore button exists; otherwise it is 2|1|8|0x10 = 27.
		int investigateBtn = 2;
		WarningDlg<SimError> errDialog = new WarningDlg<>(
			app.getActiveFrame(),
			!criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings"),
			!criticalErrors.isEmpty()
				? Intl.intl("The following issues might cause problems with the simulation. Critical errors must be fixed before continuing.")
				: Intl.intl("The following issues might cause problems with the simulation. What would you like to do?"),
			report,
			!criticalErrors.isEmpty() ? investigateBtn | 0x10 : investigateBtn | 1 | 8 | 0x10,
			!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING
		);

		// Hidden below until the user switches the dialog into investigate mode.
		JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
		resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));

		// The selection change runs as an undoable operation under the write lock, so the previous
		// selection can be restored with one undo.
		Consumer<List<IMerlinObj>> selectObjs = objs -> {
			MerlinOp selOp = new AMerlinOp() {
				@Override public void run(EvdatorApp app, EvdatorData vd) {
					try (EvdatorData.WriteLock lock = vd.lockWrite()) {
						Undo.begin(Intl.intl("Select Warning Objects"));
						Undo.insertUndoEntry_restoreSelection(vd);
						vd.selection.set(objs);
						Undo.end(vd);
					}
				}
			};
			UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
		};

		// Gathers the cause objects of the selected rows, warns if there are no rows or no
		// objects, then selects them and resets the view to that selection.
		resetToSelectedBtn.addActionListener(e -> {
			List<SimError> warnings = errDialog.getSelectedWarnings();
			if (warnings.isEmpty()) {
				JOptionPane.showMessageDialog(errDialog, Intl.intl("Select at least one row first."), Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			List<IMerlinObj> objs = warnings.stream().flatMap(se -> se.causeObjs.stream()).collect(Collectors.toList());
			if (objs.isEmpty()) {
				JOptionPane.showMessageDialog(errDialog, Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			selectObjs.accept(objs);
			ModelView mv = app.getModelView();
			mv.getResetViewToSelOp().run(UIHook.getComponent(e));
		});
		errDialog.getActionPanel().add(resetToSelectedBtn, 0);
		resetToSelectedBtn.setVisible(false);

		// Clearing the preferred size lets the button size itself to the new, possibly longer,
		// label.
		BiConsumer<Integer, String> changeBtnText = (i, text) -> {
			JButton btn = errDialog.getButton(i);
			if (btn == null) {
				return;
			}
			btn.setPreferredSize(null);
			btn.setText(text);
		};
		// Null-safe because a button absent from the mask has no component.
		BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) -> {
			JButton btn = errDialog.getButton(i);
			if (btn != null) {
				btn.setVisible(vis);
			}
		};

		setBtnVisible.accept(16, false);
		if (criticalErrors.isEmpty()) {
			// Buttons 1 and 8 exist only in the non-critical mask, so they are touched only inside
			// this guard.
			errDialog.getButton(1).setText(Intl.intl("Ignore"));
			errDialog.getButton(1).setToolTipText(Intl.intl("Ignore the errors and continue with the simulation."));
			errDialog.getButton(8).setToolTipText(Intl.intl("Cancel the simulation."));
		}
		changeBtnText.accept(investigateBtn, Intl.intl("Investigate"));
		errDialog.getButton(investigateBtn).setToolTipText(Intl.intl("Cancel the simulation and investigate errors."));

		// Drop errors whose cause objects were removed while the dialog is open
		IEventObserver cancelObserver = events -> {
			IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class, new Class<?>[0]);
			if (oevts.hasRemovedObjs()) {
				Set<IMerlinObj> removed = oevts.getRemovedObjs();
				errDialog.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
			}
		};
		vd.getEvents().addObserver(cancelObserver);

		// The secondary loop blocks this method until exit() while still dispatching events, so
		// the modeless dialog stays usable; the one-element array lets the listener record a flag
		// the method reads afterward.
		EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
		SecondaryLoop waitLoop = eq.createSecondaryLoop();
		boolean[] investigating = {false};

		// With only warnings the user must confirm first. Investigate mode then hides Ignore,
		// Cancel and Investigate, shows the select button and button 0x10, and makes row selection
		// select cause objects live; exiting the loop makes this method throw CancelledException
		// while the dialog stays open.
		errDialog.getButton(investigateBtn).addActionListener(e -> {
			if (criticalErrors.isEmpty()) {
				int opt = JOptionPane.showConfirmDialog(errDialog,
					Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),
					Intl.intl("Cancel Simulation?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (opt != JOptionPane.YES_OPTION) {
					return;
				}
			}
			resetToSelectedBtn.setVisible(true);
			setBtnVisible.accept(16, true);
			setBtnVisible.accept(investigateBtn, false);
			setBtnVisible.accept(8, false);
			setBtnVisible.accept(1, false);
			errDialog.setMessage(Intl.intl("Investigate the following errors:"));
			errDialog.getTable().getSelectionModel().addListSelectionListener(le -> {
				if (!le.getValueIsAdjusting()) {
					List<IMerlinObj> objs = errDialog.getSelectedWarnings().stream()
						.flatMap(se -> se.causeObjs.stream())
						.collect(Collectors.toList());
					if (objs.isEmpty()) {
						return;
					}
					selectObjs.accept(objs);
				}
			});
			investigating[0] = true;
			waitLoop.exit();
		});

		// Closing the dialog by any means unregisters the observer and releases the waiting loop.
		errDialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosed(WindowEvent e) {
				vd.getEvents().removeObserver(cancelObserver);
				waitLoop.exit();
			}
		});

		// The dialog must be shown before entering the loop, because the loop does not return
		// until a listener calls exit().
		errDialog.doModeless();
		waitLoop.enter();

		// Only status 1 (Ignore) with no critical errors and no investigation returns normally;
		// every other outcome, such as closing with critical errors present, cancels the run.
		int status = errDialog.getStatus();
		if (!investigating[0] && status == 1 && criticalErrors.isEmpty()) {
			return;
		}
		throw new CancelledException();
	}

	private static void getRuntimeErrors(EvdatorData vd, Collection<? extends IMerlinObj> objs, Consumer<SimError> addError) {
		for (IMerlinObj obj : objs) {
			for (SimError e : EntryPointFactory.get(obj).tvEntryPoint.getRuntimeErrors(vd, obj)) {
				addError.accept(e);
			}
			getRuntimeErrors(vd, obj.getChildren(), addError);
		}
	}

	private static class RunSimulationOp extends AMerlinOp {
		@Override public void run(EvdatorApp app, EvdatorData md) {
			var parentFrame = app.getActiveFrame();
			// A failed or declined save stops the run, so md.filename below names a saved model
			// file.
			if (!Save.saveToFile(app, md, false)) {
				return;
			}

			var scenarioInfo = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
			var vntsFile = new File(md.filename);
			String baseName = FilenameUtils.getBaseName(vntsFile.getPath());

			List<File> needToDeleteOldFiles = new ArrayList<>();
			Map<Map<TypedProp, Object>, File> scenarioPrjFiles = new HashMap<>();
			// Each scenario gets a folder beside the model named base name plus scenario name,
			// holding a .prj with the same name; e.g. base house and name -hot give
			// house-hot/house-hot.prj. The map keys files by the scenario's parameter map for
			// lookup on the worker thread.
			for (var scenario : scenarioInfo.getAllScenarios()) {
				var scenarioId = baseName + scenarioInfo.getNameFromMapping(md, scenario);
				var folder = new File(vntsFile.getParentFile(), scenarioId);
				var input = new File(folder, scenarioId + ".prj");
				scenarioPrjFiles.put(scenario, input);
				if (folder.exists()) {
					// Only existing outputs with these six extensions are collected; the .prj is
					// not, since it is rewritten anyway.
					String[] outputFileExtns = {".lfr", ".nfr", ".xrf", ".sqlite3", ".xlog", ".sim"};
					var existing = Arrays.stream(outputFileExtns)
						.map(extn -> new File(folder, scenarioId + extn))
						.filter(outputFile -> outputFile.exists())
						.toList();
					needToDeleteOldFiles.addAll(existing);
				}
			}

			if (!needToDeleteOldFiles.isEmpty()) {
				var msg = Intl.intl("Previous output files exist. Delete and continue?");
				var title = Intl.intl("Delete Old Output Files");
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
				// Results of delete() are not checked.
				needToDeleteOldFiles.forEach(f -> f.delete());
			}

			RunSimDlg dlg = new RunSimDlg(parentFrame);
			dlg.beginWaitCursor();
			// Attached to the root logger so INFO and higher records from any logger appear in the
			// dialog; it is removed on cancel or when the worker thread finishes.
			Handler dlgHandler = dlg.createLogHandler();
			dlgHandler.setLevel(Level.INFO);
			Logger.getLogger("").addHandler(dlgHandler);
			var actionListener = new DlgActionListener(vntsFile.getParentFile().getAbsolutePath());
			dlg.addListener(actionListener);

			// One timer is shared by both profiling callbacks, which run first on this thread and
			// later on the worker thread.
			theTimer timer = new theTimer();
			Consumer<String> profileBegin = message -> {
				dlg.printToLog(message);
				timer.reset();
			};
			Runnable profileEnd = () -> {
				dlg.printToLog(String.format("Done (%.2f s)", timer.curr()));
				timer.reset();
			};

			// The error check runs synchronously; on cancel the log handler is detached and the
			// dialog hidden, and the wait cursor ends on every path.
			try {
				dlg.doModeless();
				processModel(app, md, profileBegin, profileEnd);
			} catch (CancelledException e) {
				// Abort
				Logger.getLogger("").removeHandler(dlgHandler);
				dlg.setVisible(false);
				return;
			} finally {
				dlg.endWaitCursor();
			}

			// Simulations run on a separate thread so the dialog keeps updating while they
			// execute.
			new Thread(() -> {
				// Events are fired from the worker, so each one is posted through uiLater and
				// raised under the model's write lock.
				Consumer<Object> postEvent = evt -> md.uiLater(() -> {
					try (EvdatorData.WriteLock writeLock = md.lockWrite()) {
						md.getEvents().changed(EvdatorEvents.EVT_OBJ, new Object[]{evt});
					}
				});

				try {
					// State 0 is set at the start, 3 after success and 2 after an I/O or interrupt
					// failure.
					dlg.setState(0);
					postEvent.accept(new EvdatorEvents.SimulationBatchBegin());
					var runData = new HashMap<File, PrjData>();

					profileBegin.accept("Collecting .PRJ Data...");
					// The read lock is held only while collecting .prj data, not while the
					// simulations run.
					try (EvdatorData.ReadLock ignored = md.lockRead()) {
						for (int i = 0; i < scenarioInfo.getScenarioCount(); i++) {
							var currentScenario = scenarioInfo.getScenario(i);
							runData.put(scenarioPrjFiles.get(currentScenario), ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, currentScenario));
						}
					}
					profileEnd.run();

					// runData is a HashMap, so scenarios run in hash order rather than scenario
					// index order.
					for (var prjEntry : runData.entrySet()) {
						var prjInputFile = prjEntry.getKey();
						var data = prjEntry.getValue();

						// mkdir creates only the last level; its parent is the model's folder,
						// which exists because the model was saved there.
						if (!prjInputFile.getParentFile().exists()) {
							boolean result = prjInputFile.getParentFile().mkdir();
							assert result;
						}

						// Each .prj file is fully written and closed before RunUtil runs it.
						try (
							var stream = new PrintStream(prjInputFile, StandardCharsets.UTF_8);
							var streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
							var writer = new PrintWriter(streamWriter, true)
						) {
							PrjWriter.writePrjFile(writer, data);
						}

						dlg.printToLog(Intl.intlf("============ %s", prjInputFile.getName()));
						// The exit code travels in the SimulationComplete event; the loop
						// continues with remaining scenarios whatever the code.
						int code = RunUtil.run(app.getInstallDir(), prjInputFile, data, dlg);
						RunUtil.fixSqlite3OutputFilename(prjInputFile, baseName);
						postEvent.accept(new EvdatorEvents.SimulationComplete(data, prjInputFile, code));
						dlg.printToLog("\n");
					}

					// FileWriter without append truncates, so the log file holds only the latest
					// batch.
					var recentLogFile = new File(vntsFile.getParentFile(), OUTPUT_FILE_NAME);
					if (!recentLogFile.exists()) {
						boolean result = recentLogFile.createNewFile();
						assert result;
					}
					// The dialog log is rendered into memory first and then written to the file in
					// one append.
					try (var baos = new ByteArrayOutputStream();
						 var ps = new PrintStream(baos, true, StandardCharsets.UTF_8);
						 var fw = new FileWriter(recentLogFile, StandardCharsets.UTF_8)) {
						dlg.writeLogText(ps);
						fw.append(baos.toString(StandardCharsets.UTF_8));
					}

					if (dlg.getWarningState()) {
						dlg.printToLog(Intl.intl("Done with warnings, see XLOG file."));
					} else {
						dlg.printToLog(Intl.intl("DONE!"));
					}
					dlg.setState(3);
					postEvent.accept(new EvdatorEvents.SimulationBatchEnd());
				} catch (IOException | InterruptedException ex) {
					ex.printStackTrace();
					dlg.printToWarn(ex.toString());
					dlg.setState(2);
					postEvent.accept(new EvdatorEvents.SimulationBatchEnd());
				} finally {
					// Runs on every exit path of the worker, including unchecked exceptions.
					Logger.getLogger("").removeHandler(dlgHandler);
				}
			}).start();
		}
	}

	/**
	 * Opens the latest run log in the desktop's default application, reporting an error when the
	 * model has no file name or the log does not exist; open failures are only printed.
	 */
	private static class ShowSummaryFileOp extends AMerlinOp {
		private void showUnableToLocateFileError(EvdatorApp app) {
			var msg = Intl.intl("Unable to locate file. Have you run the simulation?");
			JOptionPane.showMessageDialog(app.getMainFrame(), msg);
		}

		@Override public void run(EvdatorApp app, EvdatorData md) {
			if (md.filename == null) {
				showUnableToLocateFileError(app);
				return;
			}
			var vntsFile = new File(md.filename);
			var recentFile = new File(vntsFile.getParentFile(), OUTPUT_FILE_NAME);
			if (!recentFile.exists()) {
				showUnableToLocateFileError(app);
				return;
			}

			try {
				Desktop.getDesktop().open(recentFile);
			} catch (IOException | UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the Save Log action does work; initialDir is the model's folder, where the chooser
	 * starts.
	 */
	private static class DlgActionListener implements RunSimDlg.DlgListener {
		private final String initialDir;

		public DlgActionListener(String initialDir) {
			this.initialDir = initialDir;
		}

		@Override
		public void actionOK(RunSimDlg dlg) {
			// ignore
		}

		@Override public void actionCancel(RunSimDlg dlg) {
			// ignore
		}

		@Override
		public void actionStop(RunSimDlg dlg) {
			// TODO: actually stop!
		}

		@Override public void actionLog(RunSimDlg dlg) {
			// The save chooser starts in the model folder, suggests the log file name and filters
			// for text files.
			var chooser = new guiJFXFileChooser(OUTPUT_FILE_NAME, initialDir, null, false, false, true, new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_TEXT});
			File f = chooser.showSaveDialog();
			// A null file means the user cancelled the chooser.
			if (f == null) {
				return;
			}

			try {
				var ps = new PrintStream(f, StandardCharsets.UTF_8);
				// Writes the dialog's full log text to the chosen file; an I/O error is printed
				// and reported in an error dialog.
				dlg.writeLogText(ps);
				ps.close();
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(dlg, Intl.intl("Unable to save the log file."), Intl.intl("Save Log"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
