/*
 * Drives the Weather dialog through the menu as a user would, with the format locale set to
 * Germany, and checks what OK stores in the weather component. It also checks how the temperature
 * and direction lists turn into run scenarios and that a major undo brings back the defaults of 20
 * °C and no wind. Each dialog pass registers its handler with when before menu opens the dialog,
 * and await blocks until that handler has run. A second pass checks that a fractional temperature
 * survives being shown and confirmed again.
 */
package evdator.feature.weather;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.feature.comps.IScenarioParameterSrc;

/** Analysis > Weather...: the ambient conditions, their scenarios and undo. */
class WeatherJobsTest
	{
	@Test
	void weatherIsEditedStoredAndUndone()
		{
		EvdatorData md = TestApp.newModel();
		WeatherProps w = md.getComponentData (WeatherFeature.GUID);
		// a user whose numbers are written with a decimal comma
		Locale locale = Locale.getDefault (Locale.Category.FORMAT);
		Locale.setDefault (Locale.Category.FORMAT, Locale.GERMANY);
		// The handler is registered before the menu opens the dialog, so it runs once the dialog
		// is showing; done completes when it returns.
		var done = when (WeatherDlg.class, d ->
			{
			List<JTextField> f = all (d, JTextField.class);
			assertEquals ("20", f.get (0).getText(), "temperatures in °C");
			// a list that is not numbers keeps the dialog open
			f.get (0).setText ("20, warm");
			// The answer is registered before OK is clicked, so the warning raised by that click
			// is met and closed with OK.
			var warned = answerOption (JOptionPane.OK_OPTION);
			button (d, "OK").doClick();
			answered (warned);
			assertTrue (warned.join().text().contains ("Enter one or more numbers separated by commas."));
			assertTrue (d.isShowing());
			f.get (0).setText ("15; 30");
			// Fields 5 and 6 take wind speed and wind direction, as the checks after await show: 4
			// m/s and the list 90, 180 degrees.
			f.get (5).setText ("4");
			f.get (6).setText ("90, 180");
			button (d, "OK").doClick();
			});
		menu ("Analysis", "Weather...");
		await (done);
		assertEquals (List.of (new UnitDouble (15, SI.CELSIUS), new UnitDouble (30, SI.CELSIUS)), w.get (WeatherProps.ambientTemp));
		assertEquals (4, w.get (WeatherProps.windSpeed).getValue (SI.METER.divide (SI.SECOND)), 1e-12);
		assertEquals (180, w.get (WeatherProps.windDirection).get (1).getValue (NonSI.DEGREE_ANGLE), 1e-12);
		// each temperature and direction is a scenario of the run
		ScenarioData scenarios = new ScenarioData (md, TestApp.get().getComponents (IScenarioParameterSrc.class));
		// Two temperatures times two directions give 2 × 2 = 4 scenarios.
		assertEquals (4, scenarios.getScenarioCount());
		Map<?, Object> first = scenarios.getScenario (0);
		// Only one of the two temperatures is required in the first scenario, so the order in
		// which scenarios are built is left open.
		assertTrue (first.containsValue (new UnitDouble (15, SI.CELSIUS)) || first.containsValue (new UnitDouble (30, SI.CELSIUS)));
		run (Undo.UI_HOOK_UNDO_MAJOR);
		// After undo the values are read through md again: 20 °C and 0 m/s are the model's
		// starting values.
		assertEquals (List.of (new UnitDouble (20, SI.CELSIUS)), md.<WeatherProps>getComponentData (WeatherFeature.GUID).get (WeatherProps.ambientTemp));
		assertEquals (0, md.<WeatherProps>getComponentData (WeatherFeature.GUID).get (WeatherProps.windSpeed).getValue (SI.METER.divide (SI.SECOND)), 1e-12);
		// a fractional temperature is shown with a point and comes back unchanged on OK
		w = md.getComponentData (WeatherFeature.GUID);
		done = when (WeatherDlg.class, d ->
			{
			all (d, JTextField.class).get (0).setText ("20.5");
			button (d, "OK").doClick();
			});
		menu ("Analysis", "Weather...");
		await (done);
		// A second opening reads back what the first stored, so the display is checked after a
		// full store and reload.
		done = when (WeatherDlg.class, d ->
			{
			assertEquals ("20.5", all (d, JTextField.class).get (0).getText());
			button (d, "OK").doClick();
			});
		menu ("Analysis", "Weather...");
		await (done);
		assertEquals (List.of (new UnitDouble (20.5, SI.CELSIUS)), w.get (WeatherProps.ambientTemp));
		Locale.setDefault (Locale.Category.FORMAT, locale);
		}
	}
