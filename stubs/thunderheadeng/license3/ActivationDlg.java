/* Stand-in for the framework's licensing and activation dialog (thunderheadeng.license3): shows the
 * licence state and lets the user give a licence folder, a licence server (kept in the
 * preferences) or an activation key. The licence manager stand-in refuses them all. */
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class ActivationDlg extends JDialog
	{
	private static final long serialVersionUID = 1L;

	private final JTextArea d_status = new JTextArea (3, 40);

	public ActivationDlg (JFrame owner, LicenseManager lm, String title, String product, String productVersion, TopBanner banner, TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp, TypedProp<String> pwdProp)
		{
		super (owner, title, true);
		setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
		JTextField dirFld = new JTextField (text (prefs.get (dirProp)), 30);
		JTextField serverFld = new JTextField (text (prefs.get (serverProp)), 30);
		JPasswordField pwdFld = new JPasswordField (text (prefs.get (pwdProp)), 30);
		JTextField keyFld = new JTextField (30);
		d_status.setEditable (false);
		d_status.setLineWrap (true);
		d_status.setWrapStyleWord (true);
		d_status.setText (lm.getDescription());

		JButton browse = new JButton ("Browse...");
		browse.addActionListener (e ->
			{
			JFileChooser fc = new JFileChooser (dirFld.getText());
			fc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
			if (fc.showOpenDialog (this) == JFileChooser.APPROVE_OPTION)
				dirFld.setText (fc.getSelectedFile().getPath());
			});
		JButton retry = new JButton ("Check Licence");
		retry.addActionListener (e ->
			{
			prefs.set (dirProp, dirFld.getText().trim());
			prefs.set (serverProp, serverFld.getText().trim());
			prefs.set (pwdProp, new String (pwdFld.getPassword()));
			lm.startFromPrefs (prefs, dirProp, serverProp, pwdProp);
			d_status.setText (lm.getDescription());
			});
		JButton activate = new JButton ("Activate");
		activate.addActionListener (e ->
			{
			lm.activate (keyFld.getText().trim());
			d_status.setText (lm.getDescription());
			});
		JButton close = new JButton ("Close");
		close.addActionListener (e -> dispose());

		JPanel form = new JPanel (new GridBagLayout());
		form.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
		row (form, 0, "Licence folder:", dirFld, browse);
		row (form, 1, "Licence server (host:port):", serverFld, null);
		row (form, 2, "Server password:", pwdFld, retry);
		row (form, 3, "Activation key:", keyFld, activate);
		GridBagConstraints c = new GridBagConstraints (0, 4, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (8, 0, 0, 0), 0, 0);
		form.add (d_status, c);

		JPanel buttons = new JPanel();
		buttons.add (new JLabel (productVersion + "  "));
		buttons.add (close);
		getContentPane().add (banner, BorderLayout.NORTH);
		getContentPane().add (form, BorderLayout.CENTER);
		getContentPane().add (buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo (owner);
		}

	private static String text (String s)
		{
		return s == null ? "" : s;
		}

	private static void row (JPanel form, int y, String label, java.awt.Component field, java.awt.Component button)
		{
		Insets in = new Insets (2, 0, 2, 6);
		form.add (new JLabel (label), new GridBagConstraints (0, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, in, 0, 0));
		form.add (field, new GridBagConstraints (1, y, 1, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, in, 0, 0));
		if (button != null)
			form.add (button, new GridBagConstraints (2, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, in, 0, 0));
		}

	/** Shows the dialog and returns once it is closed. */
	public void doModal()
		{
		setVisible (true);
		}
	}
