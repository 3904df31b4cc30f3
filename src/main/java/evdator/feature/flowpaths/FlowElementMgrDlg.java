/*
 * Provides the manager dialog for flow elements: a list with an editor panel plus actions to
 * create, import from a library, duplicate, rename and delete elements. The constructor builds the
 * editor and the actions, and init must run before any action, since it binds the data and the
 * manager that createNew and duplicate read. Both creation paths prompt for a name checked by the
 * dialog's validateName rule, build a FlowElement, and add it to the manager's root inside one
 * undo step.
 */
package evdator.feature.flowpaths;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.dependencies.powerlaw.PowerlawGuiUtil;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

public class FlowElementMgrDlg extends ManagerDlg<FlowElement, FlowElementManager> {
    private static final long serialVersionUID = 1L;

    public FlowElementMgrDlg(JFrame owner, EvdatorApp app, UnitSystem us) {
        super(owner, app, Intl.intl("Edit Flow Elements"), FlowElement.class);

        // d_editor is final and built once here, because init hands the same editor to the base
        // dialog each time it is called.
        d_editor = new FlowElementEditor(owner, us);

        createActions();
        updateActions();
    }

    public void init(EvdatorData vd, FlowElementManager manager, FlowElement node) {
        super.init(vd, manager, d_editor, FlowElementData.icon_contrast2_md);
        d_manager = manager;

        // Without a requested node the first list entry is selected, so the editor opens on an
        // element when the list is not empty.
        if(node == null) {
            getList().select(0);
        } else {
            getList().select(node);
        }
    }

    private void createActions() {
        addAction(new guiAction(Intl.intl("New..."), this::createNew));
        // Imports come from the flow element component data, using the library folder and file
        // type given here.
        addAction(new ManagerDlg.LibraryAction(
            Intl.intl("Flow Element"), vd -> vd.getComponentData(FlowElementData.GUID),
            "lib/flowelement", "flowelement"));
        addAction(new guiAction(Intl.intl("Duplicate..."), this::duplicate));
        // Rename and Delete are enabled only while the base dialog's canRename and canDelete
        // checks pass.
        addAction(new ManagerDlg.RenameAction(FlowElement.NAME), super::canRename);
        addAction(new ManagerDlg.DeleteAction(), super::canDelete);
    }

    public void createNew(ActionEvent event) {
        // preSave runs before the selection or the root is read, so any pending editor state is
        // dealt with before the list changes.
        preSave();

        FlowElementRoot root = d_manager.getRoot();
        NameGenerator ng = root.getNameGenerator();

        // The new element starts with the selected element's power-law model, or ORIFICE_AREA when
        // nothing is selected.
        PowerlawModel initPlmFromSelected = getList().getSelectedItem() != null ?
            ((FlowElement)getList().getSelectedItem()).get(FlowElement.POWERLAW_MODEL) : PowerlawModel.ORIFICE_AREA;

        guiComboBox<PowerlawModel> modelBox = PowerlawGuiUtil.createPowerlawCombo(PowerlawModel.Usage.FLOWPATH);
        modelBox.setSelectedItem(initPlmFromSelected);

        guiTextField nameField = new guiTextField();
        // The proposed name is made unique by the root's name generator from the base text
        // FlowElement.
        nameField.setText(ng.generateValidName(Intl.intl("FlowElement")));

        var dlgPanel = new guiPanel() {
            private static final long serialVersionUID = 1L;

            // Base panel checks run first; the typed name must then pass the dialog's validateName
            // rule with both flags true.
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                if(!super.validateData(showWarn, allowModify))
                    return false;

                return FlowElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
            }
        };
        dlgPanel.setLayout(new MigLayout("insets 0", "[left, grow][right]"));
        dlgPanel.add(new guiLabel(Intl.intl("Name:")), "");
        dlgPanel.add(nameField, "sg 1, wrap");
        dlgPanel.add(new guiLabel(Intl.intl("Model:")), "");
        dlgPanel.add(modelBox, "sg 1, wrap");

        guiDialog dlg = new guiDialog(this, Intl.intl("New Flow Element"), 9);
        dlg.setDialogComponent(dlgPanel);

        // A result of 1 is the confirming choice; any other result leaves the data unchanged.
        if(dlg.doModal() == 1) {
            String name = nameField.getValue();

            // A null default type makes the element ordinary and renamable; its colour is random
            // and its model is the one chosen in the combo box.
            FlowElement element =
                new FlowElement(name, null, theUtil.newRandomColor(), (PowerlawModel)modelBox.getSelectedItem());

            // Undo.begin and Undo.end bracket the addition so it is undone as one step; the
            // element goes to the root, not to a selected group.
            Undo.begin(Intl.intl("Create Flow Element"));
            AddObject.add(getEvdatorData(), root, List.of(element));
            Undo.end(getEvdatorData());
        }
    }

    public void duplicate(ActionEvent event) {
        preSave();

        FlowElementRoot root = d_manager.getRoot();
        FlowElement selected = (FlowElement)getList().getSelectedItem();

        // Offers every element in the manager's sorted order as the source and starts on the
        // current selection, which may be null.
        guiComboBox<FlowElement> basedOnComboBox
            = new guiComboBox<>(d_manager.getSorted());

        basedOnComboBox.setSelectedItem(selected);

        guiTextField nameField = new guiTextField();
        // The proposed name is derived from the selected element's name, if one is selected.
        nameField.setText(root.getNameGenerator().generateValidName(
            selected != null ? selected.getName() : Intl.intl("FlowElement")));

        // Picking another source re-proposes a name from its name only until the user edits the
        // name field, so a typed name is kept.
        basedOnComboBox.addItemListener(evt -> {
            if(evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified()) {
                FlowElement item = (FlowElement)evt.getItem();
                nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
            }
        });

        var namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                if(!super.validateData(showWarn, allowModify))
                    return false;

                return FlowElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
            }
        };
        namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");
        namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
        namePanel.add(basedOnComboBox, "growx, wrap");

        guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Flow Element"), 9);
        dlg.setDialogComponent(namePanel);

        if(dlg.doModal() == 1) {
            String name = nameField.getValue();

            // A copy of the chosen source keeps its properties but not its default type, so it can
            // be renamed; with no source a fresh element with a random colour is made, and the
            // description is always cleared.
            FlowElement element = basedOnComboBox.getSelectedItem() != null ?
                ((FlowElement)basedOnComboBox.getSelectedItem()).clone() : new FlowElement(name);
            element.setName(name);
            element.set(FlowElement.DESC, "");

            Undo.begin(Intl.intl("Duplicate Flow Element"));
            AddObject.add(getEvdatorData(), root, List.of(element));
            Undo.end(getEvdatorData());
        }
    }

    private final FlowElementEditor d_editor;
    /**
     * Set by init; createNew and duplicate read its root, so they need init to have run first.
     */
    private FlowElementManager d_manager;
}
