/* Stand-in for the framework's editable geometry source (thunderheadeng.geometry): an object
 * whose geometry tree can be read and replaced. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

public interface IMutableGeomSrc
	{
	IGeomNode getGeom ();

	void setGeom (IGeomNode geom);

	/** A copy of the source, to be given its own geometry. */
	Object clone ();
	}
