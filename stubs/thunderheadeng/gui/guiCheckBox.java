/* Stand-in for the framework's check box (thunderheadeng.gui): a JCheckBox that marks itself
 * modified when toggled. */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox implements Modifiable
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiCheckBox (String text)
		{
		this (text, false);
		}

	public guiCheckBox (String text, boolean selected)
		{
		super (text, selected);
		}

	/** A change counts as an edit before the item listeners hear of it. */
	@Override
	protected void fireItemStateChanged (java.awt.event.ItemEvent e)
		{
		guiUtil.markModified (this);
		super.fireItemStateChanged (e);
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
