/* Stand-in for the 3D scene framework's pick filter (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

public interface IIsectFilter
	{
	boolean acceptPickObject (Object obj);
	boolean acceptIntersection (IsectInfo info);
	}
