package evdator.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.io.KeyboardAcceleratorIO;

import evdator.EvdatorApp;
import evdator.builders.ToolName;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.mv.ModelView;

/**
 * The program's keyboard shortcuts: those of the features' hotkey components, each with its
 * current key (the default until the user changes it). A shortcut of a {@link UIHook} becomes the
 * hook's accelerator; one of a tool ({@link ToolName}) switches the model view to that tool.
 */
public class MerlinActionMap {
	private static final String FILE_NAME = "hotkeys.properties";

	private final EvdatorApp d_app;
	private final ModelView d_mv;
	private final Map<String, Shortcut<?>> d_shortcuts = new LinkedHashMap<>();
	private final Map<String, KeyStroke> d_keys = new LinkedHashMap<>();

	public MerlinActionMap(EvdatorApp app, ModelView mv) {
		d_app = app;
		d_mv = mv;
		for (IHotkey<?> hotkey : app.getComponents(IHotkey.class)) {
			Shortcut<?> shortcut = hotkey.getKeyboardShortcut();
			if (shortcut != null)
				d_shortcuts.putIfAbsent(shortcut.getInfo().id, shortcut);
		}
		d_shortcuts.values().forEach(s -> setKeyStroke(s.getInfo().id, s.getInfo().defaultKey));
	}

	/** Gives the shortcut id the key (null: none). */
	private void setKeyStroke(String id, KeyStroke key) {
		Shortcut<?> shortcut = d_shortcuts.get(id);
		if (shortcut == null)
			return;
		KeyStroke old = d_keys.put(id, key);
		if (shortcut.getOperator() instanceof UIHook hook)
			hook.setKeyStroke(key);
		else if (shortcut.getOperator() instanceof ToolName tool) {
			JComponent comp = d_app.getMainFrame().getRootPane();
			InputMap keys = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			if (old != null)
				keys.remove(old);
			if (key != null) {
				keys.put(key, tool);
				comp.getActionMap().put(tool, new SelectTool(tool));
			}
		}
	}

	/** The link to the store that keeps the user's shortcuts between runs. */
	public KeyboardAcceleratorIO.IIoHelper getIoHelper(EvdatorApp app) {
		return new KeyboardAcceleratorIO.IIoHelper() {
			@Override
			public File getFile() {
				return new File(EvdatorApp.getAppDataDir("Evdator"), FILE_NAME);
			}

			@Override
			public Map<String, KeyStroke> getAccelerators() {
				return new LinkedHashMap<>(d_keys);
			}

			@Override
			public void setAccelerator(String id, KeyStroke key) {
				setKeyStroke(id, key);
			}
		};
	}

	/** The link to the shortcut editor; the user's changes are stored at once. */
	public CustomKeyAcceleratorDlg.IUiHelper getUiHelper() {
		return new CustomKeyAcceleratorDlg.IUiHelper() {
			@Override
			public List<String> getActionIds() {
				return new ArrayList<>(d_shortcuts.keySet());
			}

			@Override
			public String getActionName(String id) {
				Shortcut<?> s = d_shortcuts.get(id);
				return s == null ? id : s.getInfo().category.desc + ": " + s.getDescription();
			}

			@Override
			public KeyStroke getKeyStroke(String id) {
				return d_keys.get(id);
			}

			@Override
			public KeyStroke getDefaultKeyStroke(String id) {
				Shortcut<?> s = d_shortcuts.get(id);
				return s == null ? null : s.getInfo().defaultKey;
			}

			@Override
			public void setKeyStroke(String id, KeyStroke stroke) {
				MerlinActionMap.this.setKeyStroke(id, stroke);
				d_app.saveKeyboardAccelerators();
			}
		};
	}

	/** Switches the model view to the tool of the tool component of that name. */
	private class SelectTool extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final ToolName d_tool;

		SelectTool(ToolName tool) {
			d_tool = tool;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (d_mv == null)
				return;
			for (ITool<?> tool : d_app.getComponents(ITool.class))
				if (d_tool.get().equals(tool.getName()) && tool.getTool() != null && tool.getTool().isEnabled()) {
					d_mv.getTools().setCurrentTool(tool.getTool());
					return;
				}
		}
	}
}
