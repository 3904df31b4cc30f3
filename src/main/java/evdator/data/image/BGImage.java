package evdator.data.image;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.commons.io.FilenameUtils;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;

/**
 * A background image (e.g. a floor plan) placed in the model: an image pixel is anchored at a
 * model point, and two image points at a known model distance and angle give scale and rotation.
 */
public class BGImage extends RasterImage {
	static final long serialVersionUID = 1;

	private String d_filename;
	private BGImageXform d_xform = new BGImageXform(null, new Point3d(), null, null, Double.NaN, 0);
	private float d_opacity = 1f;

	public BGImage(String filename, Image image) {
		super(filename == null ? "" : FilenameUtils.getName(filename), image);
		d_filename = filename;
		setLWXform(d_xform.getLWXform());
	}

	public String getFilename() {
		return d_filename;
	}

	public void setFilename(String filename) {
		d_filename = filename;
		changedEvt();
	}

	public BGImageXform getTransformInfo() {
		return d_xform;
	}

	/** The model point the image anchor is placed at, in model length units. */
	public UnitPoint3D getAnchorModel() {
		return new UnitPoint3D(d_xform.anchorModel, Geometry.LENGTH_UNIT);
	}

	public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel, Point2d aImage, Point2d bImage, UnitDouble distAB, UnitDouble abAngle) {
		d_xform = new BGImageXform(anchorImage, anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT), aImage, bImage,
				distAB.getValue(Geometry.LENGTH_UNIT), abAngle.getValue(Geometry.ANGLE_UNIT));
		setLWXform(d_xform.getLWXform());
	}

	@Override
	public float getOpacity() {
		return d_opacity;
	}

	public void setOpacity(float opacity) {
		if(opacity == d_opacity)
			return;
		d_opacity = opacity;
		changedEvt(EvdatorData.OPACITY);
	}

	@Override
	public BGImage clone() {
		return (BGImage) super.clone();
	}
}
