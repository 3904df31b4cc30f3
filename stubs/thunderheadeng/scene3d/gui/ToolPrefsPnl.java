/* Stand-in for the 3D scene framework's tool preferences panel (thunderheadeng.scene3d.gui): the drag tolerance of cursor tools. */
package thunderheadeng.scene3d.gui;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class ToolPrefsPnl extends JPanel
	{
	private static final long serialVersionUID = 1L;
	public static final TypedProp<Integer> PREF_DRAG_TOLERANCE = TypedProps.newProp ("Tools.dragTolerance", 4);

	private final JSpinner d_dragTol = new JSpinner (new SpinnerNumberModel (4, 0, 50, 1));

	public ToolPrefsPnl()
		{
		super (new FlowLayout (FlowLayout.LEFT, 0, 0));
		add (new JLabel ("Tool drag tolerance (pixels): "));
		add (d_dragTol);
		}

	public void load (TeciProps prefs)
		{
		Integer v = prefs.get (PREF_DRAG_TOLERANCE);
		d_dragTol.setValue (v != null ? v : 4);
		CursorTool.setDragTolerance ((Integer) d_dragTol.getValue());
		}

	public void save (TeciProps prefs)
		{
		int v = (Integer) d_dragTol.getValue();
		prefs.set (PREF_DRAG_TOLERANCE, v);
		CursorTool.setDragTolerance (v);
		}
	}
