/* Stand-in for the framework's model backup (thunderheadeng.gui): autosaves a modified model at a
 * set period to "<name>.autosave.<ext>" and, when a model file is opened, copies it to
 * "<name>.backup.<ext>"; both go beside the model, into a custom folder, or for an unsaved model
 * into the program's app-data folder. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class ModelBackup
	{
	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble (10, NonSI.MINUTE);

	/** Writes the current model to a file. */
	public interface Handler
		{
		void write (File file) throws IOException;
		}

	private final String d_appName;
	private final String d_ext;
	private final Handler d_handler;
	private final Timer d_timer;
	private String d_filename;
	private boolean d_modified;
	private boolean d_autosave;
	private boolean d_backup;
	private boolean d_useCustomDir;
	private String d_customDir;

	public ModelBackup (String appName, String ext, Handler handler)
		{
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
		d_timer = new Timer (periodMillis (DEF_AUTOSAVE_PERIOD), e -> autosave());
		}

	private static int periodMillis (UnitDouble period)
		{
		return (int) Math.max (1000, Math.min (Integer.MAX_VALUE, period.getValue (SI.SECOND) * 1000));
		}

	public void setAutosavePeriod (UnitDouble period)
		{
		int ms = periodMillis (period);
		d_timer.setDelay (ms);
		d_timer.setInitialDelay (ms);
		if (d_timer.isRunning())
			d_timer.restart();
		}

	public void setAutosaveEnabled (boolean enabled)
		{
		d_autosave = enabled;
		if (enabled && !d_timer.isRunning())
			d_timer.start();
		else if (!enabled)
			d_timer.stop();
		}

	public void setBackupEnabled (boolean enabled)
		{
		d_backup = enabled;
		}

	public void setUseCustomBackupDir (boolean use)
		{
		d_useCustomDir = use;
		}

	public void setCustomBackupDir (String dir)
		{
		d_customDir = dir;
		}

	public void setModified (boolean modified)
		{
		d_modified = modified;
		}

	/** The model's file (null or "null" while unsaved); a newly set existing file is backed up. */
	public void setFilename (String filename)
		{
		boolean changed = filename != null && !filename.equals (d_filename);
		d_filename = filename;
		if (changed && d_backup)
			backup();
		}

	private boolean hasFile ()
		{
		return d_filename != null && !d_filename.equals ("null");
		}

	private File target (String kind)
		{
		String base = hasFile() ? new File (d_filename).getName() : "untitled." + d_ext;
		int dot = base.lastIndexOf ('.');
		if (dot > 0)
			base = base.substring (0, dot);
		File dir;
		if (d_useCustomDir && d_customDir != null && !d_customDir.isEmpty())
			dir = new File (d_customDir);
		else if (hasFile())
			dir = new File (d_filename).getAbsoluteFile().getParentFile();
		else
			dir = new File (Application.getAppDataDir (d_appName));
		dir.mkdirs();
		return new File (dir, base + "." + kind + "." + d_ext);
		}

	private void backup ()
		{
		File src = new File (d_filename);
		if (!src.isFile())
			return;
		try
			{
			Files.copy (src.toPath(), target ("backup").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		catch (IOException e)
			{
			System.err.println ("Backup of " + src + " failed: " + e);
			}
		}

	private void autosave ()
		{
		if (!d_autosave || !d_modified)
			return;
		File f = target ("autosave");
		try
			{
			d_handler.write (f);
			}
		catch (IOException e)
			{
			System.err.println ("Autosave to " + f + " failed: " + e);
			}
		}
	}
