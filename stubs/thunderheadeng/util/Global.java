/* Stand-in for the framework's global formatting helpers (thunderheadeng.util): values with units as
   text ("1.25 m"), optionally converted and rounded to a number of decimals. */
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public final class Global
	{
	private Global()
		{
		}

	/** The value to six significant digits, with its unit. */
	public static String format (UnitDouble ud)
		{
		double v = ud.getRawValue();
		String num = Double.isFinite (v) ? plain (new BigDecimal (v).round (new MathContext (6))) : Double.toString (v);
		return withUnit (num, ud.getUnit());
		}

	/** The value rounded to at most the given number of decimals, with its unit. */
	public static String format (UnitDouble ud, int decimals)
		{
		double v = ud.getRawValue();
		String num = Double.isFinite (v) ? plain (new BigDecimal (v).setScale (decimals, RoundingMode.HALF_UP)) : Double.toString (v);
		return withUnit (num, ud.getUnit());
		}

	/** The value converted to unit and rounded to at most the given number of decimals. */
	public static String format (UnitDouble ud, Unit unit, int decimals)
		{
		return format (ud.convert (unit), decimals);
		}

	private static String plain (BigDecimal d)
		{
		String s = d.stripTrailingZeros().toPlainString();
		return s.equals ("-0") ? "0" : s;
		}

	private static String withUnit (String num, Unit unit)
		{
		String sym = unit.toString();
		return sym.isEmpty() ? num : num + " " + sym;
		}
	}
