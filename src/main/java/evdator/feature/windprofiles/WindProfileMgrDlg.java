/*
 * Manages the list of wind profiles, with actions to create, import or export through the library,
 * rename and delete, and a WindProfileEditor for the selected profile. init must run before
 * createNew, because it stores the manager whose root supplies the suggested name and receives the
 * new profile. A new profile is created through a modal name dialog and added as one undoable
 * step.
 */
package evdator.feature.windprofiles;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class WindProfileMgrDlg extends ManagerDlg<WindProfile, WindProfileManager>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Construct the dialog and its actions.
     */
    public WindProfileMgrDlg(JFrame parent, EvdatorApp app)
    {
        super(parent, app, Intl.intl("Edit Wind Profiles"), WindProfile.class);
        // The actions are created and their state refreshed right away; init refreshes that state
        // again once a manager is known.
        createActions();
        updateActions();
    }
    
    private void createActions()
    {
        addAction(new guiAction(Intl.intl("New..."), this::createNew));

        // The library action reads profiles from the data's wind profile component and uses the
        // "lib/windprofile" location and the "windprofile" name.
        addAction(new LibraryAction<> (
            Intl.intl("Wind Profile"),                           // The type of object in the library.
            vd -> vd.getComponentData(WindProfileFeature.GUID),  // translate from EvdatorData to object type
            "lib/windprofile", "windprofile"
            ));

        addAction(new RenameAction<> (
            WindProfile.NAME), 
            ob -> super.canRename(ob)
            );

        addAction(new DeleteAction<> (), 
            ob -> super.canDelete(ob)
            );
    }

    /**
     * Initializes the dialog with the given manager and selects the given profile.
     */
    public void init(EvdatorData data, WindProfileManager model, WindProfile init)
    {
        super.init(data, model, d_editor, WindProfileFeature.s_icon_windProfile);
        d_manager = model;
        updateActions();
        
        getList().select(init);
        // Loads the initial profile into the editor after it is selected in the list.
        ManagerDlg.defaultInit(d_editor, init, (wp) -> {});
    }

    /**
     * Creates a brand new wind profile. 
     */
    public void createNew(ActionEvent event)
    {
    	// Pending edits are saved before the new-profile dialog opens.
    	preSave();
    	
        final WindProfileRoot root = d_manager.getRoot();
        final guiTextField nameField = new guiTextField(root.getSuggestedName());
        guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
            private static final long serialVersionUID = 1L;

            @Override public boolean validateData(boolean showWarn, boolean allowFix)
            {        
                if (!super.validateData(showWarn, allowFix))
                {
                    return false;
                } 
                // The entered name must pass validateName before the dialog can close with it.
                return validateName(true, true).test(null, nameField.getValue());
            }
        };

        namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");
        final guiDialog dlg = new guiDialog(this, Intl.intl("New Wind Profile"), 9);
        dlg.setDialogComponent(namePanel);
        // The profile is added only when doModal returns 1; otherwise nothing changes.
        if (dlg.doModal() == 1)
        {
            Undo.begin(Intl.intl("Create Wind Profile"));
            // The add is wrapped in Undo.begin and Undo.end, so one undo removes the new profile.
            AddObject.add(getEvdatorData(), root, List.of(new WindProfile(nameField.getValue())));
            Undo.end(getEvdatorData());
        }
    }
    private final WindProfileEditor d_editor;
    private WindProfileManager d_manager;

    {
        d_editor = new WindProfileEditor();
    }
}
