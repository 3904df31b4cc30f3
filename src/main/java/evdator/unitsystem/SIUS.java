package evdator.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;


/** The SI (metric) unit system. */
public final class SIUS extends UnitSystem {
	private static final SIUS INSTANCE = new SIUS();

	private SIUS() {}

	public static SIUS getInstance() {
		return INSTANCE;
	}

	/** The SI unit of quantity {@code type}. */
	public static Unit unit(int type) {
		return INSTANCE.getUnit(type);
	}

	/** A value of quantity {@code type} in its SI unit. */
	public static UnitDouble newud(double value, int type) {
		return new UnitDouble(value, unit(type));
	}

	@Override
	public String getSystemName() {
		return "SI";
	}

	@Override
	protected Unit defineUnit(int type) {
		Unit m = SI.METER, s = SI.SECOND, kg = SI.KILOGRAM;
		return switch(type) {
			case 0, 4 -> m;
			case 1 -> s;
			case 23 -> Unit.ONE.divide(s);
			case 2 -> m.pow(2);
			case 3 -> m.divide(s);
			case 12 -> kg.divide(m.pow(3));
			case 5 -> NonSI.DEGREE_ANGLE;
			case 6 -> SI.MILLI(m);
			case 7 -> SI.CENTI(m).pow(2);
			case 8, 22 -> Unit.ONE.divide(m.pow(2));
			case 9 -> NonSI.PERCENT;
			case 11 -> kg;
			case 14 -> SI.CELSIUS;
			case 15 -> SI.PASCAL;
			case 16 -> m.pow(3);
			case 17, 26 -> kg.divide(s);
			case 18 -> kg.divide(SI.KILO(SI.MOLE));
			case 19 -> m.pow(2).divide(s);
			case 24 -> m.pow(2).divide(SI.JOULE);
			case 25 -> kg.divide(kg);
			case 27 -> m.pow(3).divide(s);
			case 28 -> NonSI.LITER.divide(s).divide(m.pow(2));
			default -> Unit.ONE;
		};
	}
}
