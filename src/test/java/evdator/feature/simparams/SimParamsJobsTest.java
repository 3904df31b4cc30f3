/*
 * Drives the Simulation Parameters dialog from the Analysis menu. A dialog handler switches
 * airflow to transient and checks that the contaminant method follows. It types a time and a step,
 * answers the time step confirmation with Cancel, then retries with a larger step. Once the dialog
 * closes, the test reads the stored values, and one major undo brings back the defaults.
 */
package evdator.feature.simparams;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;

/** Analysis > Simulation Parameters...: method, time, time step; the time step check; undo. */
class SimParamsJobsTest
	{
	@Test
	void transientRunIsSetCheckedStoredAndUndone()
		{
		EvdatorData md = TestApp.newModel();
		SimParamsProps p = md.getComponentData (SimParamsFeature.GUID);
		// The handler is set up before the menu item runs, so it is ready when the dialog opens;
		// the returned value is awaited after the menu call.
		var done = when (EditSimParamsDlg.class, d ->
			{
			@SuppressWarnings ("unchecked")
			List<JComboBox<Object>> methods = (List<JComboBox<Object>>) (List<?>) all (d, JComboBox.class);
			methods.get (0).setSelectedItem (SimParamsProps.AirflowSimMethod.TRANSIENT);
			assertEquals (SimParamsProps.ContaminantSimMethod.TRANSIENT, methods.get (1).getSelectedItem(), "a transient airflow run is transient for contaminants too");
			List<JTextField> f = all (d, JTextField.class);
			// Field 0 is the simulation time and field 1 the time step, both read as seconds.
			f.get (0).setText ("7200");
			f.get (1).setText ("10");
			// 720 steps: the user is asked, and cancelling keeps the dialog open
			var confirm = answerOption (JOptionPane.CANCEL_OPTION);
			button (d, "OK").doClick();
			answered (confirm);
			assertEquals ("Confirm Time Step Settings", confirm.join().title());
			assertTrue (d.isShowing());
			// 7200 s / 60 s gives 120 steps, so the second OK closes the dialog without asking.
			f.get (1).setText ("60");
			button (d, "OK").doClick();
			});
		menu ("Analysis", "Simulation Parameters...");
		await (done);
		assertEquals (SimParamsProps.AirflowSimMethod.TRANSIENT, p.get (SimParamsProps.airflowSimMethod));
		assertEquals (7200, p.get (SimParamsProps.simulationTime).getValue (SI.SECOND), 1e-9);
		assertEquals (60, p.get (SimParamsProps.simulationTimestep).getValue (SI.SECOND), 1e-9);
		run (Undo.UI_HOOK_UNDO_MAJOR);
		SimParamsProps after = md.getComponentData (SimParamsFeature.GUID);
		assertEquals (SimParamsProps.AirflowSimMethod.STEADY, after.get (SimParamsProps.airflowSimMethod));
		// Steady airflow and 1200 s are what a new model holds, so the undo restored the state
		// from before the dialog.
		assertEquals (1200, after.get (SimParamsProps.simulationTime).getValue (SI.SECOND), 1e-9);
		}
	}
