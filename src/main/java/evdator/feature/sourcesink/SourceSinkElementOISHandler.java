/*
 * Upgrades data read from older streams by adding an empty source/sink element root when the
 * stream version predates 212.
 */
package evdator.feature.sourcesink;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkElementOISHandler implements IInputStreamFeatureHandler {
	@Override
	public IInputStreamFeatureHandler.ISession newSession() {
		return new Session();
	}

	private static class Session implements IInputStreamFeatureHandler.ISession {

		@Override
		public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
			boolean updated = false;
            // Runs only at the version-212 update step, and only for streams written before it.
            // Returning true reports that the data was changed.
            if (updateVer == 212 && streamVer < 212) {
                // First pass; create source/sink element root object.
                vd.setComponentData(SourceSinkElementData.GUID, new SourceSinkElementRoot());
                updated = true;
            }

            return updated;
        }
	}

}
