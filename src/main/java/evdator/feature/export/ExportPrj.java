/*
 * Exports the model in the airflow solver's project format from File > Export. run asks for a
 * target file and collects the scenarios. Then, inside a long read task, it builds a PrjData for
 * each scenario from every IPrjDataWriter component and writes that data with PrjWriter, one file
 * per scenario.
 */
package evdator.feature.export;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.io.FileUtil;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;

/**
 * Writes the solver's project file of the model without running the solver (File > Export). A
 * model of several scenarios gives one file per scenario, named like the chosen file with the
 * scenario's parameters appended (as for a run).
 */
public class ExportPrj extends AMerlinOp {
	static final UIHook UI_HOOK = new UIHook(new ExportPrj(), Intl.intl("Project File (PRJ)...,-,Write the project file of the airflow solver"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		guiJFXFileChooser chooser = new guiJFXFileChooser(md.getNewFilename(FileUtil.Types.CONTAM_PRJ), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
				null, false, false, true, new FileChooser.ExtensionFilter(Intl.intl("Project File (*.prj)"), "*.prj"));
		File file = chooser.showSaveDialog();
		// Cancelling the dialog ends the operation before any scenario or task work starts.
		if (file == null)
			return;
		ScenarioData scenarios = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
		// With no scenarios the list holds one empty mapping, so the loop still writes exactly one
		// file, to the chosen name.
		List<Map<TypedProp, Object>> all = scenarios.getScenarioCount() > 0 ? scenarios.getAllScenarios() : List.of(Map.of());
		execLongReadTaskNoThrow(app, md, Intl.intl("Writing Project File"), new TaskProgress(), () -> {
			for (Map<TypedProp, Object> scenario : all) {
				PrjData data = ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, scenario);
				// A single scenario writes to the chosen file as is. With several, a chosen
				// out.prj gives a file named out, then the scenario's name text, then .prj, in the
				// same folder. Files stay apart only while those name texts differ.
				File out = all.size() == 1 ? file
						: new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + scenarios.getNameFromMapping(md, scenario) + ".prj");
				// Output is UTF-8. Try-with-resources closes the writer even when writing one
				// scenario throws.
				try (PrintWriter writer = new PrintWriter(out, StandardCharsets.UTF_8)) {
					PrjWriter.writePrjFile(writer, data);
				}
			}
			return null;
		});
	}

	static IAppMenuItem getAppMenuItemComp() {
		// Adds the item to File > Export without an explicit position.
		return root -> root.getNode("file").getNode("export").add(UI_HOOK);
	}
}
