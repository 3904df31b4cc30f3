/*
 * Swing dialog over a MaterialDB for creating materials, importing textures as materials, editing
 * them and deleting them. Each action wraps its work in an AMerlinOp that UIHook.run executes. The
 * write operations take the data's write lock and add an undo entry before changing anything. The
 * new and import actions collect exceptions inside the operation and, once UIHook.run returns,
 * show only the first one. Edits to a material notify every object that references it, then update
 * the material's file.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.unitsystem.UnitSystem;
import evdator.util.Dependencies;

/**
 * Materials dialog.  Creates, imports, edits and removes materials.
 *
 */
public class MaterialDlg extends AMaterialDialog<Material,MaterialDB>
{
	private static final long serialVersionUID = 1L;

	public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull)
	{
		super(parent, Intl.intl("Materials"), EvdatorApp.getApp().getData().getEvents(), Material.class, texDB, init, includeNull);
	}

	@Override
	public void actionNew(final ActionEvent e)
	{
		// Returns early, creating nothing, when preSave reports false.
		if (!preSave())
		{
			return;
		}
		
		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
				// A cancelled input dialog gives null and nothing is created; an empty name
				// becomes the localised "untitled".
				if (name == null)
				{
					return;
				}

				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.insertEntry_breakChain(md);

					if (name.equals(""))
					{
						name = Intl.intl("untitled");
					}

					// New materials start with no texture, whereas imported ones get the image as
					// a repeated texture.
					MatAttrs matAttrs = newAttrs(null);

					Material newMat = new Material(name, matAttrs);
					// Added to the database, imported, then chosen in the dialog, all inside the
					// write lock.
					d_texDB.add(newMat);
					d_texDB.importToDB(newMat);
					setChoice(newMat);
				}
				catch (Exception ioe)
				{
					exceptions.add(ioe);
				}
			}
		};

		UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 0);

		if (!exceptions.isEmpty())
		{
			showException(exceptions.get(0), Intl.intl("Error creating material."));
		}
	}

	@Override
	public void actionImport(final ActionEvent e)
	{
		if (!preSave())
		{
			return;
		}
		
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
				null,  true, true, false, d_texDB.getFileFilters());
		final List<File> texfiles = chooser.showOpenMultipleDialog();

		// Nothing happens when the chooser is cancelled or no files are chosen.
		if (texfiles == null || texfiles.isEmpty())
		{
			return;
		}

		final List<Material> newMaterials = new ArrayList<>(texfiles.size());
		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				File newDefaultDir = null;
				
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.insertEntry_breakChain(md);
					boolean selected = false;

					// Each file becomes one material named after its file name without extension;
					// if a file fails, the materials already added stay and the first error is
					// shown.
					for (File texFile : texfiles)
					{
						IImage img = ImageManager.getImage(texFile.getAbsolutePath(),
								3, 0);
						String name = FilenameManager.splitFilename(texFile.getName())[0];

						Texture diffTex = Texture.repeated(img, "uvset");
						IMatAttrs matAttrs = newAttrs(diffTex);

						Material newMat = new Material(name, matAttrs);
						d_texDB.add(newMat);
						d_texDB.importToDB(newMat);
						newMaterials.add(newMat);
						// Only the first imported material becomes the choice, and its file
						// becomes the image button's default.
						if (!selected)
						{
							setChoice(newMat);
							selected = true;
							newDefaultDir = texFile;
						}
					}
				}
				catch (Exception ioe)
				{
					exceptions.add(ioe);
				}
				
				if (newDefaultDir != null)
				{
					final File dir = newDefaultDir;
					// Applied after the write lock is released, deferred through md.uiLater.
					md.uiLater(() -> getImageBtnListener().setDefaultFile(dir));
				}
			}
		};

		UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 0);

		if (!exceptions.isEmpty())
		{
			showException(exceptions.get(0), Intl.intl("Error importing material."));
		}
	}

	public void actionRemoveUnused(final ActionEvent e)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				List<Material> unused = new ArrayList<>();

				Set<Material> inuse = md.getMaterialsInUse();
				// Candidates are materials that are not in use and are local to the model;
				// materials in the global database are never deleted here.
				Predicate<Material> filter = Filters.<Material>reject(inuse).and((mat) -> { return md.materials.isLocal(mat); });
				unused = new ArrayList<>(md.materials.flatten(Material.class, filter));

				// When no candidate exists, the warning is shown and nothing is deleted.
				if (unused.isEmpty())
				{
					JOptionPane.showMessageDialog(MaterialDlg.this,
							Intl.intl("All unused materials are stored in the global database and will not be deleted."),
							Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				Delete.uiDelete(app, md, unused, true);
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
	}

	public void actionRemove(final ActionEvent e)
	{
		// Does nothing when no material is chosen; d_choice is read again when the operation runs.
		if (d_choice == null)
		{
			return;
		}

		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				Material toRemove = d_choice;
				Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
	}

	@Override
	protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height,
			final IMatAttrs previewAttrs, final Component source)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.insertEntry_breakChain(md);

					try
					{
						// Size is set first, then the preview attributes are merged in, limited to
						// MatAttrs.getSettableProps, and stored back on the material.
						entry.setSize(width, height);
						MatAttrs attrs = (MatAttrs) entry.getAttributes();
						attrs = attrs.mergeWith(previewAttrs, MatAttrs.getSettableProps());
						entry.setAttributes(attrs);

						// notify every object that references the edited material
						Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
						// The identity set ensures each referencing object receives changedEvt
						// once, even when it links to the material more than once.
						Dependencies.getObjReferences(md, (o) -> { return o == entry; },
								(DepSnapshot.RefConsumer)((ref, link, elem) -> referencing.add((IMerlinObj) ref)));
						for (IMerlinObj ref : referencing)
						{
							ref.changedEvt();
						}

						md.materials.updateFile(entry);
					}
					catch (final Exception exp)
					{
						// Errors are reported later on the Swing event thread against the source
						// component, while the write lock is still released by the enclosing try.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								guiUtil.showError(source, Intl.intl("Error"),
										Intl.intl("Error saving material to file."), exp);
							}
						});
					}
				}
			}
		};

		UIHook.run(this, Intl.intl("Edit Material"), op, 0);
	}

	@Override
	protected ImageBtnListener getImageBtnListener()
	{
		// Every dialog shares this single listener instance.
		return ImageBtnListener.INSTANCE;
	}

	/**
	 * The length, percentage and unitless sources are each looked up from UnitSystem.getType with
	 * a fixed index and a false flag.
	 */
	protected IUnitSrc getLengthUnit()
	{
		return UnitSystem.getType(0, false);
	}

	protected IUnitSrc getPercentageUnit()
	{
		return UnitSystem.getType(9, false);
	}

	protected IUnitSrc getUnitlessUnit()
	{
		return UnitSystem.getType(10, false);
	}
}
