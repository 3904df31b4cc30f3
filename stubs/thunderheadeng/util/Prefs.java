/* Stand-in for the framework's preference base class (thunderheadeng.util): static typed access to
   the running application's preferences (a private set when no application runs). */
package thunderheadeng.util;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;

public class Prefs
	{
	private static final TeciProps s_detached = new TeciProps();

	protected Prefs()
		{
		}

	/** The application's preferences. */
	public static TeciProps instance()
		{
		Application app = Application.getApp();
		TeciProps props = app != null ? app.getPrefs() : null;
		return props != null ? props : s_detached;
		}

	public static <T> T get (IPropertySet.Prop<T> prop)
		{
		return instance().get (prop);
		}

	public static <T> void set (IPropertySet.Prop<T> prop, T val)
		{
		instance().set (prop, val);
		}

	public static boolean getBoolean (IPropertySet.Prop<Boolean> prop)
		{
		return instance().getBoolean (prop);
		}

	public static int getInt (IPropertySet.Prop<Integer> prop)
		{
		return instance().getInt (prop);
		}

	public static double getDouble (IPropertySet.Prop<Double> prop)
		{
		return instance().getDouble (prop);
		}

	public static String getString (IPropertySet.Prop<String> prop)
		{
		return instance().getString (prop);
		}

	/** A stored number taken in the given unit. */
	public static UnitDouble getUnitDouble (IPropertySet.Prop<? extends Number> prop, Unit unit)
		{
		Number n = instance().get (prop);
		return new UnitDouble (n == null ? 0 : n.doubleValue(), unit);
		}

	/** Resets, in target, every preference the class declares to its default. */
	public static void loadSafeModeProps (Class<?> prefsClass, IPropertySet target)
		{
		for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps (prefsClass))
			reset (prop, target);
		}

	private static <T> void reset (IPropertySet.Prop<T> prop, IPropertySet target)
		{
		if (prop.defVal != null)
			target.set (prop, prop.defVal);
		else
			target.remove (prop);
		}
	}
