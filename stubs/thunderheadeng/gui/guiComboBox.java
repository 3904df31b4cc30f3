/* Stand-in for the framework's combo box (thunderheadeng.gui): a JComboBox that marks itself
 * modified on a new selection and can be validated. */
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiComboBox ()
		{
		super();
		}

	@SafeVarargs
	public guiComboBox (T... items)
		{
		super (items);
		}

	public guiComboBox (Collection<? extends T> items)
		{
		super (new Vector<T> (items));
		}

	@Override
	@SuppressWarnings ("unchecked")
	public T getSelectedItem ()
		{
		return (T) super.getSelectedItem();
		}

	/** A selection counts as an edit before the item listeners hear of it. */
	@Override
	protected void fireItemStateChanged (ItemEvent e)
		{
		if (e.getStateChange() == ItemEvent.SELECTED)
			guiUtil.markModified (this);
		super.fireItemStateChanged (e);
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

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		return true;
		}

	public void showMessageBox (String msg)
		{
		guiUtil.showMessage (this, msg);
		}

	public void requestFocusHack ()
		{
		guiUtil.requestFocusLater (this);
		}
	}
