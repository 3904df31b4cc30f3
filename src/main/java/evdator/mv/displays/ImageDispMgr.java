/*
 * Manages displays for raster images, putting each image in the single scene it is given and
 * showing it only according to the image's own visibility property, which counts as visible when
 * unset.
 */
package evdator.mv.displays;

import java.util.Optional;

import evdator.data.EvdatorData;
import evdator.data.image.RasterImage;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay> {

	public ImageDispMgr(EvdatorData data, ModelView mv, SceneInfo scene) {
		super(data, RasterImage.class,
			new DefSceneProvider(scene, Optional.empty()),
			VisInfo.linkVisToPropOnly());
	}

	@Override
	protected IMerlinDisplay createDisplay(RasterImage obj, boolean visible, boolean selected) {
		ImageDisplay id = new ImageDisplay(obj);
		id.setVisible(visible);
		id.setSelected(selected);
		return id;
	}

}
