/* Stand-in for the framework's displayable typed property (thunderheadeng.gui.framework.property): a
 * TypedProp with a name and description for the user, a default search comparison editor and a
 * value formatter. */
package thunderheadeng.gui.framework.property;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T>
	{
	public final String name;
	public final String desc;
	IPropComparisonEditorSupplier<?,?,? super T> d_comparisonEd;
	Function<? super T,String> d_format;

	public DisplayProp (Object key, Class<? super T> type, T defVal, String name, String desc)
		{
		this (key, type, defVal, name, desc, Set.of());
		}

	public DisplayProp (Object key, Class<? super T> type, T defVal, String name, String desc, Collection<?> markers)
		{
		super (key, type, defVal, markers);
		this.name = name;
		this.desc = desc;
		}

	@Override
	public String getDisplayName ()
		{
		return name;
		}

	@Override
	public String getDisplayDesc ()
		{
		return desc;
		}

	@Override
	public TypedProp<T> asProp ()
		{
		return this;
		}

	/** The comparison editor the advanced search offers for this property, or null. */
	public IPropComparisonEditorSupplier<?,?,? super T> getComparisonEditor ()
		{
		return d_comparisonEd;
		}

	/** The value as shown to the user: by the property's own formatter, else by type. */
	public String formatValue (T val)
		{
		return d_format != null ? d_format.apply (val) : TeciDisplayProps.formatValue (this, val);
		}
	}
