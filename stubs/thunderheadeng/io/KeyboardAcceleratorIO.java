/* Stand-in for the framework's keyboard shortcut store (thunderheadeng.io): saves the user's
 * shortcuts of the program's actions to a properties file (action id = key stroke) and loads them
 * back onto the actions. */
package thunderheadeng.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public final class KeyboardAcceleratorIO
	{
	private static final Logger LOGGER = Logger.getLogger (KeyboardAcceleratorIO.class.getName());

	/** What the store needs from the program's action map. */
	public interface IIoHelper
		{
		/** The file the shortcuts are kept in. */
		File getFile();

		/** Every action id with its current shortcut (null for none). */
		Map<String, KeyStroke> getAccelerators();

		/** Gives the action its shortcut (null removes it). */
		void setAccelerator (String id, KeyStroke key);
		}

	private KeyboardAcceleratorIO()
		{
		}

	/** Applies the stored shortcuts; ids no action has any more, and unreadable keys, are passed by. */
	public static void loadHotKeys (IIoHelper helper)
		{
		File f = helper.getFile();
		if (f == null || !f.isFile())
			return;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream (f))
			{
			props.load (in);
			}
		catch (IOException e)
			{
			TeciLogging.log (LOGGER, e);
			return;
			}
		Map<String, KeyStroke> current = helper.getAccelerators();
		for (String id : props.stringPropertyNames())
			{
			if (!current.containsKey (id))
				continue;
			String text = props.getProperty (id).trim();
			KeyStroke key = text.isEmpty() ? null : KeyStroke.getKeyStroke (text);
			if (key != null || text.isEmpty())
				helper.setAccelerator (id, key);
			}
		}

	/** Writes every action's current shortcut to the file. */
	public static void exportHotKeys (IIoHelper helper)
		{
		File f = helper.getFile();
		if (f == null)
			return;
		Properties props = new Properties();
		helper.getAccelerators().forEach ((id, key) -> props.setProperty (id, key == null ? "" : key.toString()));
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream (f))
			{
			props.store (out, "Keyboard shortcuts");
			}
		catch (IOException e)
			{
			TeciLogging.log (LOGGER, e);
			}
		}
	}
