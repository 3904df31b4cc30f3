/*
 * Registers the weather as a single WeatherProps record, with a menu item, a scenario source, a
 * project writer and an event observer. The menu op opens WeatherDlg on the model's record and, if
 * the dialog is accepted, stores the fields under a write lock as one undo step. Scenarios exposes
 * the temperature and direction lists as scenario parameters, each list value being one choice.
 * PrjWriter writes the scenario's chosen value, or the first value of the list, and converts
 * everything to the units of the project file. The observer turns changes to WeatherProps objects
 * into a WEATHER_WIND_CHANGED model event.
 */
package evdator.feature.weather;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.FlatDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.io.contamx.PrjData;

/**
 * The ambient conditions of the simulation (weather and wind), edited in their dialog (Analysis
 * menu). Several ambient temperatures or wind directions make several scenarios, each run for one
 * temperature and direction.
 */
public class WeatherFeature {
	public static final FeatureGuid<WeatherProps> GUID = new FeatureGuid<>("Weather.data", WeatherProps.class);
	public static final int SEQ_IX = 400001;

	/**
	 * Built once and shared by every menu built from this feature.
	 */
	private static final UIHook EDIT_HOOK = new UIHook(new EditWeatherOp(), Intl.intl("&Weather...,-,Edit the ambient conditions of the simulation"));

	public static Feature create() {
		// The item goes at position 10 of the "simulation" menu node.
		IAppMenuItem menuItem = root -> root.getNode("simulation").add(10, EDIT_HOOK);
		IEventObserver changed = events -> {
			// Only changes to WeatherProps objects raise the weather event; other events are
			// ignored.
			if (events.getEvents(WeatherProps.class).hasChangedObjs()) {
				EvdatorData md = EvdatorApp.getAppData();
				md.getEvents().changed(md, EvdatorData.WEATHER_WIND_CHANGED);
			}
		};
		return new Feature(new FlatDataModel<>(GUID, WeatherProps::new, SEQ_IX), new WeatherOISHandler(), new Scenarios(), new PrjWriter(),
				menuItem, changed);
	}

	private static class EditWeatherOp extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			WeatherProps props = md.getComponentData(GUID);
			WeatherDlg dlg = new WeatherDlg(app.getMainFrame(), app.getUnitSystem());
			dlg.load(props);
			// Any result other than 1 returns without touching the model.
			if (dlg.doModal() != 1)
				return;
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Edit Weather"));
				// The whole record is saved before store, so one undo restores every field, even
				// though store sets only the changed ones.
				Undo.insertUndoEntry_restore(md, props);
				dlg.store(props);
				Undo.end(md);
			}
		}
	}

	/** The ambient temperatures and the wind directions are the scenario parameters. */
	private static class Scenarios implements IScenarioParameterSrc {
		@Override
		public Collection<TypedProp<?>> getParameters() {
			return List.of(WeatherProps.ambientTemp, WeatherProps.windDirection);
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<Object> getParameterValues(EvdatorData vd, TypedProp<?> prop) {
			List<UnitDouble> vals = vd.getComponentData(GUID).get((TypedProp<List<UnitDouble>>) prop);
			// An empty list falls back to the first value of the property's default, so each
			// parameter offers at least one value. A new list is returned, so the caller cannot
			// alter the stored one.
			return vals.isEmpty() ? List.of(((List<UnitDouble>) prop.defVal).get(0)) : new ArrayList<>(vals);
		}
	}

	/** The weather record, with the scenario's temperature and wind direction. */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			return Order.BEFORE_NORMAL;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			WeatherProps w = md.getComponentData(GUID);
			PrjData.Weather out = prjData.weather;
			// The scenario's value, or the fallback, is written in kelvin and degrees; 20 °C is
			// written as 293.15.
			out.Tambt = scenarioValue(w, scenario, WeatherProps.ambientTemp).getValue(SI.KELVIN);
			out.Wd = scenarioValue(w, scenario, WeatherProps.windDirection).getValue(NonSI.DEGREE_ANGLE);
			out.Pbar = w.get(WeatherProps.absPressure).getValue(SI.PASCAL);
			out.Ws = w.get(WeatherProps.windSpeed).getValue(SI.METER.divide(SI.SECOND));
			// Relative humidity, humidity ratio, mass fraction and the wind factors are plain
			// numbers written as stored.
			out.RH = w.get(WeatherProps.relativeHumidity);
			out.humRatio = w.get(WeatherProps.humidityRatio);
			out.massFraction = w.get(WeatherProps.massFraction);
			out.roofHt = w.get(WeatherProps.roofWallHeight).getValue(SI.METER);
			out.terrain = w.get(WeatherProps.localTerrainConst);
			out.velExp = w.get(WeatherProps.velocityProfileExpo);
			out.wsMod = w.get(WeatherProps.windSpeedModifier);
		}

		/** The scenario's value of a list parameter, else its first value. */
		private static UnitDouble scenarioValue(WeatherProps w, Map<TypedProp, Object> scenario, TypedProp<List<UnitDouble>> prop) {
			// The pattern match covers both a missing key and a value of another type; both fall
			// through to the list.
			if (scenario.get(prop) instanceof UnitDouble val)
				return val;
			List<UnitDouble> vals = w.get(prop);
			// Same fallback as getParameterValues, so the writer and the scenario source agree
			// when the list is empty.
			return vals.isEmpty() ? prop.defVal.get(0) : vals.get(0);
		}
	}
}
