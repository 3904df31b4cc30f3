/*
 * Builds the editor sections that appear on the ribbon when segments are selected, and creates
 * them only on the first getSections call. Each control is paired with a property connection:
 * initFromProp fills the control from the selected objects, and setProp writes edits back. The
 * connections are registered on the section panel that holds the control. The nested connection
 * classes handle cases the stock connections do not cover. These are an Edit button that is
 * rebound on each load, a direction arrow that toggles, auto and manual length fields that swap on
 * USE_MANUAL_LENGTH, and a section shown only for Darcey-Colebrook elements.
 */
package evdator.feature.ducts;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.CompElementActions.DefProp;
import evdator.actions.CompElementActions.IObjectProp;
import evdator.actions.UIHook;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.ObjSources;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.PropConnections.ASinglePropConnection;
import evdator.mv.gui.PropConnections.BoolPropConnection;
import evdator.mv.gui.PropConnections.ComboPropConn;
import evdator.mv.gui.PropConnections.DoublePropConn;
import evdator.mv.gui.PropConnections.ObjectPropConn;
import evdator.mv.gui.PropConnections.ScheduleProp;
import evdator.mv.gui.PropConnections.UDPropConnection;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

/**
 * Manages ribbon display for segments.
 */
public class SegmentRibbon implements ISelectionRibbon
{
	/**
	 * Holds the section panels in creation order. It stays empty until getSections first calls
	 * createSections, and each newSection call appends to it.
	 */
	private final List<EditorPanel> d_sections = new ArrayList<>();
	
	/**
	 * Builds all three sections. It must run only once, because every newSection call adds another
	 * panel to d_sections; getSections enforces this with its isEmpty check.
	 */
	private void createSections()
	{
		/*
		 * Section 1
		 */
		
		guiLabel elementLbl = guiUtil.lblProp(Segment.ELEMENT);
		MerlinComboBox<DuctFlowElement> elementCb = new MerlinComboBox<>(EvdatorApp.getAppData(), DuctFlowElement.class);
		// Binds the element combo box to Segment.ELEMENT through a DefProp wrapper.
		ComboPropConn elementConn = new ComboPropConn<>(new DefProp(Segment.ELEMENT), elementCb);
		
		// Add button for editing duct flow element properties
		HTMLBtn elementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
		// The Edit button gets its own connection so that each load can show or hide it and attach
		// an action for the currently selected element.
		EditPropDuctFlowElement editElementConn = new EditPropDuctFlowElement(Segment.ELEMENT, elementEditBtn);
		
		guiLabel multiplierLbl = guiUtil.lblProp(Segment.MULTIPLIER);
		// The multiplier is a schedule-capable field limited to dimensionless values between 0 and
		// 1.
		ScheduleProp multiplierConn = SelectionRibbonHelper.scheduleConn(Segment.MULTIPLIER, Segment.MULTIPLIER.name, 10, UnitDoubleVR.between(0d, 1d, Unit.ONE, true, true));
		ScheduleField multiplierFld = multiplierConn.getControl();
		
		EditorPanel section1 = newSection();
		GridBagHelper gb = new GridBagHelper(section1);
		gb.rowSpace = 1;
		gb.addRow(createTitleLabel(Intl.intl("Flow")), 0, 1d);
		gb.indent();
		gb.add(elementLbl);
		// The combo box and the Edit button share one row, with the button beside the combo.
		gb.add(elementCb, elementEditBtn, 0, 1d);
		gb.addRow();
		gb.addRow(multiplierLbl, multiplierFld, 0, 1d);
		gb.finalizeRows();
		
		section1.addConnection(elementConn);
		section1.addConnection(editElementConn);
		section1.addConnection(multiplierConn);
		
		/*
		 * Section 2
		 */
		
		BoolPropConnection overrideLengthConn = SelectionRibbonHelper.boolConn(Segment.USE_MANUAL_LENGTH, Segment.AUTO_LENGTH.getNameWithColon());
		guiMultiStateCheckBox overrideLengthCb = overrideLengthConn.getControl();
		overrideLengthCb.setToolTipText(Segment.USE_MANUAL_LENGTH.getDisplayDesc());
		
		HTMLBtn levelFld = new HTMLBtn("");
		// The level picker offers the floors from ObjSources and accepts every one of them.
		ObjectPropConn<Floor> levelConn = new ObjectPropConn<>(Segment.LEVEL, levelFld,
				vd -> ObjSources.getFloors(vd, null), Filters.acceptAll());
		
		// The auto length is display only; edits go through the manual length field.
		MerlinUDF autoLengthFld = new MerlinUDF(0);
		autoLengthFld.setEditable(false);
		AutoLengthPropConn autoLengthConn = new AutoLengthPropConn(autoLengthFld);
		
		MerlinUDF manualLengthFld = new MerlinUDF(0);
		ManualLengthPropConn manualLengthConn = new ManualLengthPropConn(manualLengthFld);
		
		HTMLBtn junctionABtn = new HTMLBtn("");
		JunctionPropConn junctionAConn = new JunctionPropConn(Segment.JUNCTION_A, junctionABtn);
	
		HTMLBtn junctionBBtn = new HTMLBtn("");
		JunctionPropConn junctionBConn = new JunctionPropConn(Segment.JUNCTION_B, junctionBBtn);
		
		HTMLBtn directionBtn = new HTMLBtn("");
		DirectionPropConn directionConn = new DirectionPropConn(Segment.DIRECTION_A_TO_B, directionBtn);
		
		EditorPanel section2 = newSection();
		gb = new GridBagHelper(section2);
		gb.rowSpace = 2;
		gb.addRow(createTitleLabel(Intl.intl("Segment Data")), 0, 1d);
		gb.indent();
		gb.addRow(guiUtil.lblProp(Segment.LEVEL), levelFld, 0);
		
		// Both length fields sit in the same cell with hidemode 3, so whichever field is hidden
		// takes no space. Visibility alone decides which field the user sees.
		guiPanel lengthPnl = new guiPanel(new MigLayout("insets 0"));
		lengthPnl.add(overrideLengthCb);
		lengthPnl.add(autoLengthFld, "cell 1 0, hidemode 3");
		lengthPnl.add(manualLengthFld, "cell 1 0, hidemode 3");
		gb.addRow(lengthPnl, 0);
		
		// Lays out junction A, the direction arrow and junction B from left to right, so the arrow
		// reads as flow between the two.
		guiPanel directionPnl = new guiPanel(new MigLayout("insets 0"));
		directionPnl.add(junctionABtn);
		directionPnl.add(directionBtn);
		directionPnl.add(junctionBBtn);
		gb.addRow(directionPnl, 0);
		gb.finalizeRows();
		
		section2.addConnection(levelConn);
		section2.addConnection(overrideLengthConn);
		section2.addConnection(junctionAConn);
		section2.addConnection(directionConn);
		section2.addConnection(junctionBConn);
		section2.addConnection(autoLengthConn);
		section2.addConnection(manualLengthConn);
		
		// Swaps the two length fields as soon as the checkbox is clicked, without waiting for the
		// flag to be stored. The field visibility changes the layout, so the section must be
		// revalidated and repainted.
		overrideLengthCb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (overrideLengthCb.isSelected())
				{
					manualLengthFld.setVisible(true);
					autoLengthFld.setVisible(false);
				} else
				{
					manualLengthFld.setVisible(false);
					autoLengthFld.setVisible(true);
				}
				
				section2.revalidate();
				section2.repaint();
			}
		});
		
		/*
		 * Section 3: Colebrook field
		 */
		
		guiLabel sumLossCoefLbl = guiUtil.lblProp(Segment.SUM_OF_LOSS_COEFFICIENTS);
		// Rejects negative sums; zero is allowed.
		DoublePropConn sumLossCoefConn = SelectionRibbonHelper.doubleConn(Segment.SUM_OF_LOSS_COEFFICIENTS, DoubleVR.ge(0d));
		guiValueField sumLossCoefFld = sumLossCoefConn.getControl();
		
		EditorPanel section3 = newSection();
		section3.add(createTitleLabel(Intl.intl("Darcey-Colebrook Data")), "wrap");
		section3.add(sumLossCoefLbl, "gapbefore 20px"); // indent label like this one belongs to a section
		section3.add(sumLossCoefFld);
		
		section3.addConnection(sumLossCoefConn);
		// This connection edits no property; it only shows or hides section3 depending on the
		// selected elements.
		section3.addConnection(new CheckSumLossCoefPropConn(section3));
	}
	
	private EditorPanel newSection()
	{
		// Zero insets and top alignment keep the sections compact on the ribbon.
		EditorPanel panel = new EditorPanel(new MigLayout("insets 0, aligny top"));
		d_sections.add(panel);
		return panel;
	}
	
	private guiLabel createTitleLabel(String title)
	{
		guiLabel label = new guiLabel(title);
		// Derives a bold copy of the label's current font, so the size and family stay the same.
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}
	
	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
	{
		// Offered only when Segment.ELEMENT is among the shared properties and Junction.ROOM is
		// not among the unshared ones.
		return shared.contains(Segment.ELEMENT) && !unshared.contains(Junction.ROOM);
	}
	
	@Override
	public Collection<EditorPanel> getSections()
	{
		// Builds the sections lazily, so no controls exist until the ribbon first asks for them.
		if (d_sections.isEmpty())
			createSections();
		
		return d_sections;
	}

	/**
	 * Drives the Edit button. It never writes a property, so setProp is empty; initFromProp only
	 * controls the button's visibility and its action.
	 */
	public static class EditPropDuctFlowElement extends ASinglePropConnection<HTMLBtn, TypedProp<DuctFlowElement>>
	{
		public EditPropDuctFlowElement(TypedProp<DuctFlowElement> prop, HTMLBtn control)
		{
			super(prop, control);
			
			// The connection itself listens for focus and key events on the button.
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void setProp(TypedProp<DuctFlowElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
		{
			
		}

		@Override
		public void initFromProp(TypedProp<DuctFlowElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
		{
			PropValue<DuctFlowElement> val = CompositePropertyUtil.getValue(prop, objs);
			
			// Hides the button and drops the previous action first, so no action bound to an
			// earlier element survives. For example, if two segments use different elements, the
			// value is not uniform and the button stays hidden.
			comp.setVisible(false);
			comp.clearListeners();
			
			if (val.isUniform())
			{
				comp.setVisible(true);
				comp.addActionListener(new EditPropDuctFlowElementAction(val.get()));
			}
		}
		
		/**
		 * Opens the editing dialog for the single element captured when the button was bound.
		 */
		private static class EditPropDuctFlowElementAction extends AMerlinOp implements ActionListener
		{
			private final DuctFlowElement d_elem;

			public EditPropDuctFlowElementAction(DuctFlowElement elem)
			{
				d_elem = elem;
			}
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Routes the click through UIHook with the clicked component and an operation
				// name; run is then invoked on this object.
				UIHook.run(UIHook.getComponent(e), "EditDuctFlowElementAction", this, 0);
			}

			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				EditDuctFlowElementMgrOp.showDlg(app, md, d_elem);
			}
		}
	}
	
	public static class JunctionPropConn extends PropConnections.ObjectPropConn<Junction>
	{
		public JunctionPropConn(TypedProp<Junction> prop, HTMLBtn control)
		{
			// Junction choices come from DuctObjectsData.getJunctionSrc, with every junction
			// accepted.
			super(prop, control, vd -> DuctObjectsData.getJunctionSrc(vd, null), Filters.acceptAll());
		}
	}
	
	/**
	 * Keeps the flow direction in the button's own HTML text: a right arrow means true, a left
	 * arrow means false. d_modified records a click made since the last load or save.
	 */
	public static class DirectionPropConn extends ASinglePropConnection<HTMLBtn, IObjectProp<IMerlinObj, Boolean>>
	{
		private boolean d_modified = false;
		private final static String POSITIVE = "&rarr;";
		private final static String NEGATIVE = "&larr;";
		
		public DirectionPropConn(TypedProp<Boolean> prop, HTMLBtn control)
		{
			super(new CompElementActions.DefProp<>(prop), control);
			
			// Removes any listeners already on the button before adding the toggle handler and
			// this connection.
			control.clearListeners();
			control.addActionListener((evt) ->
			{
				Boolean direction = parse(control);
				
				// A mixed value becomes true; otherwise the value flips. For example, a left arrow
				// parses to false, flips to true and is shown as a right arrow.
				if (direction == null)
				{
					direction = true;
				} else
				{
					direction = !direction;
				}
				
				d_modified = true;
				control.setText(format(direction));
			});
			control.addActionListener(this);
		}
		
		/**
		 * Recovers the state by searching the text for the arrow entities. Any other text gives
		 * null.
		 */
		private static Boolean parse(HTMLBtn comp)
		{
			if (comp.getText().contains(POSITIVE))
				return Boolean.TRUE;
			
			if (comp.getText().contains(NEGATIVE))
				return Boolean.FALSE;
			
			return null;
		}
		
		private static String format(Boolean dir)
		{
			// A null direction is shown as "<>", which marks a mixed selection.
			return dir != null ? (dir ? POSITIVE : NEGATIVE) : "&lt;&gt;";
		}
		
		@Override
		protected boolean isModified(HTMLBtn comp)
		{
			return d_modified;
		}
		
		@Override
		public void setProp(IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
		{
			// Writes nothing when the button has no text, no objects are selected, or the display
			// still shows "<>". In those cases d_modified keeps its value.
			if (comp.getText() == null || objs.isEmpty())
				return;
			
			Boolean direction = parse(comp);
			if (direction == null)
				return;
			
			// Applies the direction to all selected objects under one named edit, then clears the
			// modified flag.
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Flow Direction"), prop, objs, direction);
			d_modified = false;
		}

		
		
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs,
				HTMLBtn comp)
		{
			if (objs.isEmpty())
				return;
			
			PropValue<Boolean> val = prop.get(EvdatorApp.getApp().getData(), objs);
			
			// A value that orElse does not resolve falls back to null and is shown as "<>".
			String text = format(val.orElse(null));
			
			comp.setText(text);
			d_modified = false;
		}
	}

	/**
	 * Displays Segment.AUTO_LENGTH. Its visibility follows the stored USE_MANUAL_LENGTH flag of
	 * the selection.
	 */
	public static class AutoLengthPropConn extends UDPropConnection
	{
		/**
		 * Displays the automatic length. Hidden when set to manual.
		 * 
		 */
		public AutoLengthPropConn(MerlinUDF fld)
		{
			super(new DefProp<>(Segment.AUTO_LENGTH), fld);
		}
		
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, UnitDouble> prop, Collection<? extends IMerlinObj> objs,
				guiValueField<UnitDouble> comp)
		{
			PropValue<UnitDouble> length = prop.get(EvdatorApp.getAppData(), objs);
			
			DefProp<IMerlinObj, Boolean> isManualProp = new DefProp<>(Segment.USE_MANUAL_LENGTH);
			PropValue<Boolean> isManual = isManualProp.get(EvdatorApp.getAppData(), objs);
			
			// When every segment agrees on the flag, the field is shown only if all are automatic,
			// and it is blank unless all lengths match. When the flags are mixed, this field stays
			// visible with a blank value while the manual field is hidden.
			if (isManual.isUniform())
			{
				comp.setVisible(!isManual.get());
				
				if (length.isUniform())
				{
					comp.setValue(length.get());
				} else
				{
					comp.setValue(null);
				}
			} else
			{
				comp.setVisible(true);
				comp.setValue(null);
			}
			
			// Clears the modified state so that loading a value does not count as a user edit.
			comp.setModified(false);
		}
	}
	
	/**
	 * Edits Segment.MANUAL_LENGTH. It is visible only when every selected segment uses a manual
	 * length.
	 */
	public static class ManualLengthPropConn extends UDPropConnection
	{
		/**
		 * Displays and allows for editing the manual length. Hidden when set to auto.
		 * 
		 */
		public ManualLengthPropConn(MerlinUDF fld)
		{
			super(new DefProp<>(Segment.MANUAL_LENGTH), fld);
		}
		
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, UnitDouble> prop, Collection<? extends IMerlinObj> objs,
				guiValueField<UnitDouble> comp)
		{
			PropValue<UnitDouble> length = prop.get(EvdatorApp.getAppData(), objs);
			
			DefProp<IMerlinObj, Boolean> isManualProp = new DefProp<>(Segment.USE_MANUAL_LENGTH);
			PropValue<Boolean> isManual = isManualProp.get(EvdatorApp.getAppData(), objs);
			
			if (isManual.isUniform())
			{
				comp.setVisible(isManual.get());
				comp.setEditable(true);
				
				if (length.isUniform())
				{
					comp.setValue(length.get());
				} else
				{
					comp.setValue(null);
				}
			} else
			{
				// When the flags are mixed, the field is hidden and made read-only, so no single
				// manual length can be entered for segments that are in different modes.
				comp.setVisible(false);
				comp.setEditable(false);
				comp.setValue(null);
			}
			
			comp.setModified(false);
		}
	}
	
	/**
	 * Bound to Segment.ELEMENT only so that it reloads with the selection. setProp is empty
	 * because the connection only toggles its panel's visibility.
	 */
	public static class CheckSumLossCoefPropConn extends ASinglePropConnection<EditorPanel, TypedProp<DuctFlowElement>>
	{
		public CheckSumLossCoefPropConn(EditorPanel pnl)
		{
			super(Segment.ELEMENT, pnl);
		}

		@Override
		public void setProp(TypedProp<DuctFlowElement> prop, Collection<? extends IMerlinObj> objs, EditorPanel comp) {}

		@Override
		public void initFromProp(TypedProp<DuctFlowElement> props, Collection<? extends IMerlinObj> objs, EditorPanel pnl)
		{
			// The panel is shown only if every locally defined element uses the DARCEY_COLEBROOK
			// power-law model. For example, if one segment uses it and another does not, the panel
			// is hidden. allMatch on an empty list gives true, so the panel shows.
			boolean elementIsDC = CompElementActions.flattenToLocallyDefined(Segment.ELEMENT, objs)
					.stream()
					.allMatch(obj ->
					{
						DuctFlowElement element = obj.get(Segment.ELEMENT);
						return element.get(DuctFlowElement.POWERLAW_MODEL) == PowerlawModel.DARCEY_COLEBROOK;
					});
			
			pnl.setVisible(elementIsDC);
		}
	}
}
