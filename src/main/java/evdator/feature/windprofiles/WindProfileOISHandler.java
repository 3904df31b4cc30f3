/*
 * Adjusts wind profile data read from older streams. Update 204 replaces composite groups with
 * WindProfileNode. Update 205 adds the profiles recorded under change 204 back into the root. For
 * files older than VER_209, each deprecated WindProfile.Types constant is swapped for its
 * CurveType.
 */
package evdator.feature.windprofiles;

import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/**
 * Processes wind profile data read from a EvdatorInputStream.
 */
public class WindProfileOISHandler implements IInputStreamFeatureHandler
{
	@Override
	public IInputStreamFeatureHandler.ISession newSession() { return new Session(); }

	private static class Session implements IInputStreamFeatureHandler.ISession
	{
		@Override
		public boolean applyVersionUpdates(int updateVer, 
			int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd)
		{
			// The root is looked up on each call, so each update step works on the data being
			// read.
			WindProfileRoot windRoot = vd.getComponentData(WindProfileFeature.GUID);
			
			if (updateVer == 204 && streamVer < 204)
			{
			    EvdatorOIS.findAndReplaceComposites(windRoot, (name) -> new WindProfileRoot.WindProfileNode(name));
			}
			if (updateVer == 205 && streamVer < 205)
			{
			    // Add the wind profiles recorded by the 204 update back into the root.
			    if (changes.changeObjs.containsKey(204))
			    {
			        for (IMerlinObj cObj : changes.changeObjs.get(204))
			        {
			            if (cObj instanceof WindProfile)
			            {
			                windRoot.add((WindProfile)cObj);
			            }
			        }
			    }
			}
					
			// Returns false on every path, whichever updates ran.
			return false;
		}

		@SuppressWarnings("deprecation")
        @Override
		public boolean isResolveObject(int vntsFileVersion, Object object)
		{
			// Replacement is requested only for Types constants in files older than VER_209; newer
			// files and other objects are read unchanged.
			boolean updateWpTypesEnum = 
				vntsFileVersion < EvdatorIO.Version.VER_209.num && WindProfile.Types.class.isInstance(object);
			
			return updateWpTypesEnum;
		}

		@SuppressWarnings("deprecation")
        @Override
		public Object getResolveObject(Object object)
		{
			if (object instanceof WindProfile.Types)
			{
				WindProfile.Types lwpt = (WindProfile.Types) object;
				return lwpt.resolveAs;
			}
			else return object;
		}
	}
}
