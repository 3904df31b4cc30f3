/*
 * Builds a tabbed dialog for editing simulation parameters, with three editor panels that cover
 * the simulation method and times, the default zone temperature, and density control. On load,
 * each panel copies values from a SimParamsProps into its widgets, and on store it copies them
 * back. The dialog keeps the panels in an insertion-ordered map, so tab order and the load and
 * store passes all follow the same sequence. The two panels that override validateData run the
 * base validation first and then add their own checks. The time panel can block acceptance when
 * the user cancels its confirmation prompt.
 */
package evdator.feature.simparams;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.simparams.SimParamsProps.AirflowSimMethod;
import evdator.feature.simparams.SimParamsProps.ContaminantSimMethod;
import evdator.unitsystem.UnitSystem;

public class EditSimParamsDlg extends guiDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Contract shared by every tab: load fills the widgets from the props, and store writes the
	 * widget values back; the dialog calls both through d_tabs.
	 */
	private static abstract class EditorPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		public abstract void load(SimParamsProps dm);
		public abstract void store(SimParamsProps dm);
	}
	
	/**
	 * LinkedHashMap keeps insertion order, so tab order and the load and store passes match the
	 * order of the put calls below. Keys are the translated titles, so two tabs with the same
	 * title would replace one another.
	 */
	private final Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();
	
	public EditSimParamsDlg(JFrame parent, UnitSystem usys, EvdatorData md) {
		super(parent, Intl.intl("Simulation Parameters"), 9);
		
		// this order determines tab order
		d_tabs.put(Intl.intl("Time"), new TimeEditor());
		d_tabs.put(Intl.intl("Environment"), new WeatherEditor(usys, md));
		d_tabs.put(Intl.intl("Simulator"), new AirflowNumericEditor());
		
		JTabbedPane jtp = new JTabbedPane();
		
		// Each panel becomes one tab, labelled with its map key.
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			jtp.addTab(entry.getKey(), entry.getValue());
		}
		
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(jtp, BorderLayout.CENTER);
	}
	
	/**
	 * Clears the modified state only after every panel has been filled, so values set while
	 * loading do not leave the dialog marked as changed.
	 */
	public void load(SimParamsProps dm) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().load(dm);
		}
		setModified(false);
	}
	
	/**
	 * Writes every panel's values into dm in tab order; it runs no validation of its own.
	 */
	public void store(SimParamsProps dm) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().store(dm);
		}
	}
	
	/**
	 * Edits the default zone temperature and, during validation, warns when some zones keep their
	 * own temperature and will not follow the change.
	 */
	private static class WeatherEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		private final ValueField<UnitDouble> defaultZoneTemp;
		private final EvdatorData d_md;
		
		public WeatherEditor(UnitSystem usys, EvdatorData md) {
			super();
			// Starts at 0 in the unit system's temperature unit with no range limit; load replaces
			// this value.
			defaultZoneTemp = ValueFields.udFld(0, DoubleVR.UNBOUNDED, usys.getTemperature());
			d_md = md;
			
			final GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(Intl.intl("Default Zone and Junction Temperature:"), defaultZoneTemp);
			gb.finalizeRows();
		}
		
		@Override
		public void load(SimParamsProps dm) {
			defaultZoneTemp.setValue(dm.get(SimParamsProps.defaultZoneTemp));
		}
		
		@Override
		public void store(SimParamsProps dm) {
			dm.set(SimParamsProps.defaultZoneTemp, defaultZoneTemp.getValue());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Records whether the temperature field was edited; the custom-zone warning is built
			// only in that case.
			boolean modified = defaultZoneTemp.isModified();
			
			if (!super.validateData(showWarn, allowModify)) { return false; }
			
			List<SchematicRoom> localpropList = new ArrayList<>();
			if (modified) {
				// Collects the ZONE-type rooms across the floors whose temperature is set locally.
				for (SchematicRoom obj : d_md.floors.flattenRooms(SchematicRoom.class, ISchematicRoom.Type.ZONE)) {
					if (obj.getTempDefinedLocally()) { localpropList.add(obj); }
				}
				
				if (!localpropList.isEmpty()) {
					String message;
					// With one zone the message names it; with more it gives the count, so three
					// custom zones produce "3 zones have a custom zone temperature…".
					if (localpropList.size() == 1) {
						message = String.format(Intl.intl("Zone <b>%1$s</b> has a custom zone temperature defined and will not be<br>" +
								"affected by the default temp change."), localpropList.get(0).getName());
					} else {
						message = String.format(Intl.intl("%1$d zones have a custom zone temperature defined and will not be<br>" +
								"affected by the default temp change."), localpropList.size());
					}
					// The html wrapper makes the label render the <b> and <br> tags inside the
					// translated text.
					message = "<html>" + message + "</html>";
					
					guiPanel panel = new guiPanel();
					GridBagHelper gb = new GridBagHelper(panel);
					gb.addFilledRow(message);
					gb.finalizeRows();
					
					// The warning is informational only: showWarn is not consulted, and validation
					// still returns true after the dialog closes.
					JOptionPane.showMessageDialog(this, panel,
							Intl.intl("Custom Zones"), JOptionPane.WARNING_MESSAGE);
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Edits the density-control settings: steady-state initialization, density variation per time
	 * step, and the iteration cap per step.
	 */
	private static class AirflowNumericEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;
		private final guiCheckBox d_ckRunSteady = new guiCheckBox(Intl.intl("Run steady state initialization to convergence"));
		private final guiCheckBox d_ckVaryDensity;
		private final ValueField<Integer> maxField;
		
		public AirflowNumericEditor() {
			d_ckRunSteady.setToolTipText(Intl.intl("Transient simulations will initialize with a steady state that " +
					"converges on zone density, pressure, and airflow."));
			
			d_ckVaryDensity = new guiCheckBox(Intl.intl("Vary density during time step"));
			d_ckVaryDensity.setToolTipText(Intl.intl("Zone densities will vary during transient time steps until " +
					"zone density, pressure, and airflow converge. "));
			
			guiLabel maxIterationPerStep = new guiLabel(Intl.intl("Max iterations per time step:"));
			maxIterationPerStep.setToolTipText(Intl.intl("The maximum number of iterations on zone density per " +
					"transient time step for convergence."));
			// Accepts whole numbers of 0 or more.
			maxField = ValueFields.intFld(IntVR.ge(0));
			
			LinkStatus.link(d_ckVaryDensity, maxIterationPerStep, maxField);
			
			final GridBagHelper gb = new GridBagHelper(this, true);
			
			gb.addTitle(Intl.intl("Density Control Parameters"));
			gb.indent();
			gb.addRow(d_ckRunSteady, 0);
			gb.addRow(d_ckVaryDensity, 0);
			gb.addIdentRow(maxIterationPerStep, maxField);
			gb.unindent();
			
			gb.finalizeRows();
		}
		
		@Override
		public void load(SimParamsProps dm) {
			d_ckRunSteady.setSelected(dm.get(SimParamsProps.runSteady));
			d_ckVaryDensity.setSelected(dm.get(SimParamsProps.varyDensity));
			maxField.setValue(dm.get(SimParamsProps.maxIteration));
		}
		
		@Override
		public void store(SimParamsProps dm) {
			dm.set(SimParamsProps.runSteady, d_ckRunSteady.isSelected());
			dm.set(SimParamsProps.varyDensity, d_ckVaryDensity.isSelected());
			dm.set(SimParamsProps.maxIteration, maxField.getValue());
		}
	}
	
	/**
	 * Edits the airflow and contaminant simulation methods, along with the transient simulation
	 * length and timestep.
	 */
	private static class TimeEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		private final guiComboBox<AirflowSimMethod> d_cbAirflowSimMethod;
		private final guiComboBox<ContaminantSimMethod> d_cbContaminantSimMethod;
		private final ValueField<UnitDouble> d_simTime;
		private final ValueField<UnitDouble> d_simTimestep;
		
		public TimeEditor() {
			final guiLabel airflowSimLbl = guiUtil.lbl(
					Intl.intl("Airflow Simulation Method:"),
					Intl.intl("Whether to run a steady-state or transient simulation of airflows."));
			this.d_cbAirflowSimMethod = guiUtil.newCombo(method -> new Pair<>(method.name, method.desc), AirflowSimMethod.values());
			
			final guiLabel contaminantSimLbl = guiUtil.lbl(
					Intl.intl("Contaminant Simulation Method:"),
					Intl.intl("Whether to run a steady-state or transient simulation of contaminants."));
			this.d_cbContaminantSimMethod = guiUtil.newCombo(method -> new Pair<>(method.name, method.desc), ContaminantSimMethod.values());
			
			final guiLabel simulationTimeLbl = guiUtil.lbl(Intl.intl("Simulation Time:"),
					Intl.intl("Length of a transient simulation."));
			// The length may range from 0 to 24 hours inclusive; the 0 s starting value is
			// replaced on load.
			this.d_simTime = ValueFields.udFld(new UnitDouble(0, SI.SECOND),
					UnitDoubleVR.between(0, 24, NonSI.HOUR, true, true));
			
			final guiLabel simulationTimestepLbl = guiUtil.lbl(Intl.intl("Timestep:"),
					Intl.intl("Time between each calculation in a transient simulation."));
			// The timestep must lie between 1 s and 24 h inclusive. Once this range holds, the 1 s
			// floor keeps the step-count division in validateData away from zero.
			this.d_simTimestep = ValueFields.udFld(new UnitDouble(0, SI.SECOND),
					UnitDoubleVR.between(new UnitDouble(1, SI.SECOND), new UnitDouble(24, NonSI.HOUR), true, true));
			
			// Both time fields are enabled only when at least one method is transient, since they
			// matter only for transient runs.
			Runnable updateTimesEnabled = () -> {
				boolean enabled = d_cbAirflowSimMethod.getSelectedItem() == AirflowSimMethod.TRANSIENT ||
						d_cbContaminantSimMethod.getSelectedItem() == ContaminantSimMethod.TRANSIENT;
				d_simTime.setEnabled(enabled);
				d_simTimestep.setEnabled(enabled);
			};
			
			// Together with the contaminant listener, this keeps the pair to steady/steady, steady
			// airflow with transient contaminants, or transient/transient. Transient airflow with
			// steady contaminants is never left selected after either listener runs.
			d_cbAirflowSimMethod.addActionListener(e -> {
				// airflow method can't be transient unless contaminant method is transient
				if (d_cbAirflowSimMethod.getSelectedItem() == AirflowSimMethod.TRANSIENT) {
					d_cbContaminantSimMethod.setSelectedItem(ContaminantSimMethod.TRANSIENT);
				}
				updateTimesEnabled.run();
			});
			
			// This mirrors the airflow listener: choosing steady contaminants pulls airflow back
			// to steady.
			d_cbContaminantSimMethod.addActionListener(e -> {
				// contaminant method can't be steady unless airflow method is steady
				if (d_cbContaminantSimMethod.getSelectedItem() == ContaminantSimMethod.STEADY) {
					d_cbAirflowSimMethod.setSelectedItem(AirflowSimMethod.STEADY);
				}
				updateTimesEnabled.run();
			});
			
			final GridBagHelper gb = new GridBagHelper(this, true);
			
			gb.addTitle(Intl.intl("Simulation Method"));
			gb.indent();
			gb.addRow(airflowSimLbl, d_cbAirflowSimMethod);
			gb.addRow(contaminantSimLbl, d_cbContaminantSimMethod);
			gb.unindent();
			
			gb.addTitle(Intl.intl("Simulation Time"));
			gb.indent();
			gb.addRow(simulationTimeLbl, d_simTime);
			gb.addRow(simulationTimestepLbl, d_simTimestep);
			gb.unindent();
			
			gb.finalizeRows();
		}
		
		@Override
		public void load(SimParamsProps dm) {
			d_cbAirflowSimMethod.setSelectedItem(dm.get(SimParamsProps.airflowSimMethod));
			d_cbContaminantSimMethod.setSelectedItem(dm.get(SimParamsProps.contaminantSimMethod));
			d_simTime.setValue(dm.get(SimParamsProps.simulationTime));
			d_simTimestep.setValue(dm.get(SimParamsProps.simulationTimestep));
		}
		
		@Override
		public void store(SimParamsProps dm) {
			// getSelectedItem returns Object, so the cast restores the enum type the property
			// expects.
			dm.set(SimParamsProps.airflowSimMethod, (AirflowSimMethod) d_cbAirflowSimMethod.getSelectedItem());
			dm.set(SimParamsProps.contaminantSimMethod, (ContaminantSimMethod) d_cbContaminantSimMethod.getSelectedItem());
			dm.set(SimParamsProps.simulationTime, d_simTime.getValue());
			dm.set(SimParamsProps.simulationTimestep, d_simTimestep.getValue());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if (!super.validateData(showWarn, allowModify)) { return false; }
			
			// warn about large times
			if (d_cbAirflowSimMethod.getSelectedItem() == AirflowSimMethod.TRANSIENT ||
					d_cbContaminantSimMethod.getSelectedItem() == ContaminantSimMethod.TRANSIENT) {
				
				// Both values are converted to seconds, and the step count rounds up. For example,
				// 20 min at 5 s gives 1200/5 = 240 steps with no prompt, while 1 h at 5 s gives
				// 720 steps and triggers the prompt.
				double duration = d_simTime.getValue().get(SI.SECOND);
				double tstep = d_simTimestep.getValue().get(SI.SECOND);
				int steps = (int) Math.ceil(duration / tstep);
				
				if (showWarn && steps > 400) {
					String message = String.format(Intl.intl(
							"Selected settings will produce %d time steps of output.%n" +
							"More than 400 time steps of output can lead to increased%n" +
							"time and memory requirements as well as system instability."),
							steps);
					int result = JOptionPane.showConfirmDialog(this,
							message, Intl.intl("Confirm Time Step Settings"), JOptionPane.OK_CANCEL_OPTION);
					// Cancel, or closing the prompt, fails validation, which keeps the dialog from
					// accepting the settings.
					if (result != JOptionPane.OK_OPTION) { return false; }
				}
			}
			
			return true;
		}
	}
	
}
