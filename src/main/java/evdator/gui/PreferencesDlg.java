/*
 * Builds a two-tab Swing preferences dialog and moves values between its controls and the
 * application's stored preferences. The constructor creates the controls, lays them out with
 * GridBagHelper and records each tab's index in d_tabMap so setTab can select it. init fills the
 * controls from MerlinPrefs and the render properties, then clears the modified flag. commit
 * writes most settings one at a time through set(), gathers the render and tool settings into a
 * TeciProps, refreshes the model view's display and then applies that batch with
 * EvdatorApp.setPrefs. validateData combines the base dialog check with the rendering panel's own
 * check.
 */
package evdator.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXDirectoryChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.MerlinActionMap;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Dialog window for Evdator Preferences.
 *
 */
public class PreferencesDlg
    extends guiDialog
{
    private static final long serialVersionUID = 3687627459355463425L;

    private final guiCheckBox d_crashCatcherNag;        ///< Always prompt for info on crash

    private final guiCheckBox d_autosaveCB;
    private final guiCheckBox d_listEditorsPromptToSaveCB;
    /**
     * Held as a UnitDouble in minutes, so commit converts it back with get(NonSI.MINUTE) and
     * loadPrefs reads it with the same unit.
     */
    private final ValueField<UnitDouble> d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final guiCheckBox d_customBackupDirCB;
    /**
     * The path text is read-only, so it changes only through loadPrefs or the directory chooser
     * opened by d_customBackupDirButton.
     */
    private final guiTextField d_customBackupDirTF;
    private final JButton d_customBackupDirButton;

    private final ValueField<Double> d_displayEdgeError;
    private final ValueField<Double> d_displayFaceError;

    private final guiCheckBox d_labelAutoColorCB;
    private final ColorButton d_labelColorButton;
    private final ValueField<UnitDouble> d_opacityFld;
    private final guiComboBox<Integer> d_labelSize;

    private final ColorButton d_floorCapColorButton;

    /**
     * Owns the rendering controls and is the only part that loads, saves and validates the render
     * properties.
     */
    private final RenderPrefs.PrefsUI d_rprefs;
    private final JTabbedPane d_tabs;

    public static enum Tabs {
        GENERAL (Intl.intl("General")),
        RENDERING (Intl.intl("Rendering"));

        public final String desc;
        private Tabs(String desc) { this.desc = desc; }
    }
    /**
     * Filled by the addTab lambda in the constructor, so each tab's index matches the order in
     * which it was added, not the enum order.
     */
    private final Map<Tabs, Integer> d_tabMap = new HashMap<>();

    private final guiCheckBox d_meshOptimization;
    private final ValueField<Integer> d_maxUndoHistory;

    private final ToolPrefsPnl d_toolPrefs;

    /**
     * Create a new Preferences dialog
     * @param owner parent of dialog
     */
    public PreferencesDlg(JFrame owner, MerlinActionMap hotkeys, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo, RenderPrefs.Profiles renderProfiles)
    {
        super(owner, Intl.intl("Preferences"), 9);

        // crashCatcher prompt
        d_crashCatcherNag = new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));

        d_listEditorsPromptToSaveCB = new guiCheckBox(Intl.intl("List Editors Prompt to Save"));

        // rendering
        d_rprefs = new RenderPrefs.PrefsUI("Evdator");

        // autosave
        d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
        // The default of 10 minutes shows only until init loads the stored interval.
        d_autosaveIntervalFld = ValueFields.udFld(10.0, DoubleVR.above(0.0, false), NonSI.MINUTE);
        // The interval field is linked to the autosave checkbox, the same pattern used for the
        // custom backup directory and label color controls.
        LinkStatus.link(d_autosaveCB, new Component[] { d_autosaveIntervalFld } );

        // backup on open
        d_backupCB = new guiCheckBox(Intl.intl("Create Backup on Open"));

        // backup to custom dir
        d_customBackupDirCB = new guiCheckBox(Intl.intl("Custom Backup Directory:"));
        d_customBackupDirTF = new guiTextField();
        d_customBackupDirTF.setEditable(false);
        // The preferred width is fixed at 100 pixels and keeps the field's natural height, so a
        // long path does not widen the dialog's preferred size.
        d_customBackupDirTF.setPreferredSize(new Dimension(100, d_customBackupDirTF.getPreferredSize().height));
        d_customBackupDirButton = new JButton("Edit...");
        d_customBackupDirButton.addActionListener(evt -> showCustomDirChooser());
        LinkStatus.link(d_customBackupDirCB, new Component[] {d_customBackupDirTF, d_customBackupDirButton});

        // display CAD error
        d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
        d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
        guiLabel edgeErrorLbl = new guiLabel(Intl.intl("Curve error:"));
        edgeErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLbl = new guiLabel(Intl.intl("Face error:"));
        faceErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD faces."));

        // floor opening
        d_floorCapColorButton = guiUtil.newColorButton();
        guiLabel floorCapColorLbl = new guiLabel(Intl.intl("Floor Clip Color:"));
        floorCapColorLbl.setToolTipText(Intl.intl("The color of geometry when clipped by a hidden floor."));

        // labels
        d_labelAutoColorCB = new guiCheckBox(Intl.intl("Match Label Color to Color Scheme"));
        d_labelColorButton = guiUtil.newColorButton();
        d_opacityFld = ValueFields.udFld(100.0, DoubleVR.between(0.0, 100.0, true, true), NonSI.PERCENT);
        // The combo box is made editable below, so the selected item can be typed text rather than
        // one of these Integer sizes, and it is checked in validateData.
        d_labelSize = new guiComboBox<Integer>(new Integer [] {8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40}) {

            // Accepts the entry only if its string form parses as an int. For example, a typed
            // "14" passes, while "abc" fails, returns false and, when showWarn is set, shows a
            // warning, focuses the box and resets the selection.
            @Override public boolean validateData(boolean showWarn, boolean allowModify) {
                super.validateData(showWarn, allowModify);
                try {
                    Integer.parseInt("" + this.getSelectedItem());
                    return true;
                } catch (Exception x) {
                    if(showWarn) {
                        String msg = String.format(Intl.intl("Invalid font size."));
                        this.showMessageBox(msg);
                        this.requestFocusHack();
                        this.setSelectedItem(0);
                        this.setSelectedItem(null);
                    }
                }
                // Reached only when parsing failed, whether or not the warning was shown.
                return false;
            }
        };
        d_labelSize.setEditable(true);
        d_labelAutoColorCB.setToolTipText(Intl.intl("When checked, label color is automatically determined by the current color scheme."));
        guiLabel lblLabelColorButton = new guiLabel(Intl.intl("Custom Color:"));
        lblLabelColorButton.setToolTipText(Intl.intl("Sets the color of text labels for objects in the model view."));
        guiLabel lblOpacity = new guiLabel(Intl.intl("Label Opacity:"));
        lblOpacity.setToolTipText(Intl.intl("Sets the opacity of text labels for objects in the model view"));
        guiLabel lblLabelSize = new guiLabel(Intl.intl("Label Font Size:"));
        lblLabelSize.setToolTipText(Intl.intl("Sets the font size of text labels for objects in the model view."));
        LinkStatus.link(d_labelAutoColorCB, true, new Component[] { lblLabelColorButton, d_labelColorButton });

        // mesh optimization
        d_meshOptimization = new guiCheckBox(Intl.intl("Optimize Zone Geometry"));

        // hotkeys editor
        guiLabel hotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
        JButton editHotkeys = new JButton(Intl.intl("Edit..."));
        // The shortcut editor is modal, and its changes are saved only when doModal returns 1,
        // separately from this dialog's commit.
        editHotkeys.addActionListener(e -> {
            CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(owner, hotkeys.getUiHelper());
            if(dlg.doModal() == 1)
                dlg.saveData();
        });

        // undo/redo buffer size
        guiLabel undoHistoryLabel = guiUtil.lbl(Intl.intl("Undo/Redo History:"), "<html>" +
                Intl.intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>."));
        // Limits undo history to between 0 and 200 actions.
        d_maxUndoHistory = ValueFields.intFld(IntVR.between(0, 200, false, true));

        // tool preferences
        d_toolPrefs = new ToolPrefsPnl();

        // tabbed panel
        d_tabs = new JTabbedPane();
        // Reads the tab count before adding, so the stored index equals the position the new tab
        // takes: GENERAL gets 0 and RENDERING gets 1.
        BiConsumer<Tabs, guiPanel> addTab = (tab, pnl) -> {
            int ix = d_tabs.getTabCount();
            d_tabs.addTab(tab.desc, pnl);
            d_tabMap.put(tab, ix);
        };

        GridBagHelper gb;

        guiPanel generalPnl = new guiPanel();
        gb = new GridBagHelper(generalPnl, true);
        gb.addFilledRow(new TitleSeparator(Intl.intl("General")));
        gb.indent();
        gb.addRow(new Object[] {hotkeyLbl, editHotkeys});
        gb.addRow(new Object[] {undoHistoryLabel, d_maxUndoHistory});
        gb.addRow(new Object[] { d_listEditorsPromptToSaveCB, 0 });
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("File Backup")));
        gb.indent();
        gb.addRow(new Object[] { d_autosaveCB, d_autosaveIntervalFld, 0 });
        gb.addRow(new Object[] { d_backupCB, 0 });
        gb.addRow(new Object[] { d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton });
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Reporting")));
        gb.indent();
        gb.addRow(new Object[] { d_crashCatcherNag, 0 });
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Display")));
        gb.indent();
        gb.addRow(new Object[] { edgeErrorLbl, d_displayEdgeError, 0 });
        gb.addRow(new Object[] { faceErrorLbl, d_displayFaceError, 0 });
        gb.addRow(new Object[] { floorCapColorLbl, d_floorCapColorButton, 0 });
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Object Labels")));
        gb.indent();
        gb.addRow(new Object[] { d_labelAutoColorCB, 0 });
        gb.indent(); gb.addRow(new Object[] { lblLabelColorButton, d_labelColorButton, 0 }); gb.unindent();
        gb.addRow(new Object[] { lblOpacity, d_opacityFld, 0 });
        gb.addRow(new Object[] { lblLabelSize, d_labelSize, 0 });
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Zone Geometry")));
        gb.indent();
        gb.addRow(new Object[] { d_meshOptimization, 0 });
        gb.unindent();

        // The tool preferences panel spans the full width after the last titled section of the
        // General tab.
        gb.addFilledRow(d_toolPrefs);
        gb.finalizeRows();

        addTab.accept(Tabs.GENERAL, generalPnl);

        // rendering prefs
        guiPanel renderingPnl = new guiPanel();
        gb = new GridBagHelper(renderingPnl, true);

        gb.addTitle(Intl.intl("GPU Information"));
        gb.indent();
            gb.addFilledRow(new GPUInfoPnl(getRenderInfo, true));
        gb.unindent();
        gb.addSeparator();

        // A profile button loads its properties with onlyIfDefined true and clearRestart false.
        // init does the reverse, passing false and true when it loads the full preference set.
        guiPanel rendPrefBtns = RenderPrefs.getRenderPrefsBtns(renderProfiles, r -> loadRenderPrefs(r, true, false));
        gb.addRow(new Object[] { rendPrefBtns, 1.0, 0, GridBagHelper.Anchor.CENTER });
        d_rprefs.addTo(gb);
        gb.finalizeRows();
        addTab.accept(Tabs.RENDERING, renderingPnl);

        // finish up
        getDialogPane().add(d_tabs);
    }

    /**
     * The rendering panel is checked only if the base dialog check passes, so at most one failing
     * section reports its warning per call.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if( !super.validateData(showWarn, allowModify))
            return false;
        return d_rprefs.validateData(showWarn, allowModify);
    }

    public void setTab(Tabs tab) {
        // Both enum values are put in d_tabMap by the constructor, so the lookup finds an index
        // for each Tabs value.
        d_tabs.setSelectedIndex(d_tabMap.get(tab));
    }

    /**
     * Loading runs before setModified(false), so the values written into the controls here do not
     * count as user edits.
     */
    public void init(EvdatorApp app)
    {
        loadPrefs(app);
        // Reads render settings from the whole MerlinPrefs property set, not from a named profile.
        loadRenderPrefs(MerlinPrefs.instance(), false, true);
        setModified(false);
    }

    /**
     * Mirrors commit: each control here is filled from the same property that commit writes it
     * back to.
     */
    private void loadPrefs(EvdatorApp app)
    {
        d_crashCatcherNag.setSelected(MerlinPrefs.getBoolean(CrashCatcher.PROP_INFO_NAG));
        d_listEditorsPromptToSaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE));

        d_autosaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));

        d_backupCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_customBackupDirCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR));
        // The tooltip repeats the path so that it can be read in full even though the field is
        // narrow.
        d_customBackupDirTF.setText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_customBackupDirTF.setToolTipText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));

        d_displayEdgeError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));

        // The stored value is cast to Color because MerlinPrefs.get is used here without a typed
        // getter.
        d_floorCapColorButton.setColor((Color) MerlinPrefs.get(MerlinPrefs.FLOOR_CULL_COLOR));

        d_labelAutoColorCB.setSelected(MerlinPrefs.get(MerlinPrefs.LABEL_AUTO_COLOR));
        d_labelColorButton.setColor((Color) MerlinPrefs.get(MerlinPrefs.LABEL_CUSTOM_COLOR));
        // Stored alpha runs 0 to 255 and the field shows percent, so 128 becomes round(128 * 100 /
        // 255) = round(50.2) = 50%. Saving rounds as well, giving round(50 / 100 * 255) =
        // round(127.5) = 128.
        d_opacityFld.setValue(new UnitDouble(Math.round(MerlinPrefs.get(MerlinPrefs.LABEL_ALPHA)*100D/255D), NonSI.PERCENT));
        // Selects an Integer, matching the Integer items in the combo box.
        d_labelSize.setSelectedItem(MerlinPrefs.getInt(MerlinPrefs.LABEL_FONT_SIZE));

        d_meshOptimization.setSelected(MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION));
        d_maxUndoHistory.setValue(MerlinPrefs.get(MerlinPrefs.UNDO_STACK_SIZE));

        // Tool prefs are read from the app's preference set but saved into the TeciProps batch in
        // commit.
        d_toolPrefs.load(app.getPrefs());
    }

    private void loadRenderPrefs(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
    {
        d_rprefs.loadData(props, onlyIfDefined, clearRestart);
    }

    /**
     * The type parameter ties each value to its TypedProp, so a mismatched value type fails at
     * compile time.
     */
    private static <T> void set(TypedProp<T> prop, T value) {
        EvdatorApp.setPref(prop, value);
    }

    public void commit(EvdatorApp app)
    {
        TeciProps tprops = new TeciProps();
        // Render settings go into the local TeciProps batch rather than straight into the
        // preferences, and are applied only by setPrefs at the end.
        d_rprefs.saveData(tprops);

        // newly set values
        set(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());
        set(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE, d_listEditorsPromptToSaveCB.isSelected());

        set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set(MerlinPrefs.FLOOR_CULL_COLOR, d_floorCapColorButton.getColor());

        set(MerlinPrefs.LABEL_AUTO_COLOR, d_labelAutoColorCB.isSelected());
        set(MerlinPrefs.LABEL_CUSTOM_COLOR, d_labelColorButton.getColor());
        set(MerlinPrefs.LABEL_ALPHA, (int) Math.round(d_opacityFld.getValue().getRawValue()/100D*255D));
        set(MerlinPrefs.LABEL_FONT_SIZE, Integer.valueOf("" + d_labelSize.getSelectedItem()));

        set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get(NonSI.MINUTE));

        set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        set(MerlinPrefs.BACKUP_CUSTOMDIR, d_customBackupDirCB.isSelected());
        // When the checkbox is cleared, the stored path is left as it was, so re-enabling the
        // option later restores the old directory.
        if(d_customBackupDirCB.isSelected())
            set(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, d_customBackupDirTF.getText());

        // mesh optimization
        if(d_meshOptimization.isSelected() != MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION))
        {
            set(MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            // The optimization prompt appears only when the option changes from off to on, not
            // when it is already on or is switched off.
            if(d_meshOptimization.isSelected())
                optimizeMesh();
        }

        set(MerlinPrefs.UNDO_STACK_SIZE, d_maxUndoHistory.getValue());

        // tool prefs
        d_toolPrefs.save(tprops);

        // update GUI and such
        app.getModelView().getDisplayManager().updateAll();
        // Render and tool settings from tprops take effect here, after the display update that
        // follows the individually set values.
        EvdatorApp.setPrefs(tprops);
    }

    /**
     * Asks for confirmation. On Yes, it gathers every SchematicRoom across all floors and cleans
     * them as one undoable step while holding the data write lock.
     */
    private void optimizeMesh() {
        int reply = JOptionPane.showConfirmDialog(this, 
                Intl.intl("Would you like to optimize all navigation geometry now?"), 
                Intl.intl("Optimize navigation geometry?"), JOptionPane.YES_NO_OPTION);
        if(reply == JOptionPane.YES_OPTION) {
            EvdatorData md = EvdatorApp.getApp().getData();
            Collection<SchematicRoom> rooms = md.floors.flatten(SchematicRoom.class);
            // Try-with-resources releases the write lock even if the cleanup throws.
            try(EvdatorData.WriteLock lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Optimize Geometry"));
                // The restore entry snapshots the rooms before SchematicRoom.cleanup changes them,
                // so undoing returns the pre-cleanup geometry. Placing this after the cleanup
                // would record already-changed rooms.
                Undo.insertUndoEntry_restore(md, rooms);
                SchematicRoom.cleanup(md, rooms);
                Undo.end(md);
            }
        }
    }

    private void showCustomDirChooser()
    {
        // Starts from the path currently in the field, so an unsaved choice made earlier in this
        // dialog is offered again.
        String currentDir = d_customBackupDirTF.getText();
        // The stored path is used only if the field text is null.
        String initialDir = MerlinPrefs.get(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
        guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(
                 currentDir != null ? currentDir : initialDir,
                 null);
        File f = chooser.showDirDialog();
        // A null result leaves the field and its tooltip unchanged.
        if(f == null)
            return;
        // The absolute path is shown in the field and, on commit, stored only if the custom
        // directory checkbox is selected.
        d_customBackupDirTF.setText(f.getAbsolutePath());
        d_customBackupDirTF.setToolTipText(f.getAbsolutePath());
    }
}
