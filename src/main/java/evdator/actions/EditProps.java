/*
 * Opens a modal window that holds the property editors of the current selection in a scroll pane,
 * with a Close button that disposes the window. The operation is enabled while the selection is
 * not empty.
 */
package evdator.actions;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/** Shows the property editors of the selected objects in a window. */
public class EditProps extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("&Properties...,-,Edit the properties of the selected objects"));

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The dialog is modal, so setVisible below blocks until Close disposes the window.
		JDialog dlg = new JDialog(app.getMainFrame(), Intl.intl("Properties"), true);
		dlg.setLayout(new BorderLayout());
		// The editor panel gets the whole model, which it uses to show the editors of the current
		// selection.
		dlg.add(new JScrollPane(new SelectionRibbonEditorPanel(md)), BorderLayout.CENTER);
		JButton close = new JButton(Intl.intl("Close"));
		close.addActionListener(e -> dlg.dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		dlg.add(buttons, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.setVisible(true);
	}
}
