/* Stand-in for the framework's formatted field (thunderheadeng.gui): a JFormattedTextField using a
 * java.text.Format; edits mark it modified. */
package thunderheadeng.gui;

import java.text.Format;

import javax.swing.JFormattedTextField;

public class guiFormattedFld extends JFormattedTextField implements Modifiable
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiFormattedFld (Format format, Object value)
		{
		super (format);
		setColumns (10);
		setValue (value);
		guiUtil.onTextEdit (this, () -> d_modified = true);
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
	}
