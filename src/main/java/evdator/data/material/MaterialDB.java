package evdator.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * A database for finding materials. This acts as a both an
 * app-wide and user-level database of materials.
 */
public class MaterialDB extends Composite<Material> implements IMaterialDB
{
    /** Serialization version version tracker. Always write newest using
     * {@link #curr()} and read older versions. Though this enum never
     * changes, the values will.
     */
    private static enum Version
    {
        /**
         * This must stay the last constant until a newer one is appended after it, because curr()
         * picks the last declared value and writeObject stores its ordinal.
         */
        VERSION_0000,
        ;

        /**
         * The last declared constant is the current version. Inserting or reordering constants
         * changes the ordinals that are written.
         */
        public static Version curr() {
            return Version.values()[Version.values().length-1]; }
    }

    private static final Logger LOGGER =
        Logger.getLogger(MaterialDB.class.getName());

    static final long serialVersionUID = 8455150678501557691L;
    
    public static final int FS_OPTIONS = 3;

    public static final String TEX_DIR_NAME = "textures";
    private static final String INFO_EXTN = "xml";

    /**
     * These fields are transient and final, so a deserialized database has both directories null
     * and getTexDir returns null for each.
     */
    private final transient File d_installLibDir;
    private final transient File d_userAppDataDir;

    /**
     * Maps each registered material to whether it is local. Because the field is transient,
     * readObject must rebuild it before any add.
     */
    private transient Map<Material,Entry> d_materials;
    
    public MaterialDB(String name) { this(null, null, name); }

    /**
     * @param appDir the app appearance directory, or {@code null} for none.
     * @param userDir the user appearance directory, or {@code null} for none.
     */
    public MaterialDB(File appDir, File userDir, String name)
    {
        super(name);
        d_installLibDir=appDir;
        d_userAppDataDir = userDir;
        d_materials = new LinkedIdentityHashMap<Material,Entry>();
    }

    /** Filter that restricts children to materials only. */
    private static final Predicate<IMerlinObj> s_filter =
            new TypeFilter(Material.class);

    @Override public Predicate<IMerlinObj> getFilter() {
        return s_filter; }

    @Override
    public Composite<?> newGroup(String name) {
        return null; }

    /** Copies the local materials of {@code db} into this
     * database. If an equivalent appearance is already in this database,
     * then {@code db}'s data overrides the local data. (As a consequence,
     * this method can remove appearances if an equivalent was added to db.)
     * 
     * @param db the database to copy materials from.
     */
    public void loadFrom(MaterialDB db)
    {
        // Local materials are dropped first, so db's local set replaces this one instead of
        // merging with it. If db is empty, only the permanent materials remain.
        reset();
        if (db.flatten().isEmpty()) { return; }

        // Map immutable versions fully populated materials to mutables
        Map<HashMaterial,Material> matSet = new HashMap<>();
        // Built after reset, so only permanent materials can match. The key is the hashable-image
        // form, so materials with equal contents match even when they are different objects.
        for (Material mat : flatten(Material.class))
        { matSet.put(mat.makeImagesHashable(), mat); }

        for (Material mat : db.flatten(Material.class))
        {
            // Only add materials in mat that are local to mat.
            if (!db.isLocal(mat)) { continue; }
            HashMaterial hmat = mat.makeImagesHashable();
            Material existing = matSet.get(hmat);
            if (existing != null)
            {
                // Replace local with db appearance
                remove(existing, false);
                // deleteFiles is false, so the existing material's files stay on disk. The db
                // material then takes over as a permanent entry rather than a local one.
                add(mat, false);
            }
            else
            { add(mat, true); }
        }
    }

    protected void removeLocal()
    {
        // Remove all local content
        List<Material> toRemove = new ArrayList<>();
        for (Material mat : flatten(Material.class))
        { if (isLocal(mat)) { toRemove.add(mat); } }
        for (Material app : toRemove) { remove(app, false); }
    }

    /**
     * Members are not written by the superclass. writeObject writes its own filtered list instead.
     */
    @Override protected boolean getSerializeMembersEnabled() { return false; }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The version ordinal always comes first. readObject reads it and discards it.
        out.writeInt(Version.curr().ordinal());
        // Copy all local materials and all materials in use
        Set<Material> inUseAppearances = Collections.emptySet();
        // With no domain, no material counts as in use, so only local materials are written.
        if (getDomain() != null)
        {
            EvdatorData domain = getDomain();
            inUseAppearances = domain.getMaterialsInUse();
        }

        List<Material> toWrite = new ArrayList<>();
        for (Material mat : flatten(Material.class))
        {
            // Permanent materials that are not in use are left out of the stream.
            if (isLocal(mat) || inUseAppearances.contains(mat))
            { toWrite.add(mat); }
        }

        out.writeObject(toWrite);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.readInt();
        d_materials = new LinkedIdentityHashMap<Material,Entry>();
        final Collection<Material> materials = (Collection<Material>)in.readObject();
        // This goes through add(IMerlinObj), so every material read back is registered as local,
        // even one that was permanent when written.
        for (Material tex : materials) { add(tex); }
    }

    public File getTexDir(File dir)
    {
        if (dir == null) { return null; }
        File texDir = new File(dir, TEX_DIR_NAME);
        // A plain file that already has the directory's name is deleted so the directory can be
        // created. The results of delete and mkdir are not checked.
        if (!texDir.isDirectory())
        {
            if (texDir.exists()) { texDir.delete(); }
            texDir.mkdir();
        }
        return texDir;
    }

    /**
     * @return a filter accepting the material properties files in a directory.
     */
    public FilenameFilter getPropFilenameFilter()
    {
        ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                File file = new File(dir, name);
                // Only regular files pass, so a directory whose name ends in .xml is skipped.
                return file.isFile() && fileFilter.accept(file);
            }
        };
    }

    /** Drops entire library and rescans it. 
     * That way, stale files are eliminated.
     */
    public void scan()
    {
        // The key set is copied because remove changes d_materials during the loop. Files are
        // kept, and local materials are dropped as well.
        removeAll(new ArrayList<Material>(d_materials.keySet()), false);
        // The user directory is scanned before the install directory. Every scanned material is
        // registered as permanent.
        scanDir(getTexDir(d_userAppDataDir));
        scanDir(getTexDir(d_installLibDir));
    }

    private void scanDir(File texDir)
    {
        System.out.printf("Scanning materials...");
        System.out.flush();
        theTimer timer = new theTimer();
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] matFiles = texDir == null ? null : texDir.listFiles(getPropFilenameFilter());
        if (matFiles != null)
        {
            for (File matFile : matFiles)
            {
                // Each file is loaded on its own. A failure, even an Error, is logged and that
                // file is skipped.
                try
                {
                    Material mat = loadDBMat(matFile);
                    add(mat, false);
                }
                catch (Throwable e)
                {
                    TeciLogging.log(LOGGER, e);
                }
            }
        }
        System.out.printf("done (%g sec)%n", timer.curr());
    }

    protected Material loadDBMat(File infoFile) throws IOException
    {
        // A missing file yields null.
        if (!infoFile.exists()) { return null; }
        return Material.load(infoFile.getParentFile(),
                infoFile.getName());
    }

    protected void saveDBMat(Material mat) throws IOException
    {
        File file = getDBPropsFile(mat);
        mat.save(file.getParentFile(), file.getName());
    }

    /** Returns the cached form of the image. */
    public static IImage cacheImage(IImage img)
    {
        return img.cacheImage();
    }

    /** Updates the file the material uses to store its information. */
    public void updateFile(Material tex) throws IOException
    {
        // Only permanent materials have a properties file. Local or unknown materials are not
        // saved.
        if (isPermanent(tex)) { saveDBMat(tex); }
    }

    /**
     * A material that is not registered is neither local nor permanent.
     */
    public boolean isLocal(Material tex)
    {
        Entry entry = d_materials.get(tex);
        return entry != null && entry.local;
    }

    public boolean isPermanent(Material tex)
    {
        Entry entry = d_materials.get(tex);
        return entry != null && !entry.local;
    }

    private File getDBPropsFile(Material mat)
    {
        // The install-directory copy wins when both directories hold a file with this name.
        final File appProps = getPropsFile(d_installLibDir, TEX_DIR_NAME, mat.getName());
        if (appProps.exists()) { return appProps; }
        return getPropsFile(d_userAppDataDir, TEX_DIR_NAME, mat.getName());
    }

    /**
     * @param dir the parent directory
     * @param matDir the name of the directory, relative to the parent, to save
     *  the texture to
     * @param matName the name of the material
     * @return the properties file for the material with the given name
     */
    private static File getPropsFile(File dir, final String matDir,
            final String matName)
    {
        dir = new File(dir, matDir);
        // For example, dir "lib" and name "Brick" give lib/textures/Brick.xml.
        return new File(dir, matName+"."+INFO_EXTN);
    }

    @Override
    public void add(IMerlinObj tex)
    {
        // Anything that is not a Material is silently ignored. This public add always registers
        // the material as local.
        if (!(tex instanceof Material)) { return; }
        add((Material)tex, true);
    }

    protected void add(Material tex, boolean local)
    {
        super.add(tex);
        // Adding a material that is already registered replaces its local flag.
        d_materials.put(tex, new Entry(local));
    }

    /**
     * Imports a material and its images into the db.
     * @param mat
     * @return if it is successfully imported ({@code false} if the material is not local)
     * @throws IOException if an I/O-related problem
     */
    public boolean importToDB(Material mat) throws Exception
    {
        // Permanent and unregistered materials are not imported.
        if (!isLocal(mat)) { return false; }
        List<IImage> images = mat.getImages();
        List<IImage> newImages = new ArrayList<>(images.size());

        for (IImage img : images)
        {
            // Determine where to save the image. assume save is OK unless bad situation
            boolean saveImg = true; // Assume we should save the file by default
            File destFile = null, srcFile = null;
            File userDest = null, appDest = null;

            // Determine the actual filename to use.
            srcFile = new File(img.getFilename());
            userDest = new File(getTexDir(d_userAppDataDir), srcFile.getName());
            appDest = new File(getTexDir(d_installLibDir), srcFile.getName());
            // A same-named file in the user directory is preferred over one in the install
            // directory. When neither exists the user copy, which does not exist either, is
            // chosen.
            destFile = userDest.exists() ? userDest :
                appDest.exists() ? appDest : userDest;
            if (!destFile.exists())
            {
                // File doesn't exist.
                // Save to user directory
                destFile = userDest;
            }
            else
            {
                // File exists. Either it exists in DB or another file it exists
                IImage existingImg = loadImage(destFile.getAbsolutePath());
                HashableImage hi = new HashableImage(existingImg);
                // If the pixel contents are equal to the existing file, it is reused and nothing
                // is copied.
                if (hi.equals(img))
                {
                    // File exists but it's the same buffer. No save needed
                    saveImg = false;
                }
                else
                {
                    // Existing file is not this file. Save next to it
                    // under a new filename
                    destFile = findNewFilename(destFile);
                }
            }

            // Save the file!
            if (saveImg)
            {
                System.out.print("Copying image to db: \""+destFile.getName()+"\"...");
                int saveOptions = 1;
                // A failure aborts the import. Images already copied stay on disk, and the
                // material keeps its old images.
                if (!img.save(destFile.getAbsolutePath(),  saveOptions))
                {
                    throw new IOException(String.format(Intl.intl("Could not save image to %s."),
                            destFile.getAbsolutePath()));
                }
                System.out.println("done");
            }

            // Add image
            newImages.add(loadImage(destFile.getAbsolutePath()));
        }

        mat.setImages(newImages);

        // Now we got the file. Save info file if we need to
        File propsFile = getDBPropsFile(mat);
        // On a name clash the material is renamed to the new file's base name, for example Brick
        // to Brick_1, and saveDBMat then resolves the file from that new name.
        if (propsFile.exists())
        {
            // We may need to overwrite name if not OK
            propsFile = findNewFilename(propsFile);
            mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
        }

        saveDBMat(mat);
        // deleteFiles is false so the file just written survives. Re-adding the material registers
        // it as permanent.
        remove(mat, false);
        add(mat, false);
        return true;
    }

    public static IImage loadImage(String path)
    {
        IImage img = ImageManager.getImage(path, FS_OPTIONS, 0);
        return img;
    }

    /** Returns a filename that can work. If {@code file} already exists,
     * then a blank file with a new name is returned. (If
     * {@code file} doesn't exist, then {@code file} is returned.)
     */
    private static File findNewFilename(File file)
    {
        File dir = file.getParentFile();
        final String[] name = FilenameManager.splitFilename(file.getName());
        // A numeric suffix after the last underscore is the counter to continue from. Because lu
        // must be greater than 0, a leading underscore does not count. A non-numeric suffix such
        // as in my_tex is logged and kept in the base name, which gives my_tex_1.
        int lu = name[0].lastIndexOf('_');
        int id = 1;
        if (lu > 0)
        {
            String idStr = name[0].substring(lu+1);
            try { id = Integer.parseInt(idStr); name[0] = name[0].substring(0, lu); }
            catch (NumberFormatException e) { TeciLogging.logUnhandledException(e); }
        }
        // A file that does not exist is returned unchanged.
        while (file.exists())
        {
            String testName = name[0] + "_" + Integer.toString(id++) + "." + name[1];
            file = new File(dir, testName);
        }
        return file;
    }

    @Override
    public boolean remove(IMerlinObj obj)
    {
        if (!(obj instanceof Material)) { return false; }
        Material mat = (Material)obj;
        // The public remove always deletes the files of a permanent material.
        return remove(mat, true);
    }

    public boolean remove(Material tex, boolean deleteFiles)
    {
        // Updates resume in finally, so they also resume on the early returns.
        pauseUpdates();
        try
        {
            if (!super.remove(tex)) { return false; }
            Entry te = d_materials.remove(tex);
            // The material was in the composite but was never registered, so there are no files to
            // delete.
            if (te == null) { return true; }

            // Local materials have no files. Only the properties file is deleted; image files
            // stay.
            if (!te.local && deleteFiles)
            {
                // Remove physical copies
                File propsFile = getDBPropsFile(tex);
                List<File> files = new ArrayList<File>();
                files.add(propsFile);
                for (File file : files) { file.delete(); }
            }
            return true;
        }
        finally { resumeUpdates(); }
    }

    public void removeAll(Collection<? extends Material> materials, boolean deleteFiles)
    {
        for (Material tex : materials) { remove(tex, deleteFiles); }
    }

    public void reset()
    {
        // Remove the local materials
        removeLocal();
    }

    /**
     * Registration data for one material.
     */
    private static class Entry
    {
        /** {@code true} indicates the material was not derived from a file
         * system cache.
         */
        public boolean local;

        public Entry(boolean local)
        {
            this.local = local;
        }
    }
}
