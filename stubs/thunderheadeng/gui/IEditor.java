/* Stand-in for the framework's object editor interface (thunderheadeng.gui): a form that loads an
 * object, tracks edits and commits them back. */
package thunderheadeng.gui;

import java.util.Observer;

public interface IEditor<T>
	{
	void init (T obj);
	T commit (T obj);
	guiPanel getEditorPanel ();
	boolean isModified ();
	void addObserver (Observer o);
	void removeObserver (Observer o);
	}
