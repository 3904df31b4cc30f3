/*
 * Hooks species into stream version updates. Each read gets a Session, whose applyVersionUpdates
 * installs an empty SpeciesRoot under SpeciesData.GUID only when update step 212 runs on an older
 * stream. For example, stream 200 gets a new root and stream 212 is left alone. It returns whether
 * it acted.
 */
package evdator.feature.species;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SpeciesOISHandler implements IInputStreamFeatureHandler {

	@Override
	public ISession newSession() {
		return new Session();
	}

	private static class Session implements ISession {

		@Override
		public boolean applyVersionUpdates(int updateVer, int streamVer,
				EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
				WarningReport warns, EvdatorData vd) {
			
			if (updateVer == 212 && streamVer < 212) {
				vd.setComponentData(SpeciesData.GUID, new SpeciesRoot());
				return true;
			}
			
			return false;
		}
		
	}

}
