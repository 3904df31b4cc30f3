package evdator.feature.help;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Desktop;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import evdator.TestApp;
import evdator.actions.ViewsTestKit;

/** Help menu pages (user manual, solver documentation, support site): a page of this machine, no browser here. */
class HelpPageJobsTest
	{
	@Test
	void helpItemsOpenTheirPageFromTheSetting()
		{
		// with a browser the page would open in it; a test must not start one
		assumeFalse (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported (Desktop.Action.BROWSE));
		Map<String, String> items = Map.of ("User Manual...", "evdator.help.userManual", "CONTAM Documentation...", "evdator.help.contamDocs",
			"Support Site...", "evdator.help.supportSite");
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		JMenu help = bar.getMenu (bar.getMenuCount() - 1);
		items.forEach ((text, setting) ->
			{
			String address = "http://localhost:1/" + setting + "/index.html";
			System.setProperty (setting, address);
			try
				{
				AbstractButton item = null;
				for (Component c : help.getMenuComponents())
					if (c instanceof AbstractButton b && text.equals (b.getText()))
						item = b;
				AbstractButton found = item;
				String msg = ViewsTestKit.drive (found::doClick, dlg -> ViewsTestKit.answer (dlg, JOptionPane.OK_OPTION));
				assertTrue (msg.contains (address), text + ": " + msg);
				}
			finally
				{
				System.clearProperty (setting);
				}
			});
		}
	}
