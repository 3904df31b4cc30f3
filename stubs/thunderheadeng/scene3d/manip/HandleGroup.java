/* Stand-in for the 3D scene framework's displayed set of manipulation handles (thunderheadeng.scene3d.manip). */
package thunderheadeng.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;

public class HandleGroup implements IDisplayableGeomSrc
	{
	private static final IPrimProps HANDLE_PROPS = new IPrimProps.Vertex (Color.YELLOW, 9);

	private final Object d_source;
	private final List<IHandle> d_handles;
	private boolean d_visible = true;

	public HandleGroup (Object source, Collection<? extends IHandle> handles)
		{
		d_source = source;
		d_handles = List.copyOf (handles);
		}

	public Object getSource() { return d_source; }
	public List<IHandle> getHandles() { return d_handles; }
	@Override public boolean isVisible() { return d_visible; }
	public void setVisible (boolean visible) { d_visible = visible; }

	private IGeomNode node()
		{
		List<IGeomNode> nodes = new ArrayList<>(d_handles.size());
		for (IHandle h : d_handles)
			nodes.add (h.getGeom());
		return nodes.isEmpty() ? GeomNodeUtil.EMPTY_NODE : GeomNodeUtil.newNode (nodes);
		}

	@Override
	public AABox getBounds()
		{
		AABox box = new AABox();
		for (IHandle h : d_handles)
			{
			AABox b = h.getGeom().getBoundingBox (new AABox());
			if (b.isValid())
				box.add (b);
			}
		return box;
		}

	@Override
	public DisplayGeom getDisplayGeom (IDisplayProps props) { return new DisplayGeom (node(), new UniformProps (HANDLE_PROPS)); }
	}
