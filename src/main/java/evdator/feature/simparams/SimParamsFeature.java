/*
 * Assembles the simulation-parameter feature. One SimParamsProps object is stored under GUID, a
 * menu entry and a hotkey open its edit dialog, an observer forwards its changes, and a writer
 * copies it into the project's run control. EditSimParamsOp saves an undo snapshot before storing
 * the dialog values. Undo and redo therefore also change the SimParamsProps object, and the
 * observer turns that into SIM_PARAMS_CHANGED on the model.
 */
package evdator.feature.simparams;

import java.util.Map;

import javax.swing.JPopupMenu;

import org.jscience.physics.units.SI;

import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.FlatDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * The simulation parameters: how and how long the solver simulates, kept in the model and edited
 * in their dialog (Analysis menu); they make the run control of the project file.
 */
public class SimParamsFeature {
	public static final FeatureGuid<SimParamsProps> GUID = new FeatureGuid<>("SimParams.data", SimParamsProps.class);
	/**
	 * Passed to FlatDataModel as the ordering index of this feature's data.
	 */
	public static final int SEQ_IX = 400000;

	/**
	 * One shared hook, so the menu item and the hotkey run the same operation.
	 */
	private static final UIHook EDIT_HOOK = new UIHook(new EditSimParamsOp(),
			Intl.intl("Simulation &Parameters...,-,Edit the simulation parameters"));

	public static Feature create() {
		// Places the hook at position 10 of the simulation menu, followed by a separator.
		IAppMenuItem menuItem = root -> root.getNode("simulation").addAll(10, EDIT_HOOK, new JPopupMenu.Separator());
		// Any change of the parameters (also by undo) is reported as one of the model's simulation parameters.
		IEventObserver changed = events -> {
			if (events.getEvents(SimParamsProps.class).hasChangedObjs()) {
				EvdatorData md = EvdatorApp.getAppData();
				md.getEvents().changed(md, EvdatorData.SIM_PARAMS_CHANGED);
			}
		};
		// The FlatDataModel supplies the SimParamsProps instance that getComponentData(GUID)
		// returns to the edit operation and the writer.
		return new Feature(new FlatDataModel<>(GUID, SimParamsProps::new, SEQ_IX), new SimParamsOISHandler(), new PrjWriter(),
				menuItem, changed,
				new BasicHotkey<>("editSimParams", ShortcutInfo.Category.SIMULATION, EDIT_HOOK, false));
	}

	private static class EditSimParamsOp extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			SimParamsProps props = md.getComponentData(GUID);
			EditSimParamsDlg dlg = new EditSimParamsDlg(app.getMainFrame(), app.getUnitSystem(), md);
			dlg.load(props);
			// Any result other than 1, such as a cancel, leaves the parameters unchanged and
			// records no undo step.
			if (dlg.doModal() != 1)
				return;
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Edit Simulation Parameters"));
				// The snapshot must be taken before store overwrites props; in the other order,
				// undo would restore the new values.
				Undo.insertUndoEntry_restore(md, props);
				dlg.store(props);
				Undo.end(md);
			}
		}
	}

	/** The run control of the project file. */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			// Runs before the writers of normal order.
			return Order.BEFORE_NORMAL;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			SimParamsProps props = md.getComponentData(GUID);
			PrjData.RunControl run = prjData.runControl;
			// Each flag is 1 for transient and 0 for any other method. Times are written in
			// seconds, and the default zone temperature in kelvin, so 20 °C becomes 293.15.
			run.sim_af = props.get(SimParamsProps.airflowSimMethod) == SimParamsProps.AirflowSimMethod.TRANSIENT ? 1 : 0;
			run.sim_mf = props.get(SimParamsProps.contaminantSimMethod) == SimParamsProps.ContaminantSimMethod.TRANSIENT ? 1 : 0;
			run.simTime = props.get(SimParamsProps.simulationTime).getValue(SI.SECOND);
			run.timeStep = props.get(SimParamsProps.simulationTimestep).getValue(SI.SECOND);
			run.maxIter = props.get(SimParamsProps.maxIteration);
			run.varyDensity = props.get(SimParamsProps.varyDensity) ? 1 : 0;
			run.Tdef = props.get(SimParamsProps.defaultZoneTemp).getValue(SI.KELVIN);
		}
	}
}
