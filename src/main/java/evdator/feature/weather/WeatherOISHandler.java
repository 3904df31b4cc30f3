package evdator.feature.weather;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;
import evdator.legacy.v214.data.RestorableProperties;

/**
 * Handles transfer of data from old {@link RestorableProperties} model
 * of the weather data to the new model matching actual field names.
 */
public class WeatherOISHandler implements IInputStreamFeatureHandler {
	public ISession newSession() { return new Session(); }
	
	private static class Session implements ISession {
		@SuppressWarnings("rawtypes")
		@Override
		public boolean applyVersionUpdates( int updateVer, int streamVer,
				EvdatorOIS.DecisionMaker responseHandler,
				EvdatorOIS.ChangeTracker changes, WarningReport warns,
				EvdatorData vd ) {
			// Runs only for the 2.14 update on streams written before it; returns true only when
			// the data was converted.
			if ( updateVer == 214 && streamVer < 214 ) {
				// transfer data from v2.14 format
				RestorableProperties legacyData = (RestorableProperties) vd.getComponentData( WeatherFeature.GUID.id );
				
				WeatherProps data = new WeatherProps();
				// Copies only the properties that are defined in the legacy data, so all others
				// keep their WeatherProps defaults.
				for ( TypedProp prop : WeatherProps.PROP_TYPES.props() )
					if ( legacyData.isDefined( prop ) )
						data.set( prop, legacyData.get( prop ) );
				
				// Replaces the legacy component data with the new model.
				vd.setComponentData( WeatherFeature.GUID, data );
				return true;
			} else return false;
		}
	}

}
