/* Stand-in for the 3D scene framework's display settings (thunderheadeng.scene3d.geom): tessellation error and wireframe state. */
package thunderheadeng.scene3d.geom;

public interface IDisplayProps
	{
	double getCurveError();
	double getFaceError();
	boolean isWireframe (Object key);
	}
