/* Stand-in for the framework's library dialog (thunderheadeng.gui): objects of the model (left) and
 * of a library file (right); the middle buttons copy selected objects between them. The library can
 * be made new, opened, saved and saved under another name; the last library and folder are kept in
 * the preferences. Subclasses read and write the files and copy the objects. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import javafx.stage.FileChooser;

import thunderheadeng.util.TypedProp;

public abstract class ALibraryDlg<T> extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	protected final JList<T> d_modelObjs = new JList<>();
	protected final JList<T> d_libObjs = new JList<>();
	/** The path of the library file shown. */
	protected String d_currentLib;
	private final Application d_app;
	private final String d_title;
	private final String d_ext;
	private final guiLabel d_libLabel = new guiLabel ("");
	private TypedProp<String> d_lastLibPref;
	private TypedProp<String> d_openDirPref;
	private Class<T> d_type;
	private boolean d_unsaved;

	/** Draws the objects of both lists; decorateCells fills it in. */
	public class ManagerRenderer extends DefaultListCellRenderer
		{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
			super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
			decorateCells (this, list, value, index, isSelected, cellHasFocus);
			return this;
			}
		}

	protected ALibraryDlg (JFrame owner, Application app, String title, String ext)
		{
		super (owner, title, CLOSE);
		d_app = app;
		d_title = title;
		d_ext = ext;
		d_modelObjs.setCellRenderer (new ManagerRenderer());
		d_libObjs.setCellRenderer (new ManagerRenderer());

		JButton toLib = new JButton ("Copy to Library >>");
		toLib.addActionListener (e -> saveToLibrary());
		JButton toModel = new JButton ("<< Copy to Model");
		toModel.addActionListener (e -> loadFromLibrary());
		JPanel middle = new JPanel (new GridBagLayout());
		middle.add (toLib, new GridBagConstraints (0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 6, 0), 0, 0));
		middle.add (toModel, new GridBagConstraints (0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));

		JPanel left = listPanel ("Model", d_modelObjs, button ("Delete", this::deleteModObjs));
		JPanel libButtons = new JPanel (new GridLayout (1, 0, 4, 0));
		libButtons.add (button ("New", this::newLibrary));
		libButtons.add (button ("Open...", this::openLibrary));
		libButtons.add (button ("Save", () -> saveLibrary (false)));
		libButtons.add (button ("Save As...", () -> saveLibrary (true)));
		libButtons.add (button ("Delete", this::deleteLibObjs));
		JPanel right = listPanel ("Library", d_libObjs, libButtons);
		right.add (d_libLabel, BorderLayout.NORTH);

		JPanel content = new JPanel (new GridBagLayout());
		content.add (left, new GridBagConstraints (0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (0, 0, 0, 6), 0, 0));
		content.add (middle, new GridBagConstraints (1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (0, 0, 0, 6), 0, 0));
		content.add (right, new GridBagConstraints (2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0));
		setDialogComponent (content);
		addDlgListener (new AbstractDlgListener()
			{
			@Override
			public void closePressed ()
				{
				promptSave (false);
				}
			});
		}

	private static JButton button (String text, Runnable r)
		{
		JButton b = new JButton (text);
		b.addActionListener (e -> r.run());
		return b;
		}

	private static JPanel listPanel (String title, JList<?> list, JComponent buttons)
		{
		JPanel p = new JPanel (new BorderLayout (0, 4));
		p.setBorder (BorderFactory.createTitledBorder (title));
		JScrollPane sp = new JScrollPane (list);
		sp.setPreferredSize (new Dimension (260, 320));
		p.add (sp, BorderLayout.CENTER);
		p.add (buttons, BorderLayout.SOUTH);
		return p;
		}

	/** Opens the library last used (kept under lastLibPref), if it still exists. */
	protected void init (TypedProp<String> lastLibPref, TypedProp<String> openDirPref, Class<T> type)
		{
		d_lastLibPref = lastLibPref;
		d_openDirPref = openDirPref;
		d_type = type;
		String last = d_app.getPrefs().get (lastLibPref);
		if (last != null && new File (last).isFile() && load (last, false))
			return;
		newLibrary();
		}

	// ---- what subclasses provide

	/** Writes objs as a library, asking for the file when prompt is set or there is none; the file, or null when cancelled. */
	protected abstract File serialize (List<T> objs, boolean prompt);
	/** The objects of a library (or model) file, or null when it cannot be read. */
	protected abstract List<T> deserialize (String filename, boolean showWarnings);
	protected abstract Mediator getDomain ();
	protected abstract FileChooser.ExtensionFilter[] getFileFilter ();
	/** Folder of the libraries installed with the program. */
	protected abstract String getPredefinedPath ();
	/** Folder of the user's own libraries. */
	protected abstract String getAppDataPath ();
	protected abstract void saveToLibrary ();
	protected abstract void loadFromLibrary ();
	protected abstract void deleteModObjs ();
	protected abstract void deleteLibObjs ();
	protected abstract List<T> getLibModel ();
	protected abstract void resetLibModel ();
	protected abstract void decorateCells (ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus);

	// ---- library handling

	/** Shows the objects of type in list. */
	protected void loadList (List<T> objs, JList<T> list, Class<T> type)
		{
		Vector<T> v = new Vector<>();
		for (T o : objs)
			if (type == null || type.isInstance (o))
				v.add (o);
		list.setListData (v);
		}

	protected void setUnsaved (boolean unsaved)
		{
		d_unsaved = unsaved;
		String name = d_currentLib == null ? "" : new File (d_currentLib).getName();
		d_libLabel.setText ((unsaved ? "*" : "") + name);
		d_libLabel.setToolTipText (d_currentLib);
		setTitle (d_title + " - " + (unsaved ? "*" : "") + name);
		}

	/** Offers to save unsaved changes; false when the user cancels. */
	private boolean promptSave (boolean allowCancel)
		{
		if (!d_unsaved)
			return true;
		int r = JOptionPane.showConfirmDialog (this, "Save changes to the library?", d_title,
			allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
		if (r == JOptionPane.YES_OPTION)
			return saveLibrary (false);
		return r == JOptionPane.NO_OPTION || !allowCancel;
		}

	private void newLibrary ()
		{
		if (!promptSave (true))
			return;
		resetLibModel();
		d_currentLib = new File (getAppDataPath(), "New Library." + d_ext).getPath();
		loadList (getLibModel(), d_libObjs, d_type);
		setUnsaved (false);
		}

	private boolean load (String filename, boolean showWarnings)
		{
		List<T> objs = deserialize (filename, showWarnings);
		if (objs == null)
			return false;
		d_currentLib = filename;
		loadList (getLibModel(), d_libObjs, d_type);
		setUnsaved (false);
		d_app.getPrefs().set (d_lastLibPref, filename);
		return true;
		}

	private void openLibrary ()
		{
		if (!promptSave (true))
			return;
		String dir = d_app.getPrefs().get (d_openDirPref);
		if (dir == null || !new File (dir).isDirectory())
			dir = new File (getPredefinedPath()).isDirectory() ? getPredefinedPath() : getAppDataPath();
		File f = new guiJFXFileChooser (null, dir, null, true, false, false, getFileFilter()).showOpenDialog();
		if (f == null)
			return;
		d_app.getPrefs().set (d_openDirPref, f.getParent());
		load (f.getPath(), true);
		}

	/** Saves the library; a file that is not a library file (a model) is never overwritten. */
	private boolean saveLibrary (boolean prompt)
		{
		boolean notLib = d_currentLib == null || !d_currentLib.toLowerCase().endsWith ("." + d_ext.toLowerCase());
		File f = serialize (getLibModel(), prompt || notLib);
		if (f == null)
			return false;
		d_currentLib = f.getPath();
		setUnsaved (false);
		d_app.getPrefs().set (d_lastLibPref, d_currentLib);
		return true;
		}
	}
