/*
 * Manager dialog that lists duct flow elements beside one reused editor and offers new, library,
 * duplicate, rename and delete actions. init must run before createNew or duplicate, since it sets
 * d_manager. Both of those methods show a modal dialog whose panel validates the entered name
 * through validateName. On acceptance they add the element to the manager's root between
 * Undo.begin and Undo.end, so the addition is one undo step.
 */
package evdator.feature.ducts;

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
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class DuctFlowElementMgrDlg extends ManagerDlg<DuctFlowElement, DuctFlowElementManager> {
	private static final long serialVersionUID = 1L;

	private final DuctFlowElementEditor d_editor;
	/**
	 * Assigned only in init; null until then.
	 */
	private DuctFlowElementManager d_manager;

	private final EvdatorData d_vd;

	public DuctFlowElementMgrDlg(JFrame owner, EvdatorApp app, UnitSystem us) {
		super(owner, app, Intl.intl("Edit Duct Flow Elements"), DuctFlowElement.class);
		d_editor = new DuctFlowElementEditor(owner, us);
		d_vd = app.getData();

		createActions();
		updateActions();
	}

	private void createActions() {
		addAction(new guiAction(Intl.intl("New..."), this::createNew));
		// Library entries come from the component data stored under DuctFlowElementData.GUID.
		addAction(new LibraryAction(Intl.intl("Duct Flow Element"), vd -> vd.getComponentData(DuctFlowElementData.GUID),
				"lib/ductflowelement", "ductflowelement"));
		// Duplicate is enabled only while an item is selected.
		addAction(new guiAction(Intl.intl("Duplicate..."), this::duplicate), this::canDuplicate);
		addAction(new RenameAction(DuctFlowElement.NAME), elem -> super.canRename(elem));
		addAction(new DeleteAction(), elem -> super.canDelete(elem));
	}

	public void init(EvdatorData data, DuctFlowElementManager manager, DuctFlowElement node) {
		super.init(data, manager, d_editor, DuctFlowElementData.ICON);
		d_manager = manager;

		// A null node selects the first entry.
		if (node == null)
			getList().select(0);
		else
			getList().select(node);
		// The editor gets whatever ended up selected; a null selection leaves it disabled.
		d_editor.init((DuctFlowElement) getList().getSelectedItem());

	}

	public void createNew(ActionEvent event) {
		preSave();

		DuctFlowElementRoot root = d_manager.getRoot();
		NameGenerator ng = root.getNameGenerator();
		// The new element's default model copies the selected element's model, or DARCEY_COLEBROOK
		// when nothing is selected.
		PowerlawModel initPlmFromSelected = (getList().getSelectedItem() != null) ? 
				((DuctFlowElement) getList().getSelectedItem()).get(DuctFlowElement.POWERLAW_MODEL) : PowerlawModel.DARCEY_COLEBROOK;
		guiComboBox<PowerlawModel> modelBox = PowerlawGuiUtil.createPowerlawCombo(PowerlawModel.Usage.DUCT);
		modelBox.setSelectedItem(initPlmFromSelected);

		guiTextField nameField = new guiTextField(ng.generateValidName(Intl.intl("DuctFlowElement")));
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			// Both the base panel check and the name check must pass.
			@Override public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify))
					return false;
				return DuctFlowElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(guiUtil.lblProp(DuctFlowElement.NAME), "growx");
		namePanel.add(nameField, "growx, wrap");
		namePanel.add(new guiLabel(Intl.intl("Model:")), "growx");
		namePanel.add(modelBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("New Duct Flow Element"), 9);
		dlg.setDialogComponent(namePanel);
		// Only a result of 1 creates the element; any other result discards the input.
		if (dlg.doModal() == 1) {			
			DuctFlowElement element = new DuctFlowElement(
					nameField.getValue(),
					theUtil.newRandomSatColor(),
					(PowerlawModel) modelBox.getSelectedItem());

			Undo.begin(Intl.intl("Create Duct Flow Element"));
			AddObject.add(d_vd, root, List.of(element));
			Undo.end(d_vd);
		}
	}

	/**
	 * Gives the enabled state used for the Duplicate action.
	 */
	protected boolean canDuplicate(DuctFlowElement item) {
		return (item != null);
	}

	public void duplicate(ActionEvent event) {
		preSave();

		DuctFlowElementRoot root = d_manager.getRoot();
		DuctFlowElement selected = (DuctFlowElement) getList().getSelectedItem();

		guiComboBox<DuctFlowElement> basedOnComboBox = new guiComboBox(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected);
		guiTextField nameField = new guiTextField();
		// Relies on a selection existing, as canDuplicate requires for the action.
		nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));
		basedOnComboBox.addItemListener(evt -> {
			// The proposed name follows the base element only until the user edits the name field.
			if (evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified()) {
				final DuctFlowElement item = (DuctFlowElement) evt.getItem();
				nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
			}
		});

		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			@Override public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify))
					return false;
				return DuctFlowElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Duct Flow Element"), 9);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == 1) {
			String name = nameField.getValue();
			// Copies the base element, then overwrites its name and clears its description.
			DuctFlowElement element = basedOnComboBox.getSelectedItem() != null ?
					((DuctFlowElement) basedOnComboBox.getSelectedItem()).clone() : new DuctFlowElement(name);
			element.setName(name);
			element.set(DuctFlowElement.DESC, "");

			Undo.begin(Intl.intl("Duplicate Duct Flow Element"));
			AddObject.add(getEvdatorData(), root, List.of(element));
			Undo.end(getEvdatorData());
		}
	}
}
