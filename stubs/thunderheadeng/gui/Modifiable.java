/* Stand-in for the framework's modified-flag interface (thunderheadeng.gui): a control or panel that
 * knows whether the user changed it since it was loaded. */
package thunderheadeng.gui;

public interface Modifiable
	{
	boolean isModified ();
	void setModified (boolean modified);
	}
