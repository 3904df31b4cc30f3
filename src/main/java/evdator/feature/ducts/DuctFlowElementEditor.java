/*
 * Builds the Swing form that edits one duct flow element. It has fixed rows for name, description,
 * color and flow model, then tabs for the model's parameters, the duct shape and leakage, and
 * read-only laminar and turbulent coefficient fields. Each input is registered in the shared
 * d_bindings, so init loads every field from the element and commit stores every field back in one
 * pass. After each load, the d_onInit handlers resync which model card, coefficient panel and
 * shape rows are visible. The coefficients are recomputed from a scratch element whenever an
 * observer notification arrives from getComm() or the panel is added to a hierarchy.
 */
package evdator.feature.ducts;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JTabbedPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

import evdator.Intl;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.feature.dependencies.powerlaw.PowerlawGuiUtil;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.dependencies.powerlaw.PowerlawUtil;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class DuctFlowElementEditor extends guiPanel implements IEditor<DuctFlowElement> {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared field-to-property registry: every bind here and in the PowerlawGuiUtil card builders
	 * adds to it, so a single load or store covers all tabs.
	 */
	private final PowerlawGuiUtil.Bindings<DuctFlowElement> d_bindings = new PowerlawGuiUtil.Bindings<>();
	/**
	 * Run in registration order after every load in init; the shape handler from createTabGeom is
	 * registered before the model-card handler added later in the constructor.
	 */
	private final List<Consumer<DuctFlowElement>> d_onInit = new ArrayList<>();

	private guiTextField d_desc;
	private ColorButton d_colorBtn;
	private guiComboBox<PowerlawModel> d_cbPowerLaw;

	public DuctFlowElementEditor(Window owner, UnitSystem us) {
		// Three columns match the three cells each addRow adds: label, growing glue, component.
		super(new MigLayout("insets 0", "[left][grow][right]"));

		guiTextField name = d_bindings.bind(DuctFlowElement.NAME, new guiTextField());
		// Name is still bound so load displays it, but it cannot be edited in this form.
		name.setEnabled(false);
		d_desc = d_bindings.bind(DuctFlowElement.DESC, new guiTextField());
		d_colorBtn = d_bindings.bind(DuctFlowElement.COLOR, guiUtil.newColorButton());
		d_cbPowerLaw = PowerlawGuiUtil.createPowerlawCombo(PowerlawModel.Usage.DUCT);
		// The combo is bound through explicit load and store lambdas; the store cast assumes the
		// combo holds only PowerlawModel items.
		d_bindings.bind(d_cbPowerLaw, new PowerlawGuiUtil.Binding(
				data -> d_cbPowerLaw.setSelectedItem(data.get(DuctFlowElement.POWERLAW_MODEL)),
				data -> data.set(DuctFlowElement.POWERLAW_MODEL, (PowerlawModel) d_cbPowerLaw.getSelectedItem())
		));

		addRow(this, DuctFlowElement.NAME.name, Intl.intl("Unique duct flow element name."), name, "growx, wrap");
		addRow(this, DuctFlowElement.DESC, d_desc, "width pref*2.5, growx, wrap");
		addRow(this, DuctFlowElement.COLOR, d_colorBtn, "sg 1, wrap");
		addRow(this, Intl.intl("Model"), null, d_cbPowerLaw, "sg 1, wrap");

		// These coefficient fields are not bound, so commit never writes them; only updateCoefs
		// sets their values.
		guiPanel coefficientPanel = new guiPanel(new MigLayout());
		ValueField<Double> coefLam = ValueFields.doubleFld();
		coefLam.setEditable(false);
		ValueField<Double> coefTurb = ValueFields.doubleFld();
		coefTurb.setEditable(false);
		addRow(coefficientPanel, Intl.intl("Laminar Coefficient:"), null, coefLam, "sg 1, wrap");
		addRow(coefficientPanel, Intl.intl("Turbulent Coefficient:"), null, coefTurb, "sg 1, wrap");

		JTabbedPane tabs = new JTabbedPane();

		// Cards are named by PowerlawModel.toString(), and the listener and init handler below
		// show cards by that same string, so the names must stay in step.
		guiPanel cardsPanel = createCardPanel(us);
		tabs.addTab(Intl.intl("Flow Model"), PowerlawGuiUtil.wrapNonMigPanel(cardsPanel));
		tabs.addTab(Intl.intl("Shape"), createTabGeom(us));
		tabs.addTab(Intl.intl("Leakage"), createTabLeakage(us));
		add(tabs, "span, grow, wrap");

		add(new guiSeparator(), "growx, span, wrap");
		add(coefficientPanel, "grow, span, wrap");

		// Only SELECTED events act, so the deselection event for the previous model is ignored.
		d_cbPowerLaw.addItemListener(evt -> {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				CardLayout cards = (CardLayout) cardsPanel.getLayout();
				cards.show(cardsPanel, ((PowerlawModel) evt.getItem()).toString());
				coefficientPanel.setVisible(isLamTurbCalcSupported((PowerlawModel) evt.getItem()));
			}
		});

		// Re-applies card and coefficient visibility from the loaded model even when the selection
		// listener did not fire; a null model leaves both as they were.
		d_onInit.add(elem -> {
			PowerlawModel model = (PowerlawModel) d_cbPowerLaw.getSelectedItem();
			if (model != null) {
				((CardLayout) cardsPanel.getLayout()).show(cardsPanel, model.toString());
				coefficientPanel.setVisible(isLamTurbCalcSupported(model));
			}
		});

		// Lastly, propagate preferred width to all elements
		ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();

		// Validation runs with warnings and modification off. When it passes, all fields are
		// stored into a throwaway element named "" so the edited element is never touched. When
		// validation fails or the model is unsupported, the coefficient fields keep their previous
		// values.
		Runnable updateCoefs = () -> {
			if (validateData(false, false)) {
				final DuctFlowElement temp = new DuctFlowElement("");
				d_bindings.store(temp);
				if (isLamTurbCalcSupported(temp.get(DuctFlowElement.POWERLAW_MODEL))) {
					coefLam.setValue(PowerlawUtil.getLaminarFlow(temp));
					coefTurb.setValue(PowerlawUtil.getTurbulentFlow(temp));
				}
			}
		};
		getComm().addObserver((src,arg) -> updateCoefs.run());
		addAncestorListener(new AncestorListener() {
			@Override public void ancestorAdded(AncestorEvent event) {
				updateCoefs.run();
				// Cleared after the recompute so that showing the editor leaves it unmodified.
				DuctFlowElementEditor.this.setModified(false);
			}
			@Override public void ancestorRemoved(AncestorEvent event) {}
			@Override public void ancestorMoved(AncestorEvent event) {}
		});
	}

	/**
	 * Expects a non-null model. For example, ORIFICE_AREA gives true and Q_V_P gives false; of the
	 * card models, only ORIFICE_AREA and PERFORMANCE_CURVE pass.
	 */
	private static boolean isLamTurbCalcSupported(PowerlawModel model) {
		return !model.equals(PowerlawModel.DARCEY_COLEBROOK) 
				&& !model.equals(PowerlawModel.CONSTANT_MASS_FLOW_FAN)
				&& !model.equals(PowerlawModel.CONSTANT_VOLUME_FLOW_FAN)
				&& !model.equals(PowerlawModel.Q_V_P);

	}

	/** Create a panel for the card layout */
	private guiPanel createCardPanel(UnitSystem us) {
		// One card per model; showing a name with no matching card leaves the CardLayout
		// unchanged.
		guiPanel cardsPanel = new guiPanel(new CardLayout());

		cardsPanel.add(createCardDarcyColebrook(us), PowerlawModel.DARCEY_COLEBROOK.toString());
		cardsPanel.add(PowerlawGuiUtil.createCardOrificeArea(us, d_bindings, true), PowerlawModel.ORIFICE_AREA.toString());
		cardsPanel.add(PowerlawGuiUtil.createCardConstantMassFlowFan(us, d_bindings),
				PowerlawModel.CONSTANT_MASS_FLOW_FAN.toString());
		cardsPanel.add(PowerlawGuiUtil.createCardConstantVolumeFlowFan(us, d_bindings),
				PowerlawModel.CONSTANT_VOLUME_FLOW_FAN.toString());
		cardsPanel.add(PowerlawGuiUtil.createCardPerformanceCurve(us, d_bindings),
				PowerlawModel.PERFORMANCE_CURVE.toString());
		cardsPanel.add(PowerlawGuiUtil.createCardQvP(us, d_bindings), PowerlawModel.Q_V_P.toString());

		return cardsPanel;
	}

	/**
	 * Takes the label text and tooltip from the property's display name and description.
	 */
	private static List<Component> addRow(guiPanel migPanel, IDisplayProp<?> prop, Component comp, String... compConstraints) {
		return addRow(migPanel, prop.getDisplayName(), prop.getDisplayDesc(), comp, compConstraints);
	}
	
	/**
	 * Adds label, glue and component as consecutive cells and returns all three so a caller can
	 * hide a whole row. Constraints are joined with ", ", so ("growx", "wrap") becomes "growx,
	 * wrap". With none given, "wrap" is used; constraints without wrap let the next row continue
	 * on the same line.
	 */
	private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String... compConstraints) {
		final List<Component> comps = new ArrayList<>();

		final guiLabel label = guiUtil.lblPropHtml(intl, tooltip);
		comps.add(label);
		migPanel.add(label);

		final Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");

		comps.add(comp);
		if (compConstraints.length > 0) {
			migPanel.add(comp, String.join(", ", compConstraints));
		} else {
			migPanel.add(comp, "wrap");
		}

		return comps;
	}

	@Override
	public void init(DuctFlowElement dataObj) {
		// A null element disables the inputs. The load must precede the handlers because they read
		// the combo selections it sets.
		ManagerDlg.defaultInit(this, dataObj, obj -> {
			setEnabled(dataObj != null);
			d_bindings.load(dataObj);
			d_onInit.forEach(handler -> handler.accept(dataObj));
		});
	}
	
	@Override
	public DuctFlowElement commit(DuctFlowElement dataObj) {
		// Stores every bound field into the given element via the shared bindings.
		return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Duct Flow Elements"), "DuctFlowElementEditor.commit",
				obj -> d_bindings.store(dataObj));
	}

	@Override
	public guiPanel getEditorPanel() { 
		return this; 
	}

	@Override
	public void setEnabled(boolean enabled) {
		d_desc.setEnabled(enabled);
		d_colorBtn.setEnabled(enabled);
		d_cbPowerLaw.setEnabled(enabled);
	}

	/**
	 * The card has a single row, roughness, in length units.
	 */
	private guiPanel createCardDarcyColebrook(UnitSystem us) {
		guiPanel card = new guiPanel(new MigLayout(PowerlawGuiUtil.getStandardMigLayoutConstraintsForTabs(), PowerlawGuiUtil.getStandardMigDimConstraintsForTabs()));

		ValueField<UnitDouble> roughness = d_bindings.bind(IPowerlawObj.DUCT_ROUGHNESS,
				ValueFields.udFld(DoubleVR.above(0, true), us.getLength()));
		addRow(card, IPowerlawObj.DUCT_ROUGHNESS.name, IPowerlawObj.DUCT_ROUGHNESS.desc, roughness);

		return card;
	}
	
	/**
	 * The shape combo row stays visible; the dimension rows below it are shown or hidden per
	 * shape.
	 */
	private guiPanel createTabGeom(UnitSystem us) {
		guiPanel tab = new guiPanel(new MigLayout(PowerlawGuiUtil.appendHideMode(PowerlawGuiUtil.getStandardMigLayoutConstraintsForTabs()), PowerlawGuiUtil.getStandardMigDimConstraintsForTabs()));

		guiComboBox<IPowerlawObj.DuctShape> shape = new guiComboBox<>(IPowerlawObj.DuctShape.values());
		d_bindings.bind(shape, new PowerlawGuiUtil.Binding(
				data -> shape.setSelectedItem(data.get(DuctFlowElement.DUCT_SHAPE)),
				data -> data.set(DuctFlowElement.DUCT_SHAPE, (IPowerlawObj.DuctShape) shape.getSelectedItem())
		));
		// Every dimension is bound whatever the shape, so store writes hidden dimensions too.
		ValueField<UnitDouble> diameter = d_bindings.bind(DuctFlowElement.DUCT_CIRCLE_DIAMETER,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> rectHeight = d_bindings.bind(DuctFlowElement.DUCT_RECT_HEIGHT,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> rectWidth = d_bindings.bind(DuctFlowElement.DUCT_RECT_WIDTH,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> majorDim = d_bindings.bind(DuctFlowElement.DUCT_OVAL_MAJOR,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> minorDim = d_bindings.bind(DuctFlowElement.DUCT_OVAL_MINOR,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> perim = d_bindings.bind(DuctFlowElement.DUCT_PERIMETER,
				ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
		ValueField<UnitDouble> flowArea = d_bindings.bind(DuctFlowElement.DUCT_FLOW_AREA,
				ValueFields.udFld(DoubleVR.above(0, false), us.getArea()));

		addRow(tab, evdator.Intl.intl("Shape"), null, shape);
		
		// Each addRow list holds label, glue and field; the rectangle, oval and generic lists
		// merge two rows, six components each.
		List<Component> circleComps = addRow(tab, DuctFlowElement.DUCT_CIRCLE_DIAMETER.name, DuctFlowElement.DUCT_CIRCLE_DIAMETER.desc, diameter);
		List<Component> rectComps = addRow(tab, DuctFlowElement.DUCT_RECT_HEIGHT.name, DuctFlowElement.DUCT_RECT_HEIGHT.desc, rectHeight);
		rectComps.addAll(addRow(tab, DuctFlowElement.DUCT_RECT_WIDTH.name, DuctFlowElement.DUCT_RECT_WIDTH.desc, rectWidth));
		List<Component> ovalComps = addRow(tab, DuctFlowElement.DUCT_OVAL_MAJOR.name, DuctFlowElement.DUCT_OVAL_MAJOR.desc, majorDim);
		ovalComps.addAll(addRow(tab, DuctFlowElement.DUCT_OVAL_MINOR.name, DuctFlowElement.DUCT_OVAL_MINOR.desc, minorDim));
		List<Component> genericComps = addRow(tab, DuctFlowElement.DUCT_PERIMETER.name, DuctFlowElement.DUCT_PERIMETER.desc, perim);
		genericComps.addAll(addRow(tab, DuctFlowElement.DUCT_FLOW_AREA.name, DuctFlowElement.DUCT_FLOW_AREA.desc, flowArea));

		// Shows only the group matching the shape. For RECTANGLE, the six height and width
		// components are visible and the rest are hidden; a null shape hides all four groups.
		Consumer<IPowerlawObj.DuctShape> updateFields = ds -> {
			circleComps.forEach(item -> item.setVisible(ds == IPowerlawObj.DuctShape.CIRCLE));
			rectComps.forEach(item -> item.setVisible(ds == IPowerlawObj.DuctShape.RECTANGLE));
			ovalComps.forEach(item -> item.setVisible(ds == IPowerlawObj.DuctShape.OVAL));
			genericComps.forEach(item -> item.setVisible(ds == IPowerlawObj.DuctShape.OTHER));
			tab.revalidate();
			tab.repaint();
		};

		// Reads the current selection rather than the event item, so the deselect and select
		// events of one change give the same result.
		shape.addItemListener(evt -> updateFields.accept((IPowerlawObj.DuctShape) shape.getSelectedItem()));
		d_onInit.add(elem -> updateFields.accept((IPowerlawObj.DuctShape) shape.getSelectedItem()));

		return tab;
	}

	/**
	 * Both leakage inputs are bound, so load and store include them along with the other tabs.
	 */
	private guiPanel createTabLeakage(UnitSystem us) {
		guiPanel tab = new guiPanel(new MigLayout(PowerlawGuiUtil.getStandardMigLayoutConstraintsForTabs(), PowerlawGuiUtil.getStandardMigDimConstraintsForTabs()));

		ValueField<UnitDouble> leakRate = d_bindings.bind(DuctFlowElement.DUCT_LEAKAGE_RATE,
				ValueFields.udFld(DoubleVR.above(0, true), us.getLeakageRate()));
		ValueField<UnitDouble> pressureDiff = d_bindings.bind(DuctFlowElement.PRESSURE_DIFFERENCE,
				ValueFields.udFld(DoubleVR.above(0, true), us.getPressure()));

		addRow(tab, DuctFlowElement.DUCT_LEAKAGE_RATE.name, DuctFlowElement.DUCT_LEAKAGE_RATE.desc, leakRate);
		addRow(tab, DuctFlowElement.PRESSURE_DIFFERENCE.name, DuctFlowElement.PRESSURE_DIFFERENCE.desc, pressureDiff);

		return tab;
	}

}
