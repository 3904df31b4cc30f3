/*
 * Manager dialog that lists species, runs a SpeciesEditor on the selected one, and offers New,
 * Duplicate, Rename and Delete. The constructor builds the editor and registers the actions. init
 * must run before createNew or duplicate, because both read d_manager, which only init sets. Both
 * creation paths ask for a name in a modal dialog checked by validateName. They then add the
 * species to the root with AddObject between Undo.begin and Undo.end, so each creation undoes as
 * one step.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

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

import evdator.EvdatorApp;
import evdator.actions.AddObject;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

/**
 * Dialog for managing species definitions, which specify properties and
 * behaviors for airborne contaminates.
 * 
 * @see {@link Species}
 * @see {@link SpeciesManager}
 * @see {@link SpeciesEditor}
 */
public class SpeciesMgrDlg extends ManagerDlg<Species, SpeciesManager> {
	private static final long serialVersionUID = 1L;

	private final SpeciesEditor d_editor;
	/**
	 * Null until init supplies the manager.
	 */
	private SpeciesManager d_manager;

	public SpeciesMgrDlg(JFrame owner, EvdatorApp app, UnitSystem us) {
		super(owner, app, intl("Edit Species"), Species.class);

		d_editor = new SpeciesEditor(us);

		createActions();
		updateActions();
	}

	// ========================================================================
	// Action Registration
	// ========================================================================
	private void createActions() {
		addAction(new guiAction(intl("New..."), this::createNew));
		// Duplicate and the two inherited actions take an enable predicate. New has none, so it
		// stays available even with an empty list.
		addAction(new guiAction(intl("Duplicate..."), this::duplicate), this::canDuplicate);
		addAction(new RenameAction(Species.NAME), super::canRename);
		addAction(new DeleteAction(), super::canDelete);
	}

	// ========================================================================
	// ManagerDlg Implementation
	// ========================================================================
	public void init(final EvdatorData data, final SpeciesManager manager, final Species node) {
		super.init(data, manager, d_editor, SpeciesData.ICON);

		d_manager = manager;
		// With no requested node the first row is selected. The editor is then loaded with
		// whatever selection resulted.
		if (node == null) {
			getList().select(0);
		} else {
			getList().select(node);
		}
		d_editor.init(getList().getSelectedItem());
	}

	// ========================================================================
	// Actions
	// ========================================================================
	public void createNew(ActionEvent event) {
		preSave();

		SpeciesRoot root = d_manager.getRoot();
		NameGenerator ng = root.getNameGenerator();

		// Create the name UI
		guiTextField nameField = new guiTextField(ng.generateValidName(intl("Species")));
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;

			// Accepts only when the base checks pass and the typed name also passes validateName.
			public boolean validateData(final boolean showWarn, final boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				return SpeciesMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");

		// Show the dialog.
		guiDialog dlg = new guiDialog(this, intl("New Species"), 9);
		dlg.setDialogComponent(namePanel);
		// Only a result of 1 creates the species. Any other result discards the input.
		if (dlg.doModal() == 1) {
			Undo.begin(intl("Create Species"));
			// Uses the one-argument constructor, so the new species gets a random color.
			AddObject.add(getEvdatorData(), root, List.of(new Species(nameField.getValue())));
			Undo.end(getEvdatorData());
		}
	}

	protected boolean canDuplicate(Species species) {
		return species != null;
	}

	@SuppressWarnings("unchecked")
	public void duplicate(ActionEvent event) {
		preSave();

		SpeciesRoot root = d_manager.getRoot();

		// Create some defaults
		Species selected = getList().getSelectedItem();
		guiComboBox<Species> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected); // bypass event
		guiTextField nameField = new guiTextField();
		// Relies on a non-null selection, which canDuplicate requires before the action is
		// enabled.
		nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));

		// Selecting an option from the based on combo box auto-generates a unique name
		// unless the user has typed a custom name
		basedOnComboBox.addItemListener(evt -> {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				if (!nameField.isModified()) {
					Species item = (Species) evt.getItem();
					nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
				}
			}
		});

		// Create UI
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;

			public boolean validateData(final boolean showWarn, final boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				return SpeciesMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		namePanel.add(new guiLabel(intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		// Open dialog
		guiDialog dlg = new guiDialog(this, intl("Duplicate Species"), 9);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == 1) {
			String name = nameField.getValue();
			// A species chosen under Based On is cloned, which carries its properties over. If
			// nothing is chosen, a fresh species with a random color is used instead. The name is
			// set afterwards, replacing the one the clone inherited.
			Species species = basedOnComboBox.getSelectedItem() != null
					? ((Species) basedOnComboBox.getSelectedItem()).clone()
					: new Species(name);
			species.setName(name);

			Undo.begin(intl("Duplicate Species"));
			AddObject.add(getEvdatorData(), root, List.of(species));
			Undo.end(getEvdatorData());
		}
	}
}
