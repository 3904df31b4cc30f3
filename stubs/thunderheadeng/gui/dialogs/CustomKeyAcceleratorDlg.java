/* Stand-in for the framework's keyboard shortcut editor (thunderheadeng.gui.dialogs): lists the
 * program's actions with their shortcuts; the user picks an action and presses the new key
 * combination, clears it or goes back to the default. saveData hands the shortcuts to the program. */
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

public class CustomKeyAcceleratorDlg extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	/** The program's actions and their shortcuts, by action id. */
	public interface IUiHelper
		{
		List<String> getActionIds ();
		String getActionName (String id);
		KeyStroke getKeyStroke (String id);
		KeyStroke getDefaultKeyStroke (String id);
		void setKeyStroke (String id, KeyStroke stroke);
		}

	private final IUiHelper d_helper;
	private final List<String> d_ids;
	private final Map<String,KeyStroke> d_strokes = new LinkedHashMap<>();
	private final JTable d_table;
	private final JTextField d_keyFld = new JTextField (16);
	private final Model d_model = new Model();

	private class Model extends AbstractTableModel
		{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount ()
			{
			return d_ids.size();
			}

		@Override
		public int getColumnCount ()
			{
			return 2;
			}

		@Override
		public String getColumnName (int col)
			{
			return col == 0 ? Intl.intl ("Action") : Intl.intl ("Shortcut");
			}

		@Override
		public Object getValueAt (int row, int col)
			{
			String id = d_ids.get (row);
			return col == 0 ? d_helper.getActionName (id) : text (d_strokes.get (id));
			}
		}

	public CustomKeyAcceleratorDlg (Window owner, IUiHelper helper)
		{
		super (owner, Intl.intl ("Keyboard Shortcuts"), OK | CANCEL);
		d_helper = helper;
		d_ids = new ArrayList<>(helper.getActionIds());
		d_ids.sort ((a, b) -> String.CASE_INSENSITIVE_ORDER.compare (String.valueOf (helper.getActionName (a)), String.valueOf (helper.getActionName (b))));
		for (String id : d_ids)
			d_strokes.put (id, helper.getKeyStroke (id));
		d_table = new JTable (d_model);
		d_table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		d_table.getSelectionModel().addListSelectionListener (e -> d_keyFld.setText (text (d_strokes.get (selected()))));
		d_keyFld.setEditable (false);
		d_keyFld.setToolTipText (Intl.intl ("Click here and press the new key combination."));
		d_keyFld.addKeyListener (new KeyAdapter()
			{
			@Override
			public void keyPressed (KeyEvent e)
				{
				int code = e.getKeyCode();
				if (selected() == null || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META)
					return;
				e.consume();
				assign (KeyStroke.getKeyStroke (code, e.getModifiersEx()));
				}
			});
		JButton clear = new JButton (Intl.intl ("Clear"));
		clear.addActionListener (e -> assign (null));
		JButton def = new JButton (Intl.intl ("Default"));
		def.addActionListener (e ->
			{
			if (selected() != null)
				assign (d_helper.getDefaultKeyStroke (selected()));
			});
		JPanel keyRow = new JPanel (new FlowLayout (FlowLayout.LEFT, 4, 0));
		keyRow.add (new guiLabel (Intl.intl ("Shortcut:")));
		keyRow.add (d_keyFld);
		keyRow.add (clear);
		keyRow.add (def);
		JScrollPane scroll = new JScrollPane (d_table);
		scroll.setPreferredSize (new Dimension (460, 360));
		getDialogPane().add (scroll, BorderLayout.CENTER);
		getDialogPane().add (keyRow, BorderLayout.SOUTH);
		setResizable (true);
		}

	private String selected ()
		{
		int row = d_table.getSelectedRow();
		return row < 0 ? null : d_ids.get (row);
		}

	private void assign (KeyStroke stroke)
		{
		d_strokes.put (selected(), stroke);
		d_keyFld.setText (text (stroke));
		d_model.fireTableDataChanged();
		setModified (true);
		}

	private static String text (KeyStroke ks)
		{
		if (ks == null)
			return "";
		String mods = KeyEvent.getModifiersExText (ks.getModifiers());
		return (mods.isEmpty() ? "" : mods + "+") + KeyEvent.getKeyText (ks.getKeyCode());
		}

	/** A shortcut may serve one action only. */
	@Override
	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		Map<KeyStroke,String> used = new HashMap<>();
		for (Map.Entry<String,KeyStroke> e : d_strokes.entrySet())
			{
			if (e.getValue() == null)
				continue;
			String other = used.putIfAbsent (e.getValue(), e.getKey());
			if (other != null)
				{
				if (showWarn)
					showMessageBox (String.format (Intl.intl ("%s is used by both \"%s\" and \"%s\"."), text (e.getValue()),
						d_helper.getActionName (other), d_helper.getActionName (e.getKey())));
				return false;
				}
			}
		return true;
		}

	/** Hands the changed shortcuts to the program. */
	public void saveData ()
		{
		for (Map.Entry<String,KeyStroke> e : d_strokes.entrySet())
			if (!Objects.equals (e.getValue(), d_helper.getKeyStroke (e.getKey())))
				d_helper.setKeyStroke (e.getKey(), e.getValue());
		}
	}
