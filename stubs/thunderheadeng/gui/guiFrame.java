/* Stand-in for the framework's frame (thunderheadeng.gui): a JFrame closed through close(), which
 * subclasses may refine (returning false keeps the frame open). */
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class guiFrame extends JFrame
	{
	private static final long serialVersionUID = 1L;

	public guiFrame (String title)
		{
		super (title);
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		addWindowListener (new WindowAdapter()
			{
			@Override
			public void windowClosing (WindowEvent e)
				{
				close();
				}
			});
		setSize (900, 600);
		setLocationByPlatform (true);
		}

	/** Closes and disposes the frame; true when it closed. */
	public boolean close ()
		{
		setVisible (false);
		dispose();
		return true;
		}
	}
