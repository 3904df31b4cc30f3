package evdator.unitsystem;

import java.util.Optional;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

import evdator.EvdatorApp;

/**
 * A set of display units, one per quantity. Quantities are numbered (the unit types used by the
 * properties and editors): 0 length, 1 time, 2 area, 3 velocity, 4 length (tolerances), 5 angle,
 * 6 small length, 7 small area, 8 persons density, 9 percentage, 10 dimensionless, 11 mass, 12 density,
 * 14 temperature, 15 pressure, 16 volume, 17 mass flow rate, 18 molar mass, 19 diffusivity,
 * 22 persons density, 23 rate, 24 UV susceptibility, 25 mass fraction, 26 mass rate, 27 volume
 * flow rate, 28 leakage rate per area. Values are stored in any unit and converted to these for
 * display.
 */
public abstract class UnitSystem {
	public static final int LENGTH = 0, TIME = 1, AREA = 2, VELOCITY = 3, DENSITY = 12, ANGLE = 5,
			TEMPERATURE = 14, PRESSURE = 15, VOLUME = 16, FLOW_RATE = 17, MASS_RATE = 26,
			VOLUME_FLOW_RATE = 27, LEAKAGE_RATE = 28, PERSONS_DENSITY = 22;
	static final int NUM_TYPES = 29;

	/** Search order for {@link #getType(Unit)} among compatible units: the common quantities first. */
	private static final int[] TYPE_ORDER = {10, 0, 1, 2, 16, 14, 15, 17, 27, 3, 12, 5, 9, 8, 11, 18, 19, 23, 24, 25, 28};

	private final Unit[] d_units = new Unit[NUM_TYPES];

	protected UnitSystem() {
		for(int i = 0; i < NUM_TYPES; i++)
			d_units[i] = defineUnit(i);
	}

	/** The unit of quantity {@code type}; called once per type while the system is built. */
	protected abstract Unit defineUnit(int type);

	/** The system's name, also its key in the preferences. */
	public abstract String getSystemName();

	public Unit getUnit(int type) {
		return (type >= 0 && type < NUM_TYPES && d_units[type] != null) ? d_units[type] : Unit.ONE;
	}

	public Unit getLength() { return getUnit(LENGTH); }
	public Unit getTime() { return getUnit(TIME); }
	public Unit getArea() { return getUnit(AREA); }
	public Unit getVolume() { return getUnit(VOLUME); }
	public Unit getVelocity() { return getUnit(VELOCITY); }
	public Unit getDensity() { return getUnit(DENSITY); }
	public Unit getAngle() { return getUnit(ANGLE); }
	public Unit getTemperature() { return getUnit(TEMPERATURE); }
	public Unit getPressure() { return getUnit(PRESSURE); }
	public Unit getDesignFlowRate() { return getUnit(FLOW_RATE); }
	public Unit getMassRate() { return getUnit(MASS_RATE); }
	public Unit getLeakageRate() { return getUnit(LEAKAGE_RATE); }
	public Unit getPersonsDensity() { return getUnit(PERSONS_DENSITY); }

	@Override
	public String toString() {
		return getSystemName();
	}

	/** The unit system of the running application, SI when there is none (e.g. in tests). */
	public static UnitSystem current() {
		return Optional.ofNullable(EvdatorApp.getApp()).map(EvdatorApp::getUnitSystem).orElse(SIUS.getInstance());
	}

	/**
	 * Unit source for quantity {@code type}. With {@code followCurrent} the source asks the
	 * current unit system on every call, so it follows later unit system changes; otherwise it
	 * keeps the unit of the system current now.
	 */
	public static IUnitSrc getType(int type, boolean followCurrent) {
		if(followCurrent)
			return () -> current().getUnit(type);
		final Unit unit = current().getUnit(type);
		return () -> unit;
	}

	/**
	 * The quantity a unit measures: an exact match with a unit of either system first, then the
	 * first common quantity of the same dimension; -1 when there is none.
	 */
	public static int getType(Unit unit) {
		if(unit == null)
			return -1;
		UnitSystem[] systems = {SIUS.getInstance(), EnglishUS.getInstance()};
		for(int type : TYPE_ORDER)
			for(UnitSystem us : systems)
				if(unit.equals(us.d_units[type]))
					return type;
		for(int type : TYPE_ORDER)
			if(unit.isCompatible(SIUS.getInstance().getUnit(type)))
				return type;
		return -1;
	}
}
