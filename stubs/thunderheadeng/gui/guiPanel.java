/* Stand-in for the framework's panel (thunderheadeng.gui): a JPanel that validates and tracks the
 * modified state of the controls inside it and tells its observers when the user edits one. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class guiPanel extends JPanel implements Modifiable, IValidated
	{
	private static final long serialVersionUID = 1L;
	private boolean d_modified;
	private final transient Notifier d_notifier = new Notifier();

	public guiPanel ()
		{
		super();
		}

	public guiPanel (LayoutManager layout)
		{
		super (layout);
		}

	@Override
	public boolean isModified ()
		{
		return d_modified || guiUtil.isModifiedTree (this);
		}

	@Override
	public void setModified (boolean modified)
		{
		d_modified = modified;
		guiUtil.setModifiedTree (this, modified);
		if (modified)
			d_notifier.fire (this);
		}

	/** A control inside this panel was edited. */
	void childModified (Component src)
		{
		d_notifier.fire (src);
		}

	/** Tells its observers when a control inside this panel is edited. */
	public Observable getComm ()
		{
		return d_notifier;
		}

	public void addObserver (Observer o)
		{
		d_notifier.addObserver (o);
		}

	public void removeObserver (Observer o)
		{
		d_notifier.deleteObserver (o);
		}

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		return guiUtil.validateTree (this, showWarn, allowModify);
		}

	@SuppressWarnings ("deprecation")
	private static class Notifier extends Observable
		{
		void fire (Object arg)
			{
			setChanged();
			notifyObservers (arg);
			}
		}
	}
