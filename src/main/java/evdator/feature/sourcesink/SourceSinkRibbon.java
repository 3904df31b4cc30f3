/*
 * Builds the editor panel shown when source/sinks are selected, with rows for location (level and
 * room), the shared element with an Edit button, and the multiplier schedule. The panel is built
 * on the first call to getSections and cached. Each control is tied to a property through a
 * connection that fills it from the current selection and writes edits back. The ribbon is enabled
 * whenever the selection shares the ELEMENT property.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class SourceSinkRibbon implements ISelectionRibbon {
    
    /**
     * The controls stay null until createSections runs on the first getSections call.
     */
    private guiComboBox<SourceSinkElement> d_elementCB;
    private HTMLBtn d_elementEditBtn;
    private ScheduleField d_multiplierFld;
    
    /**
     * Cache of built sections; while it is empty, the sections have not been created yet.
     */
    private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();
    
    private void createSections() {
        // -- Location & Character Section
        SelectionRibbonHelper.LocPanel locEditor = SelectionRibbonHelper.newLocationPanel(
                SourceSink.LEVEL,
                SourceSink.ROOM,
                Intl.intl("<invalid>"),
                Intl.intl("<invalid>"));
        // - Element Sub
        d_elementCB = new MerlinComboBox<>(EvdatorApp.getAppData(), SourceSinkElement.class, new SourceSinkElement[0]);
        // Selecting an element in the combo box writes it to ELEMENT on every selected object
        // through the connection.
        PropConnections.ComboPropConn<SourceSinkElement> elementConn =
                new PropConnections.ComboPropConn<>(new CompElementActions.DefProp(SourceSink.ELEMENT), d_elementCB);
        d_elementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
        EditPropSourceSinkElement editElementConn =
                new EditPropSourceSinkElement(SourceSink.ELEMENT, d_elementEditBtn);
        // - Multiplier Sub
        PropConnections.ScheduleProp multiplierConn =
                SelectionRibbonHelper.scheduleConn(
                        SourceSink.MULTIPLIER,
                        SourceSink.MULTIPLIER.name,
                        10,
                        UnitDoubleVR.ge(0, Unit.ONE));
        // The field comes from its connection, so it keeps that connection's validation of
        // dimensionless values at or above zero.
        d_multiplierFld = multiplierConn.getControl();
        // - assemble
        SelectionEditorPanel.EditorPanel mainSect = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny center"));
        mainSect.add(locEditor.label());
        mainSect.add(locEditor.panel(), "wrap"); //$NON-NLS-1$
        mainSect.add(guiUtil.lblProp(SourceSink.ELEMENT));
        mainSect.add(d_elementCB, "wmax 180px"); //$NON-NLS-1$
        mainSect.add(d_elementEditBtn, "wrap"); //$NON-NLS-1$
        mainSect.addConnection(elementConn);
        mainSect.addConnection(editElementConn);
        // The location editor attaches its own connections to this section.
        locEditor.connectTo(mainSect);
        mainSect.add(guiUtil.lblProp(SourceSink.MULTIPLIER));
        mainSect.add(d_multiplierFld, "wrap, span"); //$NON-NLS-1$
        mainSect.addConnection(multiplierConn);
        d_sections.add(mainSect);
    }
    
    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
        // Only the shared set is checked, so a mixed selection counts as long as every object has
        // ELEMENT.
        return shared.contains(SourceSink.ELEMENT);
    }
    
    @Override public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        if (d_sections.isEmpty()) createSections();
        return d_sections;
    }
    
    /**
     * Connection for the Edit buttons for uses of a shared source/sink element and associated Edit actions.
     */
    public static class EditPropSourceSinkElement extends PropConnections.ASinglePropConnection<HTMLBtn, TypedProp<SourceSinkElement>> {
        /**
         * The connection listens to the button's focus and key events as well as being bound to
         * it.
         */
        public EditPropSourceSinkElement(TypedProp<SourceSinkElement> prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }
        
        @Override
        public void setProp(TypedProp<SourceSinkElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            // The button holds no value, so nothing is written back to the selection.
            ; // nothing to save back.
        }

        @Override
        public void initFromProp(TypedProp<SourceSinkElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            // The button is hidden and its old listener cleared first, so an action bound to a
            // previous selection's element cannot survive. It is shown again only when all
            // selected objects share one element; for two source/sinks with different elements it
            // stays hidden.
            PropValue<SourceSinkElement> val = CompositePropertyUtil.getValue(prop, objs);
            comp.setVisible(false);
            comp.clearListeners();
            if (val.isUniform()) {
                comp.setVisible(true);
                comp.addActionListener(new EditPropSourceSinkElementAction(val.get()));
            }
        }
        
        private static class EditPropSourceSinkElementAction extends AMerlinOp implements ActionListener {
            private static SourceSinkElement d_elem;
            public EditPropSourceSinkElementAction(SourceSinkElement elem) {
                d_elem = elem;
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit goes through UIHook under a fixed action name, and UIHook then calls
                // run below.
                UIHook.run(UIHook.getComponent(e),
                        "EditSourceSinkElementAction", //$NON-NLS-1$
                        this,
                        0);
            }
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                // Opens the element manager dialog focused on the element captured for this
                // button.
                EditSourceSinkElementMgrOp.showDlg(app, md, d_elem);
            }
        }
    }
    
}
