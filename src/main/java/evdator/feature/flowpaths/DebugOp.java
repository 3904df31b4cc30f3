/*
 * Logs, for each selected flow path, its zones, start and end anchors and walls, flags, element,
 * multiplier, level and connection type at INFO level. The op starts disabled, and update enables
 * it while the selection holds a flow path. The context menu item is added only in development
 * runs.
 */
package evdator.feature.flowpaths;

import java.util.logging.Logger;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;
import evdator.util.MerlinUtil;

/**
 * Developer aid (offered only in development runs): writes the connection data of the selected
 * flow paths to the log.
 */
public class DebugOp extends AMerlinOp implements IContextMenuItem, IEventObserver {
	private static final Logger LOGGER = Logger.getLogger(DebugOp.class.getName());
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Log Flow Path Connections"));

	public DebugOp() {
		setEnabled(false);
	}

	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getAppData();
		// Rechecks on selection events and on changes to flow paths, since either can change
		// whether any selected flow path exists.
		if (md != null && (SelectionObserver.isSelectionEvent(events) || events.isAffected(FlowPath.class)))
			setEnabled(!md.selection.flatten(FlowPath.class).isEmpty());
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		for (FlowPath fp : md.selection.flatten(FlowPath.class)) {
			// One log line per path, in the order flatten returns them.
			LOGGER.info(String.format("%s: zones %s -> %s, start %s on %s (wall %s), end %s on %s (wall %s), vertical %b, exterior %b, "
				+ "element %s, multiplier %s, level %s, connection %s",
				fp.getName(), name(fp.getStartZone()), name(fp.getEndZone()),
				fp.get(FlowPath.START_LOCATION), name(fp.get(FlowPath.START_COMP)), fp.get(FlowPath.START_WALL),
				fp.get(FlowPath.END_LOCATION), name(fp.get(FlowPath.END_COMP)), fp.get(FlowPath.END_WALL),
				fp.isVerticalPath(), fp.isExterior(), name(fp.getFlowElement()), fp.getMultiplier(), name(fp.getLevel()),
				fp.get(FlowPath.INIT_CXN_TYPE)));
		}
	}

	/**
	 * Null-safe naming for the log line: a missing zone, component, element or level prints as a
	 * dash.
	 */
	private static String name(Object obj) {
		return obj == null ? "-" : MerlinUtil.getName(obj);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Decided when the menu is built. Outside development runs the hook is never added,
		// although update still toggles the op.
		if (Application.isDev())
			root.getNode(ContextMenuUtils.ContextMenuNode.ADMIN.id).add(d_uiHook);
	}
}
