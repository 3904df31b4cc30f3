/* Stand-in for the framework's tri-state check box (thunderheadeng.gui): in mode 1 it can show a
 * third, mixed state (2) for selections whose values differ; a click leaves the mixed state. */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

import com.formdev.flatlaf.FlatClientProperties;

public class guiMultiStateCheckBox extends JCheckBox implements Modifiable
	{
	private static final long serialVersionUID = 1L;
	public static final int UNSELECTED = 0, SELECTED = 1, MIXED = 2;
	private int d_mode;
	private boolean d_mixed;
	private boolean d_modified;

	public guiMultiStateCheckBox (String text)
		{
		super (text);
		// a user click ends the mixed state before the item event goes out
		getModel().addChangeListener (e ->
			{
			if (d_mixed && getModel().isPressed())
				showMixed (false);
			});
		}

	/** A change counts as an edit before the item listeners (e.g. a property connection) hear of it. */
	@Override
	protected void fireItemStateChanged (java.awt.event.ItemEvent e)
		{
		guiUtil.markModified (this);
		super.fireItemStateChanged (e);
		}

	/** 0: plain two-state box; 1: the mixed state may be shown. */
	public void setMode (int mode)
		{
		d_mode = mode;
		if (mode == 0)
			showMixed (false);
		}

	public int getState ()
		{
		return d_mixed ? MIXED : isSelected() ? SELECTED : UNSELECTED;
		}

	public void setState (int state)
		{
		if (state == MIXED && d_mode == 1)
			{
			super.setSelected (false);
			showMixed (true);
			}
		else
			setSelected (state == SELECTED);
		}

	@Override
	public void setSelected (boolean b)
		{
		showMixed (false);
		super.setSelected (b);
		}

	private void showMixed (boolean mixed)
		{
		d_mixed = mixed;
		putClientProperty (FlatClientProperties.SELECTED_STATE, mixed ? FlatClientProperties.SELECTED_STATE_INDETERMINATE : null);
		repaint();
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
