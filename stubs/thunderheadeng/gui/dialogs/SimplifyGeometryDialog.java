/* Stand-in for the framework's mesh simplification dialog (thunderheadeng.gui.dialogs): edits the
 * settings of a simplification (surface tolerance, largest normal change, keep boundaries). */
package thunderheadeng.gui.dialogs;

import java.awt.Window;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;
import thunderheadeng.util.DoubleVR;

public class SimplifyGeometryDialog extends guiDialog
	{
	private static final long serialVersionUID = 1L;
	private final ValueField<Double> d_tolerance = ValueFields.doubleFld (DoubleVR.ge (0));
	private final ValueField<Double> d_angle = ValueFields.doubleFld (DoubleVR.between (0, 180, true, true));
	private final guiCheckBox d_keepBoundaries = new guiCheckBox (Intl.intl ("Keep open boundaries"));

	public SimplifyGeometryDialog (Window parent, SharedGeomSimplifier.Params params)
		{
		super (parent, Intl.intl ("Simplify Geometry"), OK | CANCEL);
		d_tolerance.setValue (params.tolerance());
		d_angle.setValue (params.maxAngle());
		d_keepBoundaries.setSelected (params.keepBoundaries());
		GridBagHelper gb = new GridBagHelper (getDialogPane());
		gb.addRow (Intl.intl ("Tolerance (m):"), d_tolerance);
		gb.addRow (Intl.intl ("Max. normal change (deg):"), d_angle);
		gb.addRow (d_keepBoundaries, 2);
		gb.finalizeRows();
		}

	/** The settings as entered. */
	public SharedGeomSimplifier.Params getParams ()
		{
		return new SharedGeomSimplifier.Params (d_tolerance.getValue(), d_angle.getValue(), d_keepBoundaries.isSelected());
		}
	}
