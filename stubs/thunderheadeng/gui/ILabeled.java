/* Stand-in for the framework's labelled-choice interface (thunderheadeng.gui): a value shown with a
 * name and a description (combo boxes, option lists). */
package thunderheadeng.gui;

public interface ILabeled
	{
	String getName ();
	String getDescription ();
	}
