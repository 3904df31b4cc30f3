/*
 * Shows handle groups in one fixed scene, drawing each with the basic geometry display. Visibility
 * comes only from the group's own isVisible check, ignoring levels. getTransformPreview returns an
 * empty preview, so handles take no part in move or copy previews.
 */
package evdator.mv.displays;

import java.util.Collection;
import java.util.Optional;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class HandleDispMgr extends AMerlinDispMgr<HandleGroup, GeomDispMgr.BasicDisplay> {

	public HandleDispMgr(EvdatorData md, SceneInfo handleScene) {
		super(md, HandleGroup.class,
			new DefSceneProvider(handleScene, Optional.empty()),
			VisInfo.linkVisCustom(HandleGroup::isVisible));
	}

	@Override
	protected GeomDispMgr.BasicDisplay createDisplay(HandleGroup obj, boolean visible, boolean selected) {
		// Display properties are read from the running app's model view when each display is
		// built, so a new display picks up the current settings.
		MerlinDispProps dispProps = EvdatorApp.getApp().getModelView().getDisplayProps();
		GeomDispMgr.BasicDisplay disp = new GeomDispMgr.BasicDisplay(dispProps, obj);
		// Visibility and selection are applied after construction so the new display matches the
		// state the base manager asks for.
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}

	/**
	 * Handles show no transform preview
	 */
	@Override
	public ITransformPreview getTransformPreview(
		IDisplayMgr<? super HandleGroup> copyMgr,
		Collection<? extends HandleGroup> objs, boolean copyMode)
	{
		return EmptyTransformPreview.INSTANCE;
	}

}
