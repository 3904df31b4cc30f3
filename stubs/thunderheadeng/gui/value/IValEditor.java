/* Stand-in for the framework's value editor (thunderheadeng.gui.value): a control that edits a value
 * of type T and tells listeners when the user changes it. */
package thunderheadeng.gui.value;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface IValEditor<T>
	{
	Class<T> getType ();

	JComponent getComponent ();

	T getValue ();

	void setValue (T value);

	void addValueListener (ChangeListener listener);
	}
