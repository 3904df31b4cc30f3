/* Stand-in for the 3D scene framework's transform manager (thunderheadeng.scene3d.tools.transform): what picking asks of an
   ongoing move/rotate/scale. */
package thunderheadeng.scene3d.tools.transform;

public interface ITransformMgr
	{
	/** True when obj is being moved by the current transform. */
	boolean isTransforming (Object obj);

	/** The object a pick on obj stands for (a handle stands for the object it manipulates). */
	Object getProxySource (Object obj);
	}
