/*
 * Upgrades simulation parameters read from older saved streams. The stream reader creates a
 * Session and calls applyVersionUpdates with each update version and the stream's own version. At
 * version 214, legacy RestorableProperties data is replaced by a new SimParamsProps. At version
 * 226, transient models that lack an explicit timestep get 1 s.
 */
package evdator.feature.simparams;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.feature.simparams.SimParamsProps.AirflowSimMethod;
import evdator.feature.simparams.SimParamsProps.ContaminantSimMethod;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.legacy.v214.data.RestorableProperties;

public class SimParamsOISHandler implements IInputStreamFeatureHandler {

	@Override
	public ISession newSession() {
		return new Session();
	}

	private static class Session implements ISession {

		@Override
		public boolean applyVersionUpdates(int updateVer, int streamVer,
				EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {

			// Copies only the properties the legacy data defines; the rest stay undefined in the
			// new object, so their declared defaults apply.
			if (updateVer == 214 && streamVer < 214) {
				RestorableProperties legacyData = (RestorableProperties) vd.getComponentData(SimParamsFeature.GUID.id);
				SimParamsProps data = new SimParamsProps();
				for (TypedProp prop : SimParamsProps.PROP_TYPES.props()) {
					if (legacyData.isDefined(prop)) {
						data.set(prop, legacyData.get(prop));
					}
				}

				vd.setComponentData(SimParamsFeature.GUID, data);
				return true;
			} else if (updateVer == EvdatorIO.Version.VER_226.num && streamVer < EvdatorIO.Version.VER_226.num) {
				// Older transient models without a stored timestep are pinned to 1 s instead of
				// picking up the current 5 s default. Models with their own timestep, or with both
				// methods steady, are left alone.
				SimParamsProps spp = vd.getComponentData(SimParamsFeature.GUID);
				boolean trans = spp.get(SimParamsProps.airflowSimMethod) == AirflowSimMethod.TRANSIENT ||
						spp.get(SimParamsProps.contaminantSimMethod) == ContaminantSimMethod.TRANSIENT;
				boolean locallyDefined = spp.isDefined(SimParamsProps.simulationTimestep);
				if (trans && !locallyDefined) {
					spp.set(SimParamsProps.simulationTimestep, new UnitDouble(1, SI.SECOND));
				}
			}

			// Reached after the 226 adjustment as well, so only the 214 replacement reports true.
			return false;
		}

	}

}
