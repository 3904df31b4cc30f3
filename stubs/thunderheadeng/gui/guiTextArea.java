/* Stand-in for the framework's text area (thunderheadeng.gui): a wrapping JTextArea whose edits mark
 * it modified. */
package thunderheadeng.gui;

import javax.swing.JTextArea;

public class guiTextArea extends JTextArea implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiTextArea ()
		{
		setLineWrap (true);
		setWrapStyleWord (true);
		guiUtil.onTextEdit (this, () -> guiUtil.markModified (this));
		}

	public String getValue ()
		{
		return getText();
		}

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
