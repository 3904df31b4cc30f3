/* Stand-in for the framework's dialog listener (thunderheadeng.gui): told when a guiDialog closes
 * through OK, Cancel or the window's close box. */
package thunderheadeng.gui;

public abstract class AbstractDlgListener
	{
	public void okPressed () {}
	public void cancelPressed () {}
	public void closePressed () {}
	}
