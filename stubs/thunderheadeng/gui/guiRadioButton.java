/* Stand-in for the framework's radio button (thunderheadeng.gui): a JRadioButton that marks itself
 * modified when its state changes. */
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiRadioButton (String text)
		{
		this (text, false);
		}

	public guiRadioButton (String text, boolean selected)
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
