package evdator.feature.help;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.util.Map;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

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
		items.forEach ((text, setting) ->
			{
			String address = "http://localhost:1/" + setting + "/index.html";
			System.setProperty (setting, address);
			try
				{
				var told = answerOption (JOptionPane.OK_OPTION);
				menu ("Help", text);
				String msg = await (told).text();
				assertTrue (msg.contains (address), text + ": " + msg);
				}
			finally
				{
				System.clearProperty (setting);
				}
			});
		}
	}
