/* Stand-in for the framework's typed value field (thunderheadeng.gui): a text field that parses,
 * range-checks and formats one value. getValue gives the value of the text when it is valid,
 * otherwise the last valid value. */
package thunderheadeng.gui;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.JTextField;

public abstract class guiValueField<T> extends JTextField implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private T d_value;
	private boolean d_modified;
	private boolean d_emptyAllowed;

	protected guiValueField ()
		{
		super (8);
		guiUtil.onTextEdit (this, () ->
			{
			guiUtil.markModified (this);
			edited();
			});
		}

	/** Called after each edit by the user. */
	protected void edited ()
		{
		}

	/** @throws IllegalArgumentException when the text is no value */
	protected abstract T parse (String text);

	protected abstract String format (T value);

	/** @return null when the value is allowed, else why not */
	protected abstract String checkRange (T value);

	public T getValue ()
		{
		String text = getText().trim();
		if (text.isEmpty())
			return d_emptyAllowed ? null : d_value;
		try
			{
			T v = parse (text);
			return checkRange (v) == null ? v : d_value;
			}
		catch (RuntimeException e)
			{
			return d_value;
			}
		}

	/** Shows the value (null: empty) without counting it as an edit. */
	public void setValue (T value)
		{
		d_value = value;
		guiUtil.setTextQuietly (this, value == null ? "" : format (value));
		}

	public void setEmptyAllowed (boolean allowed)
		{
		d_emptyAllowed = allowed;
		}

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		if (!isEditable())
			return true; // shows a value only, nothing typed to check
		String text = getText().trim();
		String err;
		T v = null;
		if (text.isEmpty())
			err = d_emptyAllowed ? null : "Please enter a value.";
		else
			{
			try
				{
				v = parse (text);
				err = checkRange (v);
				}
			catch (RuntimeException e)
				{
				err = String.format ("\"%s\" is not a valid value.", text);
				}
			}
		if (err != null)
			{
			if (showWarn)
				{
				guiUtil.showMessage (this, err);
				guiUtil.requestFocusLater (this);
				}
			return false;
			}
		d_value = v;
		if (allowModify && v != null)
			{
			boolean modified = d_modified;
			setValue (v);
			d_modified = modified;
			}
		return true;
		}

	@Override
	public boolean isModified ()
		{
		return d_modified;
		}

	@Override
	public void setModified (boolean modified)
		{
		d_modified = modified;
		}

	/** A number with up to 10 significant digits and no trailing zeros. */
	static String formatNumber (double d)
		{
		if (Double.isNaN (d) || Double.isInfinite (d))
			return Double.toString (d);
		String s = new BigDecimal (d).round (new MathContext (10)).stripTrailingZeros().toPlainString();
		return s.equals ("-0") ? "0" : s;
		}

	static String outOfRange (Object range)
		{
		return "The value must be " + range + ".";
		}
	}
