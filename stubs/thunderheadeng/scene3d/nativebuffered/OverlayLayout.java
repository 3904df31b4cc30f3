/* Stand-in for the 3D renderer's layer stack (thunderheadeng.scene3d.nativebuffered): layers drawn in the order added. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayLayout
	{
	/** One drawing pass of the layout. */
	public interface Layer
		{
		}

	private final List<Layer> d_layers = new ArrayList<>();

	public void add (Layer layer) { d_layers.add (layer); }
	public void clear() { d_layers.clear(); }
	public List<Layer> getLayers() { return Collections.unmodifiableList (d_layers); }
	}
