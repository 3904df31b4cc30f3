/* Stand-in for the 3D scene framework's text label source (thunderheadeng.scene3d.text). */
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

public interface IDisplayableTextSrc
	{
	/** One text label placed in the model. */
	record Label (Point3d location, String text, Color color) { }

	List<Label> getLabels();
	}
