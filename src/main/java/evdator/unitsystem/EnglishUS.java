package evdator.unitsystem;

import javax.measure.unit.UnitFormat;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;


/** The English (inch-pound) unit system. */
public final class EnglishUS extends UnitSystem {
	private static final EnglishUS INSTANCE = new EnglishUS();

	private EnglishUS() {}

	public static EnglishUS getInstance() {
		return INSTANCE;
	}

	@Override
	public String getSystemName() {
		return "English";
	}

	/** A scaled unit given a readable symbol, e.g. "inH₂O" instead of "Pa*249.0889". */
	private static Unit labelled(Unit unit, String label) {
		try {
			UnitFormat.getInstance().label(unit.getMeasureUnit(), label);
		} catch(IllegalArgumentException e) {
			// the label is already in use: the unit keeps its derived symbol
		}
		return unit;
	}

	@Override
	protected Unit defineUnit(int type) {
		Unit ft = NonSI.FOOT, s = SI.SECOND, lb = NonSI.POUND;
		return switch(type) {
			case 0, 4 -> ft;
			case 1 -> s;
			case 2 -> ft.pow(2);
			case 3 -> labelled(ft.divide(NonSI.MINUTE), "fpm");
			case 12 -> lb.divide(ft.pow(3));
			case 5 -> NonSI.DEGREE_ANGLE;
			case 6 -> NonSI.INCH;
			case 7 -> NonSI.INCH.pow(2);
			case 8, 22 -> Unit.ONE.divide(ft.pow(2));
			case 9 -> NonSI.PERCENT;
			case 11 -> lb;
			case 14 -> NonSI.FAHRENHEIT;
			case 15 -> labelled(SI.PASCAL.times(249.08891), "inH₂O");
			case 16 -> ft.pow(3);
			case 17, 26 -> lb.divide(NonSI.HOUR);
			case 19 -> ft.pow(2).divide(s);
			case 23 -> Unit.ONE.divide(NonSI.HOUR);
			case 27 -> labelled(ft.pow(3).divide(NonSI.MINUTE), "cfm");
			case 28 -> labelled(ft.pow(3).divide(NonSI.MINUTE), "cfm").divide(ft.pow(2));
			default -> SIUS.unit(type);
		};
	}
}
