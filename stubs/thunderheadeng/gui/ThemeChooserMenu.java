/* Stand-in for the framework's theme support (thunderheadeng.gui): after a look-and-feel change,
 * sets the UI keys the program's widgets rely on for that theme. */
package thunderheadeng.gui;

import java.awt.Color;

import javax.swing.UIManager;

import com.formdev.flatlaf.FlatLaf;

public final class ThemeChooserMenu
	{
	private ThemeChooserMenu () {}

	public static void updateUIKeys (String lafClassName)
		{
		boolean dark = FlatLaf.isLafDark();
		Color bg = UIManager.getColor ("Table.background");
		if (bg != null)
			UIManager.put ("Table.alternateRowColor", dark ? bg.brighter() : new Color (Math.max (0, bg.getRed() - 10), Math.max (0, bg.getGreen() - 10), Math.max (0, bg.getBlue() - 6)));
		UIManager.put ("ScrollBar.showButtons", true);
		UIManager.put ("TabbedPane.showTabSeparators", true);
		UIManager.put ("Component.arrowType", "chevron");
		}
	}
