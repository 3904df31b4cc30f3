/* Stand-in for the framework's base geometry node (thunderheadeng.geometry.objs.node): holds the
 * local transform, geometry and elements; subclasses supply children and newNode. */
package thunderheadeng.geometry.objs.node;

import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

public abstract class AGeomNode implements IGeomNode
	{
	private static final long serialVersionUID = 1L;

	public final ITransform xform;
	public final IGeom geom;
	public final IPropertySet elements;

	protected AGeomNode (ITransform xform, IGeom geom, IPropertySet elements)
		{
		this.xform = xform;
		this.geom = geom;
		this.elements = elements;
		}

	@Override
	public ITransform getLocalTransform ()
		{
		return xform;
		}

	@Override
	public IGeom getLocalGeom ()
		{
		return geom;
		}

	@Override
	public IPropertySet getLocalElements ()
		{
		return elements;
		}

	@Override
	public Collection<? extends IGeomNode> getChildren ()
		{
		return List.of ();
		}
	}
