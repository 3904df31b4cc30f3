package evdator.feature.sourcesink;

import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.ASelectionOp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the sources/sinks connected to the selected zones. Offered in the "Select Connected" context
 * menu and as a shortcut; enabled while a zone is selected.
 */
public class FindSourceSinkForZoneAction extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook>, IEventObserver {
	private final String d_name = Intl.intl("Select Sources/Sinks within Zone");
	private final UIHook d_hook = new UIHook(this, d_name);
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("selectSourceSinkWithinZone", ShortcutInfo.Category.CONTEXT), d_hook);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<ISchematicRoom> zones = md.selection.getDeepSelected(ISchematicRoom.class);
		List<SourceSink> found = md.getComponentData(SourceSinkFeature.GUID).flatten(SourceSink.class).stream()
			.filter(obj -> zones.contains(obj.get(SourceSink.ROOM)))
			.toList();
		ASelectionOp.select(md, d_name, found);
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		setEnabled(!vd.selection.isDeepEmpty(ISchematicRoom.class));
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
			.getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id)
			.add(d_hook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		return true;
	}
}
