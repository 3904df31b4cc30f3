package evdator.feature.ahs;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Feature input stream handler.
 * 
 */
public class AHSInputStreamHandler implements IInputStreamFeatureHandler {

	@Override
	public ISession newSession() {
		return new Session();
	}
	
	private static class Session implements ISession {

		/**
		 * Update data files to conform to the current version.
		 *
		 * @param updateVersion
		 * @param streamVersion
		 * @param responseHandler
		 * @param changes
		 * @param warns
		 * @param vd
		 * @return
		 */
		@Override
		public boolean applyVersionUpdates(int updateVersion, int streamVersion, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
			// Get our feature data
			AHSRoot root = vd.getComponentData(AHSFeature.GUID);

			// Each step runs only when its own version number is being applied and the stream
			// predates it, so a file gets each step at most once.
			if (updateVersion == 204 && streamVersion < 204) {

				// Replace legacy composites with AHS nodes
				EvdatorOIS.findAndReplaceComposites(root, name -> new AHSRoot.AHSNode(name));
			}

			// Relies on the 204 step having recorded its replacements under key 204. Only the
			// AHSPoints among those objects are added back to the root.
			if (updateVersion == 205 && streamVersion < 205
			  && changes.changeObjs.containsKey(204)) {

				// Add AHS Points that were changed by the version 204 update
				for (IMerlinObj obj : changes.changeObjs.get(204)) {
					if (obj instanceof AHSPoint) {
						root.add(obj);
					}
				}
			}

			// Only this step returns true; every other path returns false.
			if (updateVersion == 213 && streamVersion < 213) {
				// Assign the default simple AHS to preserve legacy AHS parameters
				SimpleAHSRoot ahsRoot = vd.getComponentData(SimpleAHSFeature.GUID);
				SimpleAHS defaultAHS = ahsRoot.getDefault();
				AHSRoot ahsPointRoot = vd.getComponentData(AHSFeature.GUID);
				for (AHSPoint point : ahsPointRoot.flatten(AHSPoint.class)) {
					point.setAHS(defaultAHS);
				}
				return true;
			}

			return false;
		}

		@Override
		public boolean applyAlwaysPostUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd, int streamVersion) {
			// Warn about unsupported min OA flow rates
			SimpleAHSRoot ahsRoot = vd.getComponentData(SimpleAHSFeature.GUID);
			// Zero is expressed in kg/s so it compares against the mass-flow parameter. A warning
			// is added for each simple AHS whose minimum OA flow lies above zero.
			final UnitDouble zero = new UnitDouble(0.0, (SI.KILOGRAM).divide(SI.SECOND));
			ahsRoot.flatten(SimpleAHS.class).stream()
				.filter(ahs -> zero.lt( ahs.get(SimpleAHS.MINIMUM_OA_FLOW), 0.0 ) )
				.forEach(ahs -> {
					warns.addWarning(new Warning(
						String.format(Intl.intl("Unsupported AHS Parameter Min OA Flow: %s"), guiUtil.escapeHTML(ahs.getName())),
						Intl.intl("Parameter ignored, AHS intake is 100% OA.")
					));
				});

			// Always returns false, whether or not warnings were added.
			return false;
		}
		
	}
		
}
