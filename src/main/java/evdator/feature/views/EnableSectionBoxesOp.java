/*
 * Toggles the view root's SECTION_BOXES_ENABLED flag from a selectable menu item and a hotkey. run
 * sets the selected state to the inverse of the stored flag before handing off to the base run.
 * work writes a given state into ViewRoot. update resyncs the check state from the model after a
 * reset or load.
 */
package evdator.feature.views;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.guiUtil;

public class EnableSectionBoxesOp extends AMerlinBoolAction implements IAppMenuItem, IHotkey<UIHook>, IEventObserver  {

	/**
	 * Field initializers run after the super constructor, so getName() already returns the
	 * translated "Enable Section Boxes".
	 */
	final UIHook uiHook = new UIHook(this,getName());
	final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("enableSectionBoxes", ShortcutInfo.Category.VIEW, "ctrl shift E"), uiHook);

	public EnableSectionBoxesOp() {
		super(Intl.intl("Enable Section Boxes"), true);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The toggle is computed from the stored flag rather than from the item's current state.
		// For example, a stored value of true leads to setSelected(false).
		setSelected(!md.getComponentData(ViewFeature.GUID).get(ViewRoot.SECTION_BOXES_ENABLED));
		super.run(app, md);
	}

	@Override
	protected void work(EvdatorData data, boolean selected) {
		ViewRoot viewRoot = data.getComponentData(ViewFeature.GUID);

		viewRoot.set(ViewRoot.SECTION_BOXES_ENABLED, selected);
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();

		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		// Only model resets and loads resync the check state here, because a newly loaded model
		// may carry a different flag value.
		if (changelog.containsChange(EvdatorData.MODEL_RESET) || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			boolean selected = vd.getComponentData(ViewFeature.GUID).get(ViewRoot.SECTION_BOXES_ENABLED);
			setSelected(selected);
		}
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode("view").add(48, guiUtil.createSelectableMenuItem(this));
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return shortcut;
	}

	@Override
	public boolean isHeadless() {
		return true;
	}
}
