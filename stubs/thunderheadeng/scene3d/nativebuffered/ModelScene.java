/* Stand-in for the 3D renderer's scene (thunderheadeng.scene3d.nativebuffered): keeps its objects, camera, draw options and cull hulls. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.ConvexHull;

public class ModelScene extends Object3D
	{
	private static final long serialVersionUID = 1L;
	private final List<IDisplayable> d_objs = new ArrayList<>();
	private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
	private SceneRenderOptions d_props = new SceneRenderOptions();
	private Camera d_camera = new PerspectiveCamera();

	public void addObjects (Collection<? extends IDisplayable> objs) { d_objs.addAll (objs); }

	public void removeObjects (Collection<? extends IDisplayable> objs)
		{
		Set<Object> rm = Collections.newSetFromMap (new IdentityHashMap<>());
		rm.addAll (objs);
		d_objs.removeIf (rm::contains);
		}

	public List<IDisplayable> getObjects() { return Collections.unmodifiableList (d_objs); }

	public void addCullBox (ConvexHull hull) { d_cullBoxes.add (hull); }
	public void removeAllCullBoxes() { d_cullBoxes.clear(); }
	public List<ConvexHull> getCullBoxes() { return Collections.unmodifiableList (d_cullBoxes); }

	public SceneRenderOptions getDrawProps() { return d_props; }
	public void setDrawProps (SceneRenderOptions props) { d_props = props; }

	public Camera getCamera() { return d_camera; }
	public void setCamera (Camera camera) { d_camera = camera; }

	@Override
	public void getBounds (BoundsCalculator bc)
		{
		for (IDisplayable o : d_objs)
			if (o instanceof Object3D o3)
				bc.add (o3);
		}
	}
