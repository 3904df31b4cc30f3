/*
 * Builds the extra lines of a crash report from the running application and its open model. The
 * map is empty when no application exists yet. The lines about the model appear only while one is
 * loaded.
 */
package evdator;

import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.gui.CrashCatcher;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/** The program's lines of a crash report: the model open and the program's setup. */
public final class AdditionalLogParams implements CrashCatcher.ILogParams
	{
	public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

	private AdditionalLogParams ()
		{
		}

	@Override
	public Map<String,String> getParams ()
		{
		// A LinkedHashMap keeps the entries in the order they are put, so the report lists them in
		// the order written below.
		Map<String,String> params = new LinkedHashMap<>();
		EvdatorApp app = EvdatorApp.getApp();
		if (app == null)
			return params;
		params.put ("Install dir", String.valueOf (app.getInstallDir()));
		params.put ("Features", String.valueOf (app.getFeatures().size()));
		EvdatorData md = app.getData();
		if (md != null)
			{
			params.put ("Model", md.filename != null ? md.filename : "untitled");
			params.put ("Modified", String.valueOf (md.modified));
			params.put ("Unit system", md.getUnitSystem().getSystemName());
			// Counts the Floor objects that flatten returns from the model's floors composite.
			params.put ("Levels", String.valueOf (md.floors.flatten (Floor.class).size()));
			params.put ("Selected", String.valueOf (md.selection.getSelectionCount()));
			}
		return params;
		}
	}
