/* Stand-in for the framework's command action (thunderheadeng.gui): an Action whose work is done in
 * execute(), e.g. the commands of a results table. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class AbstractCommand extends AbstractAction
	{
	private static final long serialVersionUID = 1L;

	protected AbstractCommand (String name, Icon icon)
		{
		super (name, icon);
		}

	public abstract void execute ();

	@Override
	public void actionPerformed (ActionEvent e)
		{
		execute();
		}
	}
