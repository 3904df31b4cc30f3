/* Stand-in for the framework's generic value field (thunderheadeng.gui): a value field whose parsing,
 * formatting and range check are given as functions (made by ValueFields). */
package thunderheadeng.gui;

import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.function.Function;

public class ValueField<T> extends guiValueField<T>
	{
	private static final long serialVersionUID = 1L;
	private final transient Function<String,T> d_parse;
	private final transient Function<T,String> d_format;
	private final transient Function<T,String> d_check;
	private transient T d_last;

	/** @param check gives null for an allowed value, else the reason it is not */
	public ValueField (T value, Function<String,T> parse, Function<T,String> format, Function<T,String> check)
		{
		d_parse = parse;
		d_format = format;
		d_check = check;
		setValue (value);
		}

	@Override
	public void setValue (T value)
		{
		super.setValue (value);
		d_last = value;
		}

	/** An empty field stands for null when allowed. */
	public void setNullAllowed (boolean allowed)
		{
		setEmptyAllowed (allowed);
		}

	/** Told ("value" property) when a user edit changes the value. */
	public void addValueChangeListener (PropertyChangeListener l)
		{
		addPropertyChangeListener ("value", l);
		}

	@Override
	protected void edited ()
		{
		T v = getValue();
		if (!Objects.equals (v, d_last))
			{
			T old = d_last;
			d_last = v;
			firePropertyChange ("value", old, v);
			}
		}

	@Override
	protected T parse (String text)
		{
		return d_parse.apply (text);
		}

	@Override
	protected String format (T value)
		{
		return d_format.apply (value);
		}

	@Override
	protected String checkRange (T value)
		{
		return d_check.apply (value);
		}
	}
