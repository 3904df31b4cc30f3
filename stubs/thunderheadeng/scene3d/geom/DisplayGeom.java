/* Stand-in for the 3D scene framework's display geometry (thunderheadeng.scene3d.geom): a geometry node with its primitive props. */
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

public final class DisplayGeom
	{
	public static final DisplayGeom EMPTY = new DisplayGeom (GeomNodeUtil.EMPTY_NODE, new UniformProps (IPrimProps.DEF));

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom (IGeomNode node, IPropsSrc props)
		{
		this.node = node;
		this.props = props;
		}
	}
