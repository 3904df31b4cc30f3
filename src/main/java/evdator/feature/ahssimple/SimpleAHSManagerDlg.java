/*
 * Lists the Simple AHS objects and edits the selected one through a single SimpleAHSEditor built
 * once in the constructor. The constructor registers the New, library, rename and delete actions.
 * init then binds the data, the manager and the starting selection. createNew reads the root from
 * the manager stored by init, so init must run before the New action is used.
 */
package evdator.feature.ahssimple;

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

public class SimpleAHSManagerDlg extends ManagerDlg<SimpleAHS, SimpleAHSManager>
{
  /** Serial Version UID */
  private static final long serialVersionUID = 1L;

  private final SimpleAHSEditor d_editor;

  private SimpleAHSManager d_manager;

  /**
   * Manager Dialog for the Simple Air Handling Systems
   *
   * @param owner the owning Frame
   * @param app the EvdatorApp
   */
  protected SimpleAHSManagerDlg( JFrame owner, EvdatorApp app )
  {
    super(owner, app, Intl.intl("Edit Air Handling Systems"), SimpleAHS.class);
    d_editor = new SimpleAHSEditor();
    createActions();
    updateActions();
  }

  /**
   * create the actions
   */
  private void createActions()
  {
    addAction(new guiAction(Intl.intl("New..."), this::createNew));

    addAction(new LibraryAction(Intl.intl("Air Handling System"),
        vd -> vd.getComponentData(SimpleAHSFeature.GUID), "lib/simpleahs", "simpleahs"));

    // Rename and delete are offered only for nodes that the base dialog's canRename and canDelete
    // checks accept.
    addAction(new RenameAction(SimpleAHS.NAME), node -> super.canRename(node));
    addAction(new DeleteAction(), node -> super.canDelete(node));
  }

  /**
   * Initializes the dialog.
   */
  public void init( EvdatorData data, SimpleAHSManager manager, SimpleAHS node )
  {
    super.init(data, manager, d_editor, SimpleAHSFeature.ICON);
    d_manager = manager;
    updateActions();

    // select the passed-in node
    getList().select(node);

    // No extra setup is needed after the default editor binding, so the callback is empty.
    defaultInit(d_editor, node, o -> {
    });
  }

  /**
   * Handle the "new" action, which creates a new SimpleAHS object and adds it
   * to the root.
   */
  public void createNew( ActionEvent event )
  {
    // don't clobber pending changes
    preSave();

    // The same root supplies the suggested starting name and becomes the parent of the new system.
    SimpleAHSRoot root = d_manager.getRoot(); // for naming
    guiTextField nameField = new guiTextField(root.getSuggestedName());

    guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0"))
    {
      /** Serial Version UID */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean validateData( boolean showWarn, boolean allowModify )
      {
        // The base checks run first. The typed name is then tested against the dialog's name
        // rules, so an empty or clashing name keeps the dialog open.
        if (!super.validateData(showWarn, allowModify))
          return false;
        return SimpleAHSManagerDlg.this.validateName(true, true).test(null, nameField.getValue());
      }
    };
    namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
    namePanel.add(nameField, "growx, wrap");

    guiDialog dlg = new guiDialog(this, Intl.intl("New Air Handling System"), //
        9);
    dlg.setDialogComponent(namePanel);
    // Only a result of 1 creates the object. Any other result adds nothing.
    if (dlg.doModal() == 1) {
      // Begin and end bracket the add, so creating the system is one undoable step.
      Undo.begin(Intl.intl("Create AHS"));
      AddObject.add(getEvdatorData(), root, List.of(new SimpleAHS(nameField.getValue())));
      Undo.end(getEvdatorData());

    }
  }

}
