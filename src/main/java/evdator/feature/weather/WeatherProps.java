/*
 * Holds the model's weather inputs as a flat set of typed properties, each registered in
 * PROP_TYPES through attrStoreAsPlainOldData. The v2.14 stream update iterates PROP_TYPES.props()
 * and copies each one the legacy data defines, so any property registered here is included in that
 * copy. Quantities with physical units use UnitDouble, and ambient temperature and wind direction
 * are lists of them.
 */
package evdator.feature.weather;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.data.AFlatModelData;
import evdator.feature.props.PropertyDefs;

public class WeatherProps extends AFlatModelData {
	static final long serialVersionUID = 1;
	
	public static final PropertyDefs<WeatherProps> PROP_TYPES = newPropertyDefs( WeatherProps.class );
	
	/**
	 * Building from the raw List.class needs the unchecked suppression. The default list holds a
	 * single value of 20 degrees Celsius.
	 */
	public static final @SuppressWarnings("unchecked")
	TypedProp<List<UnitDouble>> ambientTemp = TypedProps.build( "ambientTemp", List.class, Arrays.asList(new UnitDouble(20, SI.CELSIUS)) )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	/**
	 * Defaults to standard sea-level atmospheric pressure, 101325 Pa.
	 */
	public static final TypedProp<UnitDouble> absPressure = TypedProps.build( "absPressure", new UnitDouble(101325, SI.PASCAL) )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	/**
	 * This and the next two moisture measures are plain doubles that all default to 0.
	 */
	public static final TypedProp<Double> relativeHumidity = TypedProps.build( "relativeHumidity", 0d )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public static final TypedProp<Double> humidityRatio = TypedProps.build( "humidityRatio", 0d )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public static final TypedProp<Double> massFraction = TypedProps.build( "massFraction", 0d )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	/**
	 * The default list holds one entry of 0 degrees.
	 */
	public static final @SuppressWarnings("unchecked")
	TypedProp<List<UnitDouble>> windDirection = TypedProps.build( "windDirection", List.class, Arrays.asList(new UnitDouble(0, NonSI.DEGREE_ANGLE)) )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	/**
	 * Defaults to 0 in metres per second, a unit built by dividing metre by second.
	 */
	public static final TypedProp<UnitDouble> windSpeed = TypedProps.build( "windSpeed", 
		new UnitDouble( 0, SI.METER.divide(SI.SECOND) ) )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public static final TypedProp<UnitDouble> roofWallHeight = TypedProps.build( "roofWallHeight",
		new UnitDouble(10, SI.METER) )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	/**
	 * Unitless default of 0.60; the next two properties default to 0.28 and 0.36.
	 */
	public static final TypedProp<Double> localTerrainConst = TypedProps.build( "localTerrainConst", 0.60 )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public static final TypedProp<Double> velocityProfileExpo = TypedProps.build( "velocityProfileExpo", 0.28 )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public static final TypedProp<Double> windSpeedModifier = TypedProps.build( "windSpeedModifier", 0.36 )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrFinish();
	
	public PropertyDefs<WeatherProps> getPropertyDefs() {
		return PROP_TYPES;
	}
	@Override
	protected Optional<NameInfo> getNameInfo() {
		// don't display
		return Optional.empty();
	}
}
