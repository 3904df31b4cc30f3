/*
 * Turns a planar geometry builder into a display: its shape becomes a green edge outline, 3 wide,
 * on a horizontal plane at the builder's height, plus a label from the builder in the view's
 * length units.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

import evdator.builders.PlanarGeomBuilder;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;

/**
 * Draws the outline of a {@link PlanarGeomBuilder}
 */

public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder> {

	public PlanarGeomBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] { };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder builder) {
		final Shape outline = builder.getShape();
		// A builder with no shape yet yields no geometry.
		if (outline == null) return null; 
		ShapeGeom geom = new ShapeGeom(outline, getPlane(builder));

		IPrimProps props = new IPrimProps.Edge(getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0);
		return new ImportedGeom("", 
			new DisplayGeom(GeomNodeUtil.newNode(geom), props));
	}

	@Override
	protected IDisplayableTextSrc constructText(PlanarGeomBuilder builder) {
		return builder.getLabelTextSrc(getModelView().getLengthUnits()[1], getColor());
	}

	protected Shape getOutline(PlanarGeomBuilder builder) { return builder.getShape(); }
	/**
	 * Horizontal plane at the builder's z location
	 * @param builder 
	 */
	protected Plane3d getPlane(PlanarGeomBuilder builder) {
		// The z location is converted to the geometry length unit before the plane is built.
		double z = builder.getZLoc().getValue(Geometry.LENGTH_UNIT);
		// For a plane ax+by+cz+d=0 with normal (0,0,1), a builder at z=3 gives d=-3, which is the
		// plane z=3.
		return new Plane3d(0, 0, 1, -z);
	}

	/**
	 * Both the outline and the label read this colour, so a subclass that overrides it recolours
	 * both.
	 */
	protected Color getColor() { return Color.GREEN; }
}
