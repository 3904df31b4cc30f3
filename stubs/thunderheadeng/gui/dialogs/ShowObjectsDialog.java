/* Stand-in for the framework's object list dialog (thunderheadeng.gui.dialogs): shows a list of the
 * program's objects (e.g. those that block an action) until closed. */
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.guiDialog;

public class ShowObjectsDialog<T> extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	public ShowObjectsDialog (Window parent, String title, AObjsList<T> list)
		{
		super (parent, title, OK);
		list.setPreferredSize (new Dimension (360, 260));
		getDialogPane().add (list, BorderLayout.CENTER);
		setResizable (true);
		}
	}
