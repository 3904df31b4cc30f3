/*
 * Input-stream feature handler for duct flow elements, giving each read a fresh Session. During
 * version update 222, a stream older than 222 gets an empty DuctFlowElementRoot installed in the
 * data.
 */
package evdator.feature.ducts;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class DuctFlowElementOISHandler implements IInputStreamFeatureHandler {

	@Override
	public IInputStreamFeatureHandler.ISession newSession() {
		return new Session();
	}

	private static class Session implements IInputStreamFeatureHandler.ISession {
		@Override
		public boolean applyVersionUpdates(
				int updateVer,
				int streamVer,
				EvdatorOIS.DecisionMaker responseHandler,
				EvdatorOIS.ChangeTracker changes,
				WarningReport warns,
				EvdatorData vd) {

			// True is returned only in this case; all other updates are left alone.
			if (updateVer == 222 && streamVer < 222) {
				vd.setComponentData(DuctFlowElementData.GUID, new DuctFlowElementRoot());

				return true;
			}

			return false;
		}
	}
}
