/* Stand-in for the framework's Swing utilities (thunderheadeng.gui). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public final class Utils
	{
	private Utils () {}

	/** Keeps the buttons of a tool bar (also nested ones) from taking the keyboard focus. */
	public static void noToolBarFocus (JToolBar tb)
		{
		tb.setFocusable (false);
		noFocus (tb);
		}

	private static void noFocus (Container c)
		{
		for (Component comp : c.getComponents())
			{
			if (comp instanceof AbstractButton)
				comp.setFocusable (false);
			if (comp instanceof Container cc)
				noFocus (cc);
			}
		}
	}
