/*
 * Dialog that shows and edits the weather record. load fills the fields from a WeatherProps and
 * clears the modified flag, and store writes them back, setting only the values that differ.
 * Ambient temperatures and wind directions are free-text lists read by parse; the panel's
 * validateData uses the same parse to reject a bad list before the dialog can be accepted. The
 * other values are ValueFields with range checks, and the ones that carry units use the unit
 * system's units. Lists are shown with FORMAT and stored as UnitDouble values in the unit system's
 * temperature and angle units.
 */
package evdator.feature.weather;

import java.awt.Window;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.unitsystem.UnitSystem;

/**
 * Dialog editing the weather: ambient temperatures and wind directions as lists (one scenario per
 * value), the other values as single fields, all in the units of the unit system.
 */
class WeatherDlg extends guiDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Locale.ROOT keeps "." as the decimal point in any user locale, which matches
	 * Double.parseDouble in parse. Up to four decimals are shown and trailing zeros are dropped:
	 * 20.5 shows "20.5" and 1/3 shows "0.3333".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/**
	 * These units are fixed at construction; the lists are both formatted and parsed in them.
	 */
	private final Unit d_tempUnit, d_angleUnit;
	private final guiTextField d_temps = new guiTextField(), d_directions = new guiTextField();
	private final ValueField<UnitDouble> d_pressure, d_windSpeed, d_roofHeight;
	private final ValueField<Double> d_rh, d_humRatio, d_massFraction, d_terrain, d_velExp, d_wsMod;

	WeatherDlg(Window owner, UnitSystem us) {
		super(owner, Intl.intl("Weather"), OK | CANCEL);
		d_tempUnit = us.getTemperature();
		d_angleUnit = us.getAngle();
		// Ranges: pressure and reference height above 0; wind speed, humidity ratio, terrain
		// constant, exponent and modifier at least 0; relative humidity and mass fraction between
		// 0 and 1.
		d_pressure = ValueFields.udFld(DoubleVR.above(0, false), us.getPressure());
		d_windSpeed = ValueFields.udFld(DoubleVR.ge(0), us.getVelocity());
		d_roofHeight = ValueFields.udFld(DoubleVR.above(0, false), us.getLength());
		d_rh = ValueFields.doubleFld(DoubleVR.between(0, 1, true, true));
		d_humRatio = ValueFields.doubleFld(DoubleVR.ge(0));
		d_massFraction = ValueFields.doubleFld(DoubleVR.between(0, 1, true, true));
		d_terrain = ValueFields.doubleFld(DoubleVR.ge(0));
		d_velExp = ValueFields.doubleFld(DoubleVR.ge(0));
		d_wsMod = ValueFields.doubleFld(DoubleVR.ge(0));
		d_temps.setToolTipText(Intl.intl("One or more values separated by commas; a simulation is run for each."));
		// The directions field reuses the temperatures tooltip.
		d_directions.setToolTipText(d_temps.getToolTipText());

		guiPanel pane = new guiPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// The base check on the value fields runs first, then each list is parsed.
				if (!super.validateData(showWarn, allowModify))
					return false;
				// Unit.ONE is enough here because only whether the text parses matters, not the
				// unit.
				for (guiTextField fld : List.of(d_temps, d_directions))
					if (parse(fld, Unit.ONE) == null) {
						// The message is shown only when showWarn is set; the result is false
						// either way.
						if (showWarn)
							JOptionPane.showMessageDialog(this, Intl.intl("Enter one or more numbers separated by commas."),
									Intl.intl("Invalid List"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				return true;
			}
		};
		GridBagHelper gb = new GridBagHelper(pane, true);
		gb.addTitle(Intl.intl("Ambient"));
		gb.indent();
		gb.addRow(String.format(Intl.intl("Temperatures (%s):"), d_tempUnit), d_temps, 1.0);
		gb.addRow(Intl.intl("Absolute Pressure:"), d_pressure, 1.0);
		gb.addRow(Intl.intl("Relative Humidity (0-1):"), d_rh, 1.0);
		gb.addRow(Intl.intl("Humidity Ratio (kg/kg):"), d_humRatio, 1.0);
		gb.addRow(Intl.intl("Mass Fraction (kg/kg):"), d_massFraction, 1.0);
		gb.unindent();
		gb.addTitle(Intl.intl("Wind"));
		gb.indent();
		gb.addRow(Intl.intl("Wind Speed:"), d_windSpeed, 1.0);
		gb.addRow(String.format(Intl.intl("Wind Directions (%s):"), d_angleUnit), d_directions, 1.0);
		gb.addRow(Intl.intl("Reference Height (Roof/Wall):"), d_roofHeight, 1.0);
		gb.addRow(Intl.intl("Local Terrain Constant:"), d_terrain, 1.0);
		gb.addRow(Intl.intl("Velocity Profile Exponent:"), d_velExp, 1.0);
		gb.addRow(Intl.intl("Wind Speed Modifier:"), d_wsMod, 1.0);
		gb.unindent();
		gb.finalizeRows();
		setDialogComponent(pane);
	}

	void load(WeatherProps w) {
		d_temps.setValue(format(w.get(WeatherProps.ambientTemp), d_tempUnit));
		d_directions.setValue(format(w.get(WeatherProps.windDirection), d_angleUnit));
		d_pressure.setValue(w.get(WeatherProps.absPressure));
		d_windSpeed.setValue(w.get(WeatherProps.windSpeed));
		d_roofHeight.setValue(w.get(WeatherProps.roofWallHeight));
		d_rh.setValue(w.get(WeatherProps.relativeHumidity));
		d_humRatio.setValue(w.get(WeatherProps.humidityRatio));
		d_massFraction.setValue(w.get(WeatherProps.massFraction));
		d_terrain.setValue(w.get(WeatherProps.localTerrainConst));
		d_velExp.setValue(w.get(WeatherProps.velocityProfileExpo));
		d_wsMod.setValue(w.get(WeatherProps.windSpeedModifier));
		// Cleared after the fields are filled, so the loaded values do not count as user edits.
		setModified(false);
	}

	/** Writes the fields (valid ones, see validateData) into w; only values that changed are set. */
	void store(WeatherProps w) {
		set(w, WeatherProps.ambientTemp, parse(d_temps, d_tempUnit));
		set(w, WeatherProps.windDirection, parse(d_directions, d_angleUnit));
		set(w, WeatherProps.absPressure, d_pressure.getValue());
		set(w, WeatherProps.windSpeed, d_windSpeed.getValue());
		set(w, WeatherProps.roofWallHeight, d_roofHeight.getValue());
		set(w, WeatherProps.relativeHumidity, d_rh.getValue());
		set(w, WeatherProps.humidityRatio, d_humRatio.getValue());
		set(w, WeatherProps.massFraction, d_massFraction.getValue());
		set(w, WeatherProps.localTerrainConst, d_terrain.getValue());
		set(w, WeatherProps.velocityProfileExpo, d_velExp.getValue());
		set(w, WeatherProps.windSpeedModifier, d_wsMod.getValue());
	}

	/**
	 * Writes only on a real difference, so unchanged values are not set again; Objects.equals
	 * handles null, and lists compare element by element.
	 */
	private static <T> void set(WeatherProps w, TypedProp<T> prop, T val) {
		if (!Objects.equals(val, w.get(prop)))
			w.set(prop, val);
	}

	private static String format(List<UnitDouble> vals, Unit unit) {
		// Each value is converted to unit before formatting; [293.15 K, 303.15 K] in °C gives "20,
		// 30".
		return vals.stream().map(v -> FORMAT.format(v.getValue(unit))).collect(Collectors.joining(", "));
	}

	/** The values of the list in unit; null unless it holds at least one number and nothing else. */
	private static List<UnitDouble> parse(guiTextField fld, Unit unit) {
		List<UnitDouble> vals = new ArrayList<>();
		// Commas, semicolons and whitespace in any run act as one separator, so "20, 25;30" gives
		// three values. Leading separators give an empty first part, which is skipped below.
		for (String part : fld.getValue().split("[,;\\s]+")) {
			if (part.isEmpty())
				continue;
			try {
				// Each number is taken as already in unit, with no conversion.
				vals.add(new UnitDouble(Double.parseDouble(part), unit));
			} catch (NumberFormatException e) {
				// One bad token rejects the whole list rather than skipping it.
				return null;
			}
		}
		// Empty text or only separators gives null, the same as a bad token.
		return vals.isEmpty() ? null : vals;
	}
}
