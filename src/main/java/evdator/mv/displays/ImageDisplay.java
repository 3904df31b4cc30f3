/*
 * Keeps a drawable plane in step with a raster image, copying its image, local-to-world transform
 * and opacity on each update. It hands itself out only for the normal render target, so clip-cap
 * rendering skips it.
 */
package evdator.mv.displays;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

import evdator.data.image.RasterImage;

/**
 * IMerlinDisplay that renders an IImage to a plane in space.
 */
public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {
	private static final long serialVersionUID = 3854716983938938371L;
	private final RasterImage d_bgImage;

	public ImageDisplay(RasterImage image) {
		d_bgImage = image;
		update();
	}
	
	@Override
	public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
		switch (target) {
		case NORMAL:
			displays.accept(this);
			break;
		}
	}

	private IImage getBaseImg() {
		return getImage() != null ? getImage().getBaseImage() : null;
	}

	@Override
	public void update() {
		if (d_bgImage.getImage() != null) {
			// The native image is rebuilt only when the source image differs by identity from the
			// one already loaded, so updates with an unchanged image reuse it.
			if (d_bgImage.getImage() != getBaseImg()) {
				setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
			}
		} else setImage(null);
		
		Matrix4d xform = d_bgImage.getLWXform();
		setTransform(xform);

		setOpacity(d_bgImage.getOpacity());
	}
}
