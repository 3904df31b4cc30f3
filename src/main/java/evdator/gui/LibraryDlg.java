/*
 * Runs a two-list library dialog that copies named model objects between the open model (the model
 * list) and a library file (the library list). The constructor takes a snapshot of the current
 * model's members through d_getRoot and d_getMembers. deserialize loads a file's whole EvdatorData
 * and copies its members into d_libModel. saveToLibrary and loadFromLibrary both clone the
 * selected items through copyListSelection, which renames duplicates. Loading into the model is
 * also applied to the live data as one undoable step. serialize writes the library back by
 * refilling the loaded data's root composite, or a fresh one's, with the library list.
 */
package evdator.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.INamed;
import evdator.data.INamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.MerlinOOS;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/**
 * Manages a library dialog for named model objects
 *
 * @param <T>: Any type of INamedMerlinObj
 */
public class LibraryDlg<T extends INamedMerlinObj> extends ALibraryDlg<T>
{
    private static final long serialVersionUID = 4159924215120436555L;

    /**
     * Used for the default name in the save chooser and for the writable file filter.
     */
    private static final String libExtension = "vlib";
    /**
     * Model files can be opened as libraries through the read-only filter; serialize only writes
     * vlib files.
     */
    private static final String vntsExtension = "vnts";

    /**
     * Whole data from the last deserialize, kept so serialize can write it back with its root
     * composite replaced; resetLibModel sets it to null so the next save starts from new
     * EvdatorData(false).
     */
    private EvdatorData d_dataFromFile;
    /**
     * Detached copy of the library members, so edits from save and delete do not touch
     * d_dataFromFile until serialize refills its root.
     */
    private List<T> d_libModel;

    private final EvdatorData d_vd;
    /**
     * Snapshot of the live model's members that backs the model list; deletes rebuild it, and
     * loadFromLibrary appends clones to it.
     */
    private final List<T> d_curModel;

    private final EvdatorApp d_app;
    private final Runnable d_updateMgr;
    private final LibraryInfo<T> d_libInfo;

    /**
     * Combined as d_getMembers.apply(d_getRoot.apply(data)) to reach the managed objects, both in
     * the live model and in a loaded library file.
     */
    public final Function<EvdatorData,Composite<T>> d_getRoot;
    public final Function<Composite<T>,Collection<T>> d_getMembers;

    /**
     * Constructor.  This library has class information passed to it through the LibraryInfo object so that
     * methods can use that information to access specific library supports.
     *
     * @param owner    : JFrame - owner of this library dialog
     * @param app      : EvdatorApp
     * @param updateMgr: Runnable to repaint major containers
     * @param getRoot  : Root to subselection of Composite mapping
     * @param getMembers: Composite to sub-selection mapping
     * @param libInfo  : LibraryInfo to describe what kinds of objects this lib can manage (via IAttrs or some other typing system).
     */
    public LibraryDlg(JFrame owner, EvdatorApp app, Runnable updateMgr,
                      Function<EvdatorData,Composite<T>> getRoot,
                      Function<Composite<T>,Collection<T>> getMembers,
                      LibraryInfo libInfo)
    {
        super(owner, app, Intl.intl(libInfo.d_name + " Libraries"), libExtension);
        d_app = app;
        d_vd = d_app.getData();
        d_getRoot = getRoot;
        d_getMembers = getMembers;
        d_updateMgr = updateMgr;
        d_curModel = new ArrayList<>();
        // The snapshot is taken once here; it only changes through loadFromLibrary and
        // deleteModObjs.
        d_curModel.addAll(getMembers.apply(getRoot.apply(d_vd)));
        d_libModel = new ArrayList<>();
        d_libInfo = libInfo;

        loadList(d_curModel, d_modelObjs, libInfo.d_class); // load model objs

        // Called only after every field is assigned, so any overridden hook it reaches sees
        // complete state.
        this.init(MerlinPrefs.LIB_DLG_LAST_LIB, MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, d_libInfo.d_class);
    }

    @Override
    protected File serialize(List<T> objs, boolean prompt)
    {
        // Starts from the current library path and asks for a target only when that file is
        // missing or a prompt is requested; the suggested name is the first part from
        // FilenameManager.splitFilename plus the vlib extension.
        File f = new File(d_currentLib);
        if (!f.exists() || prompt)
        {
            guiJFXFileChooser chooser = new guiJFXFileChooser(String.format("%s.%s", FilenameManager.splitFilename(d_currentLib)[0], libExtension),
                    (String) MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), null, false, false, false,
                    new FileChooser.ExtensionFilter(Intl.intl("Evdator Library"), "*." + libExtension));
            f = chooser.showSaveDialog();
        }

        // A cancelled chooser yields null, so nothing is written and the caller receives null.
        if (f == null)
            return null;

        // Remembers the directory so the next chooser opens there.
        MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());

        EvdatorData tempData = d_dataFromFile == null ? new EvdatorData(false) : d_dataFromFile;
        Composite<T> root = d_getRoot.apply(tempData);
        // Clearing before adding leaves the root holding exactly objs, in list order.
        root.clear();
        root.addAll(objs);
        // The file is stamped with the application's current unit system on every save.
        tempData.setUnitSystem(d_app.getUnitSystem());
        // The stream is closed by try-with-resources; an IOException only produces a warning
        // dialog, and the chosen file is still returned.
        try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(f)))
        {
            oos.writeObject(tempData);
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(getParent(), e.getLocalizedMessage(),
                    Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
        }

        return f;
    }

    @Override
    protected Mediator getDomain() { return d_vd; }

    @Override
    protected FileChooser.ExtensionFilter[] getFileFilter()
    {
        return new FileChooser.ExtensionFilter[]
                {
                        new FileChooser.ExtensionFilter(Intl.intl("Evdator Library"), "*." + libExtension),
                        new FileChooser.ExtensionFilter(Intl.intl("Evdator Model File (Read-only)"), "*." + vntsExtension)
                };
    }

    @Override
    protected String getPredefinedPath() { return d_libInfo.d_predefinedLibInstallPath; }

    @Override
    protected String getAppDataPath() { return d_libInfo.d_predefinedLibAppDataPath; }

    @Override
    protected List<T> deserialize(String filename, boolean showWarnings)
    {
        // Returns null in two ways: silently when the file is not found, and for any other
        // exception with a message only when showWarnings is set.
        EvdatorIO vio = new EvdatorIO();
        EvdatorIO.OpenResult result;
        try
        {
            result = vio.openModel(LibraryDlg.this, filename, (p,t)->p.cancel(),
                    EvdatorOIS.DM_DEFAULT, d_app.getComponents(IInputStreamFeatureHandler.class));
            d_dataFromFile = result.data; // model objects
            // Copied into a new list so later edits stay out of the loaded root until serialize.
            d_libModel = new ArrayList<>(d_getMembers.apply(d_getRoot.apply(d_dataFromFile)));
            return d_libModel;
        }
        catch (FileNotFoundException fnf)
        {
            return null;
        }
        catch (Exception e)
        {
            if (showWarnings)
            {
                JOptionPane.showMessageDialog(getParent(),
                        String.format(Intl.intl("The file \"%s\" could not be read."), filename));
            }
            return null;
        }
    }

    @Override
    protected void saveToLibrary()
    {
        d_app.beginWaitCursor();
        // The library is marked unsaved only when at least one selected object was actually
        // copied.
        if (!copyListSelection(d_modelObjs, d_libObjs, d_libModel).isEmpty())
        {
            setUnsaved(true);
        }
        d_app.endWaitCursor();
    }

    @Override
    protected void loadFromLibrary()
    {
        d_app.beginWaitCursor();
        // The clones are first appended to d_curModel and the model list, then added to the live
        // data.
        List<T> added = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
        if (!added.isEmpty())
        {
            // Updates are paused, and the Undo.begin/end pair groups the additions into one undo
            // step named after the library type.
            d_vd.pauseUpdates();
            Undo.begin(String.format(Intl.intl("New %s"), d_libInfo.d_name));
            Composite<T> root = d_getRoot.apply(d_vd);
            Collection<T> objs = d_getMembers.apply(root);
            // The current member count is passed as the position argument, so the added objects
            // follow the existing members.
            AddObject.add(d_vd, root, objs.size(), added);
            Undo.end(d_vd);
            d_vd.resumeUpdates();
        }
        d_app.endWaitCursor();
    }

    /**
     * Used to copy objects from one collection to another.
     *
     * @param jlistBeingCopied      : JList of type T, copied from
     * @param jlistCopiedTo         : JList of type T, copied to
     * @param containerCopiedTo     : List of type T, copied to
     */
    public List<T> copyListSelection(JList<T> jlistBeingCopied, JList<T> jlistCopiedTo, List<T> containerCopiedTo)
    {
        // With nothing selected, an empty list is returned and neither the target list nor the
        // container changes.
        List<T> objsToCopy = jlistBeingCopied.getSelectedValuesList();
        if (objsToCopy.isEmpty())
        {
            return Collections.emptyList();
        }

        Map<T, T> replacements = new LinkedHashMap<>();
        // Starts with the target's contents and grows with each clone, so selected items that
        // share a name also get distinct names; for example, with "Steel" in the target and two
        // objects named "Steel" selected, the clones become "Steel (1)" and "Steel (2)".
        List<T> takenNames = new ArrayList<>(containerCopiedTo);

        for(T prof : objsToCopy)
        {
            String newName = getNewName(prof, takenNames);
            // Each copy is a clone, so the source and target never share instances; the name is
            // set only when getNewName changed it.
            T newProf = (T) prof.clone();
            if (!newName.equals(prof.getName()))
            {
                newProf.setName(newName);
            }
            takenNames.add(newProf);
            replacements.put(prof, newProf);
        }

        // Swaps each original for its clone at the same index, so the selection order is kept in
        // the container and in the returned list.
        for(Map.Entry<T, T> entry : replacements.entrySet())
        {
            int replIndex = objsToCopy.indexOf(entry.getKey());
            objsToCopy.remove(replIndex);
            objsToCopy.add(replIndex, entry.getValue());
        }

        containerCopiedTo.addAll(objsToCopy);
        // The target list is reloaded from the whole container, filtered by the library's class.
        loadList(containerCopiedTo, jlistCopiedTo, d_libInfo.d_class);
        return objsToCopy;
    }

    /**
     * Tries the base name, then "name (1)", "name (2)" and so on, scanning the whole collection
     * for each candidate; the counter only grows, so the loop ends at the first free name.
     */
    private String getNewName(INamed namedObj, Collection<? extends INamed> containerCopiedTo)
    {
        String baseName = namedObj.getName();
        String newName = baseName;
        int i = 1;

        boolean alreadyExists;
        do
        {
            alreadyExists = false;
            for (INamed o : containerCopiedTo)
            {
                if (o.getName().equals(newName))
                {
                    alreadyExists = true;
                    break;
                }
            }

            if (alreadyExists)
            {
                newName = baseName + " (" + (i++) + ")";
            }
        }
        while (alreadyExists);
        return newName;
    }

    /** Action runs when Delete button is pressed for the model objects */
    protected void deleteModObjs()
    {
        // The selection is captured before the operation runs, and the delete acts on these
        // objects.
        final List<T> objs = d_modelObjs.getSelectedValuesList();
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                Delete.uiDelete(d_app, md, new HashSet<>(objs), true);
                d_curModel.clear();
                // After the deletion, d_curModel is rebuilt from the live data under a read lock
                // rather than edited in place, so it matches what the model now holds.
                EvdatorData.ReadLock readLock = d_vd.lockRead();
                d_curModel.addAll(d_getMembers.apply(d_getRoot.apply(d_vd)));
                readLock.close();
                loadList(d_curModel, d_modelObjs, d_libInfo.d_class);
                // The update callback is optional and may be null.
                if (d_updateMgr != null)
                {
                    d_updateMgr.run();
                }
            }
        };
        UIHook.run(this, "LibraryDlg.DeleteAction.actionPerformed", op, 0);
    }

    protected void deleteLibObjs()
    {
        // Only the in-memory library list changes; the file is rewritten only by serialize.
        if (deleteObjs(d_libObjs, d_libModel))
        {
            setUnsaved(true);
        }
    }

    /**
     * Deletes objects from jlist and its domain
     * @return  true if objects were deleted.
     */
    private boolean deleteObjs(JList<T> jlist, List<T> domain)
    {
        List<T> objs = jlist.getSelectedValuesList();
        if (objs.isEmpty())
        {
            return false;
        }
        // removeAll drops every element that equals a selected one, and then the list view is
        // rebuilt.
        domain.removeAll(objs);
        loadList(domain, jlist, d_libInfo.d_class);
        return true;
    }

    @Override
    protected List<T> getLibModel() { return d_libModel; }

    @Override
    protected void resetLibModel()
    {
        d_libModel = new ArrayList<>();
        d_dataFromFile = null;
    }

    @Override
    protected void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The shared decoration is applied first, and then the text is replaced with the object's
        // name.
        guiUtil.decorateCellRenderer(d_vd, list::repaint, value, r, isSelected, cellHasFocus);
        T obj = (T)value;
        r.setText(obj.getName());
    }

    /**
     * Describes one managed object type: a localised display name, the class used to filter lists,
     * and predefined library folders resolved once against the install and app-data directories.
     */
    public static class LibraryInfo<E extends INamedMerlinObj>
    {
        private final String d_predefinedLibInstallPath;
        private final String d_predefinedLibAppDataPath;
        private final Class<E> d_class;
        private final String d_name;

        /**
         * @param clazz        : Class of this library (must extend INamedMerlinObj)
         * @param installPathTail: part of the installDir path not including install dir
         * @param libPathTail  : part of the libdir path, not including libdir
         */
        public LibraryInfo(String name, Class<E> clazz, EvdatorApp app, String installPathTail, String libPathTail)
        {
            d_name = Intl.intl(name);
            d_class = clazz;
            d_predefinedLibInstallPath = new File(app.getInstallDir(), installPathTail).getPath();
            d_predefinedLibAppDataPath = new File(app.getAppDataDir(), libPathTail).getPath();
        }
    }
}
