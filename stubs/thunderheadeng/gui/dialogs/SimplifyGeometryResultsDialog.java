/* Stand-in for the framework's mesh simplification report (thunderheadeng.gui.dialogs): tells how
 * many objects were simplified and how many primitives they had before and after. */
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;

public class SimplifyGeometryResultsDialog extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	private SimplifyGeometryResultsDialog (Window parent, SharedGeomSimplifier.SimplifyGeometryResults results)
		{
		super (parent, Intl.intl ("Simplify Geometry"), OK);
		int in = results.inputPrims(), out = results.outputPrims();
		String msg = results.wasSimplified()
			? String.format (Intl.intl ("Simplified %d object(s): %d primitives reduced to %d (%.1f%% fewer)."), results.simplifiedGeoms().size(), in, out,
				in == 0 ? 0.0 : 100.0 * (in - out) / in)
			: String.format (Intl.intl ("Nothing could be simplified with these settings (%d primitives)."), in);
		getDialogPane().add (new guiLabel (msg), BorderLayout.CENTER);
		}

	public static void showSimplifyResults (Window parent, SharedGeomSimplifier.SimplifyGeometryResults results)
		{
		new SimplifyGeometryResultsDialog (parent, results).doModal();
		}
	}
