/* Stand-in for the 3D scene framework's GPU information panel (thunderheadeng.scene3d.gui). */
package thunderheadeng.scene3d.gui;

import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class GPUInfoPnl extends JPanel
	{
	private static final long serialVersionUID = 1L;

	/** Shows what getInfo gives when the panel is built; with details, also the capability limits. */
	public GPUInfoPnl (Supplier<IRenderSurface.OpenGLInfo> getInfo, boolean details)
		{
		super (new GridLayout (0, 1));
		IRenderSurface.OpenGLInfo info = getInfo != null ? getInfo.get() : null;
		if (info == null || !info.available())
			{
			add (new JLabel ("No GPU renderer is present; the 3D view shows no model graphics."));
			return;
			}
		add (new JLabel ("Vendor: " + info.vendor()));
		add (new JLabel ("Renderer: " + info.renderer()));
		add (new JLabel ("OpenGL version: " + info.version()));
		if (details)
			{
			add (new JLabel ("Max. anisotropic filtering: " + info.maxAnisotropy()));
			add (new JLabel ("Max. multisamples: " + info.maxSamples()));
			}
		}
	}
