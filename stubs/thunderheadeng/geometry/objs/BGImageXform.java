/* Stand-in for the framework's background image placement (thunderheadeng.geometry.objs): image
 * pixel anchor matched to a model point, and two image points a and b whose model distance and
 * angle give scale and rotation. Points left null default to the image origin and x axis. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class BGImageXform implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage, bImage;
	/** Model distance from a to b; NaN keeps one model unit per pixel. */
	public final double distABModel;
	/** Model angle (radians, from +x) of the direction a to b. */
	public final double abAngle;

	public BGImageXform (Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel, double abAngle)
		{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
		}

	/** Image pixel (x, y, 0) to model point. */
	public Matrix4d getLWXform ()
		{
		Point2d anchor = anchorImage != null ? anchorImage : new Point2d ();
		Point2d a = aImage != null ? aImage : new Point2d ();
		Point2d b = bImage != null ? bImage : new Point2d (a.x + 1, a.y);
		double imgDist = a.distance (b);
		double scale = Double.isNaN (distABModel) || imgDist == 0 ? 1 : distABModel / imgDist;
		double rot = (imgDist == 0 ? abAngle : abAngle - Math.atan2 (b.y - a.y, b.x - a.x));
		Matrix4d m = new Matrix4d ();
		m.rotZ (rot);
		m.setScale (scale);
		Point3d o = new Point3d (anchor.x, anchor.y, 0);
		m.transform (o);
		Point3d model = anchorModel != null ? anchorModel : new Point3d ();
		m.setTranslation (new Vector3d (model.x - o.x, model.y - o.y, model.z - o.z));
		return m;
		}
	}
