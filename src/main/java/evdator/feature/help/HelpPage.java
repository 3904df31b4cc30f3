package evdator.feature.help;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import thunderheadeng.Option;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

/**
 * An item of the Help menu that opens a page in the system's browser. The page's address is a
 * setting (system property or environment variable). Where the browser cannot be reached, the
 * failure is reported to the user.
 */
class HelpPage extends AMerlinOp {
	private static final Logger LOGGER = Logger.getLogger(HelpPage.class.getName());
	/** where the help pages are served by default: this machine */
	static final String DEFAULT_SERVER = "http://localhost:47931/";

	private final Option<String> d_address;

	private HelpPage(Option<String> address) {
		d_address = address;
	}

	/** A feature with the Help menu item of the text (UIHook form), at seq in the menu. */
	static Feature feature(String text, int seq, Option<String> address) {
		UIHook hook = new UIHook(new HelpPage(address), text);
		IAppMenuItem menuItem = root -> root.getNode("help").add(seq, hook);
		return new Feature(menuItem);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		String address = d_address.getValue();
		try {
			Desktop.getDesktop().browse(new URI(address));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not open " + address, e);
			md.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
					String.format(Intl.intl("The page %s could not be opened in a browser:%n%s"), address, e.getMessage()),
					Intl.intl("Help"), JOptionPane.WARNING_MESSAGE));
		}
	}
}
