/* Stand-in for the 3D scene framework's signal to stop picking the current object (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

public class CancelObjectPicking extends RuntimeException
	{
	private static final long serialVersionUID = 1L;

	public CancelObjectPicking() { super (null, null, false, false); }
	}
