/* Stand-in for the 3D renderer's Swing component (thunderheadeng.scene3d.nativebuffered): a plain panel that keeps the scene
   layout given to it and draws only its background. When it is first shown it tells its resource-init listeners, once. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RenderComponent extends JPanel implements IRenderSurface
	{
	private static final long serialVersionUID = 1L;
	private static final OpenGLInfo NO_GPU = new OpenGLInfo (false, "", "", new Version (0, 0, 0), 16, 16);

	/** The context a surface asks for: at least the given GL version. */
	public static class ContextRequest
		{
		public final Version minVersion;

		public ContextRequest (Version minVersion) { this.minVersion = minVersion; }
		}

	private final ContextRequest d_request;
	private final List<IResourceInitListener> d_initListeners = new ArrayList<>();
	private boolean d_initialized;
	private OverlayLayout d_layout = new OverlayLayout();

	public RenderComponent (ContextRequest request)
		{
		d_request = request;
		setBackground (new Color (0x40, 0x40, 0x48));
		setOpaque (true);
		setFocusable (true);
		addHierarchyListener (e ->
			{
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !d_initialized)
				SwingUtilities.invokeLater (this::fireResourcesInitialized);
			});
		}

	public ContextRequest getContextRequest() { return d_request; }
	public OverlayLayout getOverlayLayout() { return d_layout; }
	public void setOverlayLayout (OverlayLayout layout) { d_layout = layout; repaint(); }

	@Override public OpenGLInfo getOpenGLInfo() { return NO_GPU; }

	@Override
	public void addResourceInitListener (IResourceInitListener l)
		{
		d_initListeners.add (l);
		if (d_initialized)
			SwingUtilities.invokeLater (() -> l.resourcesInitialized (this));
		}

	private void fireResourcesInitialized()
		{
		if (d_initialized)
			return;
		d_initialized = true;
		for (IResourceInitListener l : new ArrayList<> (d_initListeners))
			l.resourcesInitialized (this);
		}

	@Override
	protected void paintComponent (Graphics g)
		{
		super.paintComponent (g);
		g.setColor (getBackground().brighter());
		String msg = "3D view";
		g.drawString (msg, (getWidth() - g.getFontMetrics().stringWidth (msg)) / 2, getHeight() / 2);
		}
	}
