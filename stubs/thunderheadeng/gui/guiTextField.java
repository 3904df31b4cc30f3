/* Stand-in for the framework's text field (thunderheadeng.gui): a JTextField whose edits mark it
 * modified. */
package thunderheadeng.gui;

import javax.swing.JTextField;

public class guiTextField extends JTextField implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiTextField ()
		{
		this ("");
		}

	public guiTextField (String text)
		{
		super (text, 10);
		guiUtil.onTextEdit (this, () -> guiUtil.markModified (this));
		}

	public String getValue ()
		{
		return getText();
		}

	/** Loads the text without counting it as an edit. */
	public void setValue (String text)
		{
		guiUtil.setTextQuietly (this, text);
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
