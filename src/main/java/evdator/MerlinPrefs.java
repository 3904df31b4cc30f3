/*
 * Declares the application's persisted preferences as typed properties, each pairing a string key
 * with a type and a default, and tracks a schema version for those preferences. Every default is
 * evaluated once, when the class initializes, so defaults taken from SIUS, ModelBackup,
 * EvdatorApp.getAppDataDir or the environment reflect their state at that moment. Reads and writes
 * go through the shared instance() inherited from Prefs. getVersion maps the stored ordinal under
 * VERSION back to the enum, and updateVersion stamps the newest constant, so calling getVersion
 * before updateVersion yields the schema the stored prefs were written with.
 */
package evdator;

import java.awt.Color;
import java.io.File;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.ModelBackup;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Prefs;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.mv.displays.MerlinDispProps;
import evdator.unitsystem.SIUS;

/**
 * Merlin3D preferences. Contains various keys for the properties persisted
 * across executions.
 */
public class MerlinPrefs extends Prefs {

	// @formatter:off
	
    // CHANGE ENUM WHEN A PROPERTY IS REMOVED, RENAMED, OR CHANGES CONTENTS 
    public static enum Version {
        /**
         * Constants are identified by ordinal, which is what VERSION stores, so new versions go at
         * the end; inserting or reordering would shift every stored number onto a different
         * constant.
         */
        VER_0000,
        VER_0001,
        VER_0002,
        VER_0003,
        VER_0004,
        VER_0005;
        /**
         * Returns the last-declared constant, here VER_0005 with ordinal 5, so appending a
         * constant moves curr without editing this method.
         */
        static Version curr() { return values()[values().length-1]; }
    }
    /**
     * Stores the ordinal as an Integer with default 0, so prefs that never had a version written
     * read back as VER_0000. Inside this class, Version means the nested enum, not the top-level
     * evdator.Version class.
     */
    public static final TypedProp<Integer> VERSION =
            TypedProps.newProp("Evdator.version", Version.VER_0000.ordinal());
    /* used by @link #updateVersion */
    
    public static final TypedProp<String> KEY_UNITSYSTEM_PROP =
            TypedProps.newProp("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());
    
    // Merlin Model Backup properties.
    public static final TypedProp<Boolean> BACKUP_AUTOSAVE =
        TypedProps.newProp("Backup.autosave", true);
    
    public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = 
        TypedProps.newProp("Backup.backupOnOpen", true);
    
    /**
     * The default is the ModelBackup autosave period converted to minutes through JScience
     * NonSI.MINUTE, so the stored number is a count of minutes held as a Double.
     */
    public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL =
        TypedProps.newProp("Backup.autosave.interval", 
                ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
            
    public static final TypedProp<Boolean> CHECK_VERSION_STARTUP =
        TypedProps.newProp("CHECK_VERSION_STARTUP", true);

    public static final TypedProp
        <Boolean> BACKUP_CUSTOMDIR =
        TypedProps.newProp("Backup.customdir", false);

    public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH =
        TypedProps.newProp("Backup.customdir.path", "");

    // Merlin3d list editor properties
    public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE =
        TypedProps.newProp("listEditorsPromptToSave", true);
    
    public static final TypedProp<Boolean> KEY_ANNOTATE =
            TypedProps.newProp("AnnotateLevelNames", false);
    
    public static final TypedProp<Integer> UNDO_STACK_SIZE =
            TypedProps.newProp("UndoStackSize", 50);
    
    // Merlin3d Application default location script license file.
    public static final TypedProp<String> KEY_LICENSEDIR_PROP =
            TypedProps.newProp("LicenseDir", getDefaultLicenseDir());
    
    /**
     * These two keys, together with KEY_LICENSEDIR_PROP, are what EvdatorLM.startFromPrefs hands to
     * the license manager. Renaming any of them changes what it reads.
     */
    public static final TypedProp<String> KEY_LICENSESERVER_PROP =
            TypedProps.newProp("LicenseServer", "");
    
    public static final TypedProp<String> KEY_LICENSESERVERPWD_PROP =
            TypedProps.newProp("LicenseServerPwd", "");

    // Merlin File actions properties
    public static final TypedProp<String> LastScreenShotAbsoluteProp =
        TypedProps.newProp("File.lastAbs.ScreenShot", "");
    
    // Merlin File export properties.
    public static final TypedProp<Integer> LastScreenShotWidth =
        TypedProps.newProp("File.screenShot.width", 1024);
    
    /**
     * Together with LastScreenShotWidth this gives a default screenshot size of 1024 by 768.
     */
    public static final TypedProp<Integer> LastScreenShotHeight =
        TypedProps.newProp("File.screenShot.height", 768);
    
    public static final TypedProp<Boolean> LastScreenShotPyroButton =
        TypedProps.newProp("File.screenShot.pyroButton", true);
    
    /**
     * The three POVScreenShot properties share the File.screenShot key prefix with the other
     * screenshot settings but are separate entries; only POVFile defaults to off.
     */
    public static final TypedProp<Boolean> POVScreenShotPOVFile =
        TypedProps.newProp("File.screenShot.POVFile", false);
    
    public static final TypedProp<Boolean> POVScreenShotAntiAlias =
        TypedProps.newProp("File.screenShot.AntiAlias", true);
    
    public static final TypedProp<Boolean> POVScreenShotShadows =
        TypedProps.newProp("File.screenShot.Shadows", true);

    // Merlin Menu View Checkbox properties
    /** whether the custom profiles warning is shown */
    public static final TypedProp<Boolean> ShowCustomProfilesWarning =
            TypedProps.newProp("ProfilesPanel.showProfilesWarning", true);
    
    public static final TypedProp<Boolean> ShowGuidesProp =
        TypedProps.newProp("ModelView.showGuides", true);
    
    public static final TypedProp<Boolean> ShowSystemMouseProp =
        TypedProps.newProp("ModelView.showSystemMouse", true);

    // 3d display
    public static final TypedProp<Boolean> ShowTexturesProp3d =
            TypedProps.newProp("ModelView.3d.showTextures", true);
    
    public static final TypedProp<Boolean> ShowOutlinesProp3d =
            TypedProps.newProp("ModelView.3d.showOutlines", true);
    
    public static final TypedProp<Boolean> DrawWireframeProp3d = 
            TypedProps.newProp("ModelView.3d.drawWireframe", false);

    public static final TypedProp<Boolean> UseSmoothLightingProp3d =
            TypedProps.newProp("ModelView.3d.useSmoothLighting", true);

    /**
     * Opacity is a Float, unlike the Doubles used for the display tolerances, and defaults to full
     * opacity 1.0 in both the 3d and 2d views.
     */
    public static final TypedProp<Float> OpacityProp3d =
            TypedProps.newProp("ModelView.3d.opacity", 1.0f);
    
    // 2d display
    public static final TypedProp<Boolean> ShowTexturesProp2d =
            TypedProps.newProp("ModelView.2d.showTextures", true);
    
    public static final TypedProp<Boolean> ShowOutlinesProp2d =
            TypedProps.newProp("ModelView.2d.showOutlines", true);

    public static final TypedProp<Boolean> DrawWireframeProp2d = 
            TypedProps.newProp("ModelView.2d.drawWireframe", false);
    
    /**
     * Smooth lighting is the one rendering flag whose default differs between the views: true in
     * 3d, false here in 2d.
     */
    public static final TypedProp<Boolean> UseSmoothLightingProp2d =
            TypedProps.newProp("ModelView.2d.useSmoothLighting", false);

    public static final TypedProp<Float> OpacityProp2d =
            TypedProps.newProp("ModelView.2d.opacity", 1.0f);
    
    /**
     * Stores the integer prefId of a MerlinDispProps.ColorRoomsBy constant rather than the
     * constant itself; the default is the prefId of SET_COLOR.
     */
    public static final TypedProp<Integer> ColorRoomsByProp =
            TypedProps.newProp("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);

    /** if scene shaders are on */
    @Deprecated
    public static final TypedProp<Boolean> SCENE_SHADERS =
            TypedProps.newProp("ModelView.scene.shaders", true);

    /** anisotropic filtering setting */
    @Deprecated
    public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING =
            TypedProps.newProp("ModelView.scene.anisotropicFilter", 4.0);

    /** desired scene multisamples */
    @Deprecated
    public static final TypedProp<Integer> SCENE_MULTISAMPLES =
            TypedProps.newProp("ModelView.scene.multisamples", 4);
            
    // Merlin tool properties
    
    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = 
            TypedProps.newProp("Results.openThroughSocket", true);
    
    /**
     * Display tolerances are Doubles: 0.01 for edges here and 0.1 for faces below.
     */
    public static final TypedProp<Double> DISPLAY_EDGE_ERROR =
            TypedProps.newProp("Display.edgeError", 0.01);
    
    public static final TypedProp<Double> DISPLAY_FACE_ERROR =
            TypedProps.newProp("Display.faceError", 0.1);

    /**
     * Color properties pass Color.class explicitly along with the default, unlike the Boolean,
     * Integer, Float, Double and String properties above.
     */
    public static final TypedProp<Color> FLOOR_CULL_COLOR =
            TypedProps.newProp("Display.floorCullColor", Color.class, Color.BLUE);

    public static final TypedProp<Boolean> LABEL_AUTO_COLOR =
            TypedProps.newProp("Labels.autoColor", true);
    
    public static final TypedProp<Color> LABEL_CUSTOM_COLOR =
            TypedProps.newProp("Labels.customColor", Color.class, Color.WHITE);

    public static final TypedProp<Integer> LABEL_ALPHA =
            TypedProps.newProp("Labels.alpha", 255);

    public static final TypedProp<Integer> LABEL_FONT_SIZE =
            TypedProps.newProp("Labels.fontSize", 12);
    
    /**
     * This and the other last-directory and last-library properties, except LIB_DLG_OPEN_DIR_PREF,
     * are created from a type alone, with no default value passed.
     */
    public static final TypedProp<String> OPEN_DIR_PREF = 
            TypedProps.newProp("LastDir.Open", String.class);
    
    public static final TypedProp<String> LIB_DLG_LAST_LIB =
            TypedProps.newProp("LastLib.LibraryDlg", String.class);

    /**
     * The default is computed once, when this class initializes, from EvdatorApp.getAppDataDir.
     */
    public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF =
            TypedProps.newProp("LastDir.LibraryDlg", 
                    EvdatorApp.getAppDataDir("Evdator"));

    public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF = 
            TypedProps.newProp("LastDir.AvatarImport", String.class);
    
    public static final TypedProp<Boolean> MESH_OPTIMIZATION = 
            TypedProps.newProp("Mesh.optimize", true);
    
    public static final TypedProp<Boolean> SKIP_UPDATE = 
            TypedProps.newProp("Update.skip", false);
    
    public static final TypedProp<String> SKIP_UPDATE_VERSION = 
            TypedProps.newProp("Update.skipVersion", "");

	// @formatter:on
    
    public static void loadSafeModeProps(final IPropertySet target) {
        // Hands the base Prefs helper this class's Class object together with the target set, so
        // the helper is given MerlinPrefs rather than Prefs itself.
        Prefs.loadSafeModeProps(MerlinPrefs.class, target);
    }
    
    /**
     * Builds the default LicenseDir from the ALLUSERSPROFILE environment variable: with
     * File.separator set to a backslash and the variable set to P, the result is P\Application
     * Data\Evdator\license. It runs during class initialization, through KEY_LICENSEDIR_PROP's
     * default, so later changes to the environment do not alter that default.
     */
    private static String getDefaultLicenseDir() {
        String dirSep = File.separator;
        String programData = System.getenv("ALLUSERSPROFILE");
        return programData + dirSep + "Application Data" + dirSep + "Evdator"
            + dirSep +"license";
    }
    
    /**
     * @return the {@link Version} stored in the user's prefs, which is based on
     *        the latest program version the user ran the program with. if this value
     *        is out-of-range, {@link Version#VER_0000} is returned.
     */
    public static Version getVersion() {
        // getInt returns whatever number is stored, which may have been written by another program
        // version; with six constants, 3 maps to VER_0003, while 6 or -1 fall back to VER_0000.
        int ver = instance().getInt(VERSION);
        return ver < Version.values().length && ver >= 0 ?
                Version.values()[ver] : Version.VER_0000;
    }

    /** update the internal prefs version to the current one. */
    public static void updateVersion() {
        // Writes ordinal 5, the position of VER_0005, into the shared prefs instance, so any later
        // getVersion call reports the current schema.
        instance().set(VERSION, Version.curr().ordinal());
    }
}
