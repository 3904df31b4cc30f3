/* Stand-in for the framework's text field (thunderheadeng.gui): a JTextField whose edits mark it
 * modified. */
package thunderheadeng.gui;

import javax.swing.JTextField;

public class guiTextField extends JTextField implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;
	private boolean d_loading;

	public guiTextField ()
		{
		this ("");
		}

	public guiTextField (String text)
		{
		super (text, 10);
		guiUtil.onTextEdit (this, () ->
			{
			if (!d_loading)
				{
				d_modified = true;
				guiUtil.notifyModified (this);
				}
			});
		}

	public String getValue ()
		{
		return getText();
		}

	/** Loads the text without counting it as an edit. */
	public void setValue (String text)
		{
		d_loading = true;
		try
			{
			setText (text);
			}
		finally
			{
			d_loading = false;
			}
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

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		return true;
		}
	}
