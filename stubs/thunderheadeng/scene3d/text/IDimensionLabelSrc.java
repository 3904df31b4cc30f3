/* Stand-in for the 3D scene framework's dimension label source (thunderheadeng.scene3d.text): midpoint and length of each
   measured span, turned into text labels in a display unit. Model lengths are in meters. */
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public interface IDimensionLabelSrc
	{
	/** Midpoint and length (model units) of each span. */
	List<Pair<Point3d, Double>> getDimensions();

	@SuppressWarnings ("rawtypes")
	default IDisplayableTextSrc getLabelTextSrc (Unit unit, Color color)
		{
		return () ->
			{
			List<IDisplayableTextSrc.Label> labels = new ArrayList<>();
			for (Pair<Point3d, Double> d : getDimensions())
				{
				double v = new UnitDouble (d.v2, SI.METER).getValue (unit);
				labels.add (new IDisplayableTextSrc.Label (d.v1, String.format ("%.2f %s", v, unit), color));
				}
			return labels;
			};
		}
	}
