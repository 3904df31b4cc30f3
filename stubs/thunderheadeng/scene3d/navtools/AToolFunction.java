/* Stand-in for the 3D scene framework's tool behaviour (thunderheadeng.scene3d.navtools): what a cursor tool snaps to and does
   on mouse input. Every method has a neutral default. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

public abstract class AToolFunction<T extends CursorTool>
	{
	public Pair<SnapMode, IIsectFilter> getSnapInfo (T tool) { return new Pair<> (SnapMode.FILTERED_TWO_PASS, new DefaultFilter()); }

	/** Constraint the cursor snaps on; the tool's default constraint unless overridden. */
	public ISnapConstraint getSnapConstraint (T tool) { return tool.getDefaultConstraint(); }

	/** Cursor to show, null for the default. */
	public Cursor getCursor (T tool) { return null; }

	/** Called when the tool's operation is cancelled; true when it may be. */
	public boolean cancel (T tool) { return true; }

	public void mousePressed (T tool, MouseEvent e) { }
	public void mouseReleased (T tool, MouseEvent e) { }
	public void mouseDragged (T tool, MouseEvent e) { }
	public void mouseMoved (T tool, MouseEvent e) { }
	public void mouseExited (T tool, MouseEvent e) { }
	}
