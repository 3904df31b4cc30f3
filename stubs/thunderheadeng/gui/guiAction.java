/* Stand-in for the framework's action (thunderheadeng.gui): an Action with a name (mnemonic marked by
 * '&') that runs a listener or its subclass's actionPerformed. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class guiAction extends AbstractAction
	{
	private static final long serialVersionUID = 1L;
	private final transient ActionListener d_listener;

	public guiAction (String name)
		{
		this (name, null);
		}

	public guiAction (String name, ActionListener listener)
		{
		int ix = name.indexOf ('&');
		if (ix >= 0 && ix + 1 < name.length())
			{
			putValue (NAME, name.substring (0, ix) + name.substring (ix + 1));
			putValue (MNEMONIC_KEY, (int) Character.toUpperCase (name.charAt (ix + 1)));
			}
		else
			putValue (NAME, name);
		d_listener = listener;
		}

	@Override
	public void actionPerformed (ActionEvent e)
		{
		if (d_listener != null)
			d_listener.actionPerformed (e);
		}
	}
