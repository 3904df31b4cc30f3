/* Stand-in for the framework's field for values with units (thunderheadeng.gui): shows the value in
 * a display unit (fixed, or taken from a unit source such as the current unit system); typed text
 * may carry its own compatible unit ("3 ft"), otherwise the display unit is meant. */
package thunderheadeng.gui;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

public class guiUnitDoubleField extends guiValueField<UnitDouble>
	{
	private static final long serialVersionUID = 1L;
	private IUnitSrc d_units;
	private final Map<UnitDouble,String> d_aliases = new IdentityHashMap<>();
	private DoubleVR d_range;
	private UnitDoubleVR d_udRange;
	private UnitDouble d_shown;

	/** @param range bounds of the number in the display unit */
	public guiUnitDoubleField (Unit unit, DoubleVR range)
		{
		this (() -> unit, range);
		}

	/** @param range bounds of the number in the display unit */
	public guiUnitDoubleField (IUnitSrc units, DoubleVR range)
		{
		d_units = units;
		d_range = range;
		d_udRange = null;
		}

	public guiUnitDoubleField (IUnitSrc units, UnitDoubleVR range)
		{
		d_units = units;
		d_range = null;
		d_udRange = range;
		}

	/** Replaces the allowed range by range. */
	public void setValueRange (UnitDoubleVR range)
		{
		d_range = null;
		d_udRange = range;
		}

	public Unit getUnit ()
		{
		return d_units.getUnit();
		}

	/** Shows the value in unit from now on (a value of another quantity is dropped). */
	public void setDisplayUnit (Unit unit)
		{
		// unless the user edited the text, the value shown is converted, not the rounded text
		UnitDouble v = isModified() ? getValue() : d_shown;
		d_units = () -> unit;
		boolean modified = isModified();
		setValue (v != null && v.getUnit().isCompatible (unit) ? v : null);
		setModified (modified);
		}

	/**
	 * Shows this very value object (e.g. a marker such as "current level") as text, and reads the
	 * text back as it; desc, if not empty, is added to the tool tip.
	 */
	public void aliasValue (UnitDouble value, String text, String desc)
		{
		d_aliases.put (value, text);
		if (desc != null && !desc.isEmpty())
			setToolTipText (getToolTipText() == null ? desc : getToolTipText() + " " + desc);
		}

	@Override
	public void setValue (UnitDouble value)
		{
		d_shown = value;
		super.setValue (value);
		}

	@Override
	protected UnitDouble parse (String text)
		{
		for (Map.Entry<UnitDouble,String> e : d_aliases.entrySet())
			if (e.getValue().equalsIgnoreCase (text.trim()))
				return e.getKey();
		return parse (text, getUnit());
		}

	@Override
	protected String format (UnitDouble value)
		{
		String alias = d_aliases.get (value);
		return alias != null ? alias : format (value, getUnit());
		}

	@Override
	protected String checkRange (UnitDouble value)
		{
		return d_aliases.containsKey (value) ? null : checkRange (value, getUnit(), d_range, d_udRange);
		}

	static UnitDouble parse (String text, Unit unit)
		{
		String s = text.trim();
		int sp = 0;
		while (sp < s.length() && "+-0123456789.eE".indexOf (s.charAt (sp)) >= 0)
			sp++;
		double num = Double.parseDouble (s.substring (0, sp));
		String sym = s.substring (sp).trim();
		if (sym.isEmpty() || sym.equals (unit.toString()))
			return new UnitDouble (num, unit);
		Unit typed = Unit.valueOf (sym);
		if (!typed.isCompatible (unit))
			throw new IllegalArgumentException ("incompatible unit " + sym);
		return new UnitDouble (num, typed).convert (unit);
		}

	static String format (UnitDouble value, Unit unit)
		{
		String sym = unit.toString();
		String num = formatNumber (value.getValue (unit));
		return sym.isEmpty() ? num : num + " " + sym;
		}

	static String checkRange (UnitDouble value, Unit unit, DoubleVR range, UnitDoubleVR udRange)
		{
		if (range != null && !range.contains (value.getValue (unit)))
			return outOfRange (range + (unit.toString().isEmpty() ? "" : " " + unit));
		if (udRange != null && !udRange.contains (value))
			return outOfRange (udRange);
		return null;
		}
	}
