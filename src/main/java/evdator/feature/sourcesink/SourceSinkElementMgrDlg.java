/*
 * A manager dialog that lists source/sink elements and edits the selected one with a
 * SourceSinkElementEditor. It offers New, Duplicate, Rename and Delete actions. The constructor
 * builds the editor and registers the actions, while init supplies the manager that createNew and
 * duplicate read, so init must run before those actions. New and Duplicate ask for a name in a
 * modal dialog that checks it with validateName. The element is then added inside an Undo
 * begin/end pair, and a new element starts with the first species found, or null when there is
 * none.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Collection;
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

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Source/sink element manager dialog class.
 */
public class SourceSinkElementMgrDlg extends ManagerDlg<SourceSinkElement, SourceSinkElementManager> {
    private static final long serialVersionUID = 1L;

    /**
     * Built once in the constructor and reused for every selection.
     */
    private final SourceSinkElementEditor d_editor;

    private SourceSinkElementManager d_manager;
    private final EvdatorData d_vd;

    public SourceSinkElementMgrDlg(JFrame owner, EvdatorApp app, UnitSystem us) {
        super(owner, app, Intl.intl("Edit Source/Sink Elements"), SourceSinkElement.class);
        d_editor = new SourceSinkElementEditor(app.getData(), us);
        d_vd = app.getData();
        // Actions are registered before updateActions runs, so their initial enabled state is
        // computed against the registered checks.
        createActions();
        updateActions();
    }

    private void createActions() {
        addAction(new guiAction(Intl.intl("New..."), this::createNew));
        addAction(new guiAction(Intl.intl("Duplicate..."), this::duplicate), this::canDuplicate);
        // Rename and delete enable themselves through the base class checks; duplicate uses
        // canDuplicate.
        addAction(new RenameAction(SourceSinkElement.NAME), element -> super.canRename(element));
        addAction(new DeleteAction(), element -> super.canDelete(element));
    }

    public void init(EvdatorData data, SourceSinkElementManager manager, SourceSinkElement node) {
        super.init(data, manager, d_editor, SourceSinkElementData.ICON);
        d_manager = manager;

        // With no node requested, the first list row is selected; the editor is then loaded with
        // whatever ends up selected.
        if (node == null)
            getList().select(0);
        else
            getList().select(node);

        d_editor.init((SourceSinkElement) getList().getSelectedItem());
    }

    public void createNew(ActionEvent event) {
        preSave();

        SourceSinkElementRoot root = d_manager.getRoot();

        NameGenerator ng = root.getNameGenerator();

        // The name is prefilled from the root's generator with a valid name based on the default
        // prefix.
        guiTextField nameField = new guiTextField(ng.generateValidName(Intl.intl("SourceSinkElement")));
        guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                if (!super.validateData(showWarn, allowModify))
                    return false;

                // The dialog accepts only when the panel's base validation passes and the typed
                // name passes validateName.
                return SourceSinkElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
            }
        };
        namePanel.add(guiUtil.lblProp(SourceSinkElement.NAME), "growx");
        namePanel.add(nameField, "growx, wrap");

        guiDialog dlg = new guiDialog(this, Intl.intl("New Source/Sink Element"), 9);
        dlg.setDialogComponent(namePanel);

        // The element is created only when doModal returns 1; any other result leaves the data
        // unchanged.
        if (dlg.doModal() == 1) {
            Undo.begin(Intl.intl("Create Source/Sink Element"));
            // The add happens between Undo.begin and Undo.end, so one undo step removes it.
            AddObject.add(d_vd, root, List.of(new SourceSinkElement(nameField.getValue(), getFirstSpecies())));
            Undo.end(d_vd);
        }
    }

    private Species getFirstSpecies() {
        SpeciesRoot root = d_vd.getComponentData(SpeciesData.GUID);
        // Takes the first species in the order flatten returns; with no species defined, the
        // element gets null.
        Collection<Species> speciesList = root.flatten(Species.class);

        if (speciesList.size() > 0)
            return speciesList.iterator().next();

        return null;
    }

    protected boolean canDuplicate(SourceSinkElement element) {
        // Duplicate needs a selected element, because the dialog reads its name.
        return element != null;
    }

    public void duplicate(ActionEvent event) {
        preSave();

        SourceSinkElementRoot root = d_manager.getRoot();
        SourceSinkElement selected = (SourceSinkElement) getList().getSelectedItem();

        guiComboBox<SourceSinkElement> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
        basedOnComboBox.setSelectedItem(selected);

        guiTextField nameField = new guiTextField();
        nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));

        basedOnComboBox.addItemListener(evt -> {
            // The proposed name follows the "Based On" choice only until the user has edited the
            // name field.
            if (evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified()) {
                SourceSinkElement item = (SourceSinkElement) evt.getItem();
                nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
            }
        });

        guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                if (!super.validateData(showWarn, allowModify))
                    return false;

                return SourceSinkElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
            }
        };
        namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");

        namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
        namePanel.add(basedOnComboBox, "growx, wrap");

        guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Source/Sink Element"), 9);
        dlg.setDialogComponent(namePanel);

        if (dlg.doModal() == 1) {
            String name = nameField.getValue();

            // A clone of the chosen base is used when there is one; otherwise a fresh element is
            // built with the first species. In both cases the typed name replaces the name
            // afterwards.
            SourceSinkElement element =
                    basedOnComboBox.getSelectedItem() != null ? ((SourceSinkElement) basedOnComboBox.getSelectedItem()).clone()
                            : new SourceSinkElement(name, getFirstSpecies());
            element.setName(name);

            Undo.begin(Intl.intl("Duplicate Source/Sink Element"));
            AddObject.add(d_vd, root, List.of(element));
            Undo.end(d_vd);
        }
    }
}
