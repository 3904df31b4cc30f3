/* Stand-in for the 3D scene framework's material dialog base (thunderheadeng.scene3d.gui.materialdlg): lists the database's
   materials and edits the chosen one (size, colors, diffuse image, opacity, shininess). Creating, importing, removing and
   committing changes are left to the subclass; OK commits pending edits. The list follows the model's events. */
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AMaterialDialog<MatT extends IAdvancedMaterial, DBT extends IMaterialDB> extends guiDialog
	{
	private static final long serialVersionUID = 1L;

	/** Chooses image files for materials, remembering the folder last used. */
	public static class ImageBtnListener
		{
		public static final ImageBtnListener INSTANCE = new ImageBtnListener();
		private File d_defaultFile;

		public void setDefaultFile (File file) { d_defaultFile = file; }

		public File chooseImage (Component parent)
			{
			JFileChooser fc = new JFileChooser (d_defaultFile);
			if (fc.showOpenDialog (parent) != JFileChooser.APPROVE_OPTION)
				return null;
			d_defaultFile = fc.getSelectedFile();
			return d_defaultFile;
			}
		}

	protected final DBT d_texDB;
	protected MatT d_choice;
	private final Class<MatT> d_type;
	private final boolean d_includeNull;
	private final Events d_events;
	private final IEventObserver d_observer;
	private final DefaultListModel<Object> d_listModel = new DefaultListModel<>();
	private final JList<Object> d_list = new JList<> (d_listModel);
	private final JLabel d_name = new JLabel();
	private final JSpinner d_width = new JSpinner (new SpinnerNumberModel (1.0, 1e-6, 1e9, 0.1));
	private final JSpinner d_height = new JSpinner (new SpinnerNumberModel (1.0, 1e-6, 1e9, 0.1));
	private final JSpinner d_opacity = new JSpinner (new SpinnerNumberModel (100.0, 0.0, 100.0, 1.0));
	private final JSpinner d_shininess = new JSpinner (new SpinnerNumberModel (0.2, 0.0, 1.0, 0.05));
	private final JButton d_diffuse = new JButton ("Diffuse Color...");
	private final JButton d_specular = new JButton ("Specular Color...");
	private final JButton d_image = new JButton ("Image...");
	private final JButton d_noImage = new JButton ("No Image");
	private IMatAttrs d_preview = new MatAttrs();
	private boolean d_modified;
	private boolean d_loading;

	protected AMaterialDialog (JFrame parent, String title, Events events, Class<MatT> type, DBT db, MatT init, boolean includeNull)
		{
		super (parent, title, OK | CANCEL);
		d_texDB = db;
		d_type = type;
		d_includeNull = includeNull;
		d_events = events;
		d_observer = this::eventsOccurred;

		d_list.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer (new javax.swing.DefaultListCellRenderer()
			{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent (JList<?> l, Object v, int ix, boolean sel, boolean focus)
				{
				return super.getListCellRendererComponent (l, v == null ? "<none>" : ((IAdvancedMaterial) v).getName(), ix, sel, focus);
				}
			});
		d_list.addListSelectionListener (e ->
			{
			if (!e.getValueIsAdjusting() && !d_loading)
				select (d_type.cast (d_list.getSelectedValue()));
			});

		JPanel edit = new JPanel (new GridLayout (0, 2, 6, 4));
		edit.add (new JLabel ("Name:"));
		edit.add (d_name);
		edit.add (new JLabel ("Width (" + unitOf (getLengthUnit()) + "):"));
		edit.add (d_width);
		edit.add (new JLabel ("Height (" + unitOf (getLengthUnit()) + "):"));
		edit.add (d_height);
		edit.add (new JLabel ("Opacity (" + unitOf (getPercentageUnit()) + "):"));
		edit.add (d_opacity);
		edit.add (new JLabel ("Shininess (" + unitOf (getUnitlessUnit()) + "):"));
		edit.add (d_shininess);
		edit.add (d_diffuse);
		edit.add (d_specular);
		edit.add (d_image);
		edit.add (d_noImage);
		ChangeListener modified = e -> markModified();
		d_width.addChangeListener (modified);
		d_height.addChangeListener (modified);
		d_opacity.addChangeListener (e -> { if (!d_loading) setPreview (IMatAttrs.OPACITY, ((Number) d_opacity.getValue()).floatValue() / 100f); });
		d_shininess.addChangeListener (e -> { if (!d_loading) setPreview (IMatAttrs.SHININESS, ((Number) d_shininess.getValue()).floatValue()); });
		d_diffuse.addActionListener (e -> chooseColor (MatChannel.DIFFUSE));
		d_specular.addActionListener (e -> chooseColor (MatChannel.SPECULAR));
		d_image.addActionListener (e -> chooseImage());
		d_noImage.addActionListener (e -> setPreview (IMatAttrs.DIFFUSE_TEX, null));

		JPanel actions = new JPanel (new GridLayout (1, 0, 4, 0));
		addButton (actions, "New...", this::actionNew);
		addButton (actions, "Import...", this::actionImport);
		addButton (actions, "Remove", this::actionRemove);
		addButton (actions, "Remove Unused", this::actionRemoveUnused);
		addButton (actions, "Apply", e -> preSave());

		JPanel content = getDialogPane();
		content.setLayout (new BorderLayout (8, 8));
		content.add (new JScrollPane (d_list), BorderLayout.WEST);
		content.add (edit, BorderLayout.CENTER);
		content.add (actions, BorderLayout.SOUTH);

		if (d_events != null)
			d_events.addObserver (d_observer);
		refreshList();
		setChoice (init);
		}

	private static String unitOf (IUnitSrc src) { return src != null && src.getUnit() != null ? src.getUnit().toString() : ""; }

	private static void addButton (JPanel p, String text, java.util.function.Consumer<ActionEvent> action)
		{
		JButton b = new JButton (text);
		b.addActionListener (action::accept);
		p.add (b);
		}

	private void eventsOccurred (Events events)
		{
		if (events.isAffected (d_type))
			SwingUtilities.invokeLater (this::refreshList);
		}

	@Override
	public void dispose()
		{
		if (d_events != null)
			d_events.removeObserver (d_observer);
		super.dispose();
		}

	/** Rebuilds the list from the database, keeping the choice when it is still there. */
	protected void refreshList()
		{
		List<Object> items = new ArrayList<>();
		if (d_includeNull)
			items.add (null);
		items.addAll (d_texDB.flatten (d_type));
		d_loading = true;
		d_listModel.clear();
		items.forEach (d_listModel::addElement);
		if (d_choice != null && !items.contains (d_choice))
			d_choice = null;
		d_list.setSelectedValue (d_choice, true);
		d_loading = false;
		if (d_choice == null && !d_includeNull)
			d_list.clearSelection();
		}

	/** Makes mat the choice (it may have just been added to the database). */
	public void setChoice (MatT mat)
		{
		d_choice = mat;
		refreshList();
		load (mat);
		}

	public MatT getChoice() { return d_choice; }

	private void select (MatT mat)
		{
		if (mat == d_choice)
			return;
		if (!preSave())
			{
			d_loading = true;
			d_list.setSelectedValue (d_choice, true);
			d_loading = false;
			return;
			}
		d_choice = mat;
		load (mat);
		}

	private void load (MatT mat)
		{
		d_loading = true;
		d_preview = mat != null && mat.getAttributes() != null ? mat.getAttributes() : new MatAttrs();
		d_name.setText (mat != null ? mat.getName() : "");
		d_width.setValue (mat != null ? mat.getWidth().getValue (getLengthUnit().getUnit()) : 1.0);
		d_height.setValue (mat != null ? mat.getHeight().getValue (getLengthUnit().getUnit()) : 1.0);
		d_opacity.setValue ((double) d_preview.get (IMatAttrs.OPACITY) * 100);
		d_shininess.setValue ((double) d_preview.get (IMatAttrs.SHININESS));
		updateButtons();
		for (Component c : new Component[] { d_width, d_height, d_opacity, d_shininess, d_diffuse, d_specular, d_image, d_noImage })
			c.setEnabled (mat != null);
		d_modified = false;
		d_loading = false;
		}

	private void updateButtons()
		{
		d_diffuse.setBackground (d_preview.getColor (MatChannel.DIFFUSE));
		d_specular.setBackground (d_preview.getColor (MatChannel.SPECULAR));
		Texture t = d_preview.getTexture (MatChannel.DIFFUSE);
		d_image.setText (t != null && t.image != null ? new File (t.image.getFilename()).getName() : "Image...");
		}

	private void markModified()
		{
		if (!d_loading)
			d_modified = true;
		}

	private <T> void setPreview (IMatAttrs.Attr<T> attr, T value)
		{
		MatAttrs base = d_preview instanceof MatAttrs m ? m : new MatAttrs().mergeWith (d_preview, MatAttrs.getSettableProps());
		d_preview = base.apply (attr, value);
		updateButtons();
		markModified();
		}

	private void chooseColor (MatChannel chnl)
		{
		Color c = JColorChooser.showDialog (this, chnl.name(), d_preview.getColor (chnl));
		if (c != null && !Objects.equals (c, d_preview.getColor (chnl)))
			setPreview (chnl.colorAttr(), c);
		}

	private void chooseImage()
		{
		File f = getImageBtnListener().chooseImage (this);
		if (f == null)
			return;
		IImage img = ImageManager.getImage (f.getAbsolutePath());
		if (img == null)
			showException (new java.io.IOException (f.getPath()), "Could not load image.");
		else
			setPreview (IMatAttrs.DIFFUSE_TEX, Texture.repeated (img, "uvset"));
		}

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify) { return super.validateData (showWarn, allowModify) && preSave(); }

	/** Commits pending edits of the choice; false when they could not be kept. */
	protected boolean preSave()
		{
		if (!d_modified || d_choice == null)
			return true;
		UnitDouble w = new UnitDouble (((Number) d_width.getValue()).doubleValue(), getLengthUnit().getUnit());
		UnitDouble h = new UnitDouble (((Number) d_height.getValue()).doubleValue(), getLengthUnit().getUnit());
		commitMaterial (d_choice, w, h, d_preview, this);
		d_modified = false;
		return true;
		}

	/** New attributes: defaults, with the given diffuse texture (may be null). */
	protected MatAttrs newAttrs (Texture diffuse)
		{
		MatAttrs a = new MatAttrs();
		return diffuse != null ? a.applyTexture (MatChannel.DIFFUSE, diffuse) : a;
		}

	protected void showException (Exception e, String message)
		{
		JOptionPane.showMessageDialog (this, message + "\n" + e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}

	public abstract void actionNew (ActionEvent e);
	public abstract void actionImport (ActionEvent e);
	public abstract void actionRemove (ActionEvent e);
	public abstract void actionRemoveUnused (ActionEvent e);

	/** Stores the edited size and attributes in entry. */
	protected abstract void commitMaterial (MatT entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs, Component source);

	protected abstract ImageBtnListener getImageBtnListener();
	protected abstract IUnitSrc getLengthUnit();
	protected abstract IUnitSrc getPercentageUnit();
	protected abstract IUnitSrc getUnitlessUnit();
	}
