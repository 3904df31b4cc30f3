/* Stand-in for the framework's listener stripper (thunderheadeng.gui): handed out by
 * guiUtil.stripListeners, it puts back the listeners it took off a component. */
package thunderheadeng.gui;

public interface IListenerStripper
	{
	void restore ();
	}
