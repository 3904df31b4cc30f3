/* Stand-in for the framework's link label (thunderheadeng.gui): shows an address as a link. No
 * browser is started here (plain stand-in): a click copies the address to the clipboard. */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class guiURLLabel extends JLabel
	{
	private static final long serialVersionUID = 1L;
	private final String d_url;

	public guiURLLabel (String url)
		{
		super ("<html><u>" + url + "</u></html>");
		d_url = url;
		setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
		setToolTipText (url);
		addMouseListener (new MouseAdapter()
			{
			@Override
			public void mouseClicked (MouseEvent e)
				{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents (new StringSelection (d_url), null);
				setToolTipText (d_url + " (copied)");
				}
			});
		}
	}
