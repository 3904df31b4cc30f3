/*
 * Builds a panel that builds a 2-D polygon one point at a time on top of the shared Z-plane panel.
 * The PANEL_ADD_POINT bit adds X/Y fields with Add, Close and Cancel buttons. Pressing Enter in
 * either coordinate field runs the same add as the button. Added points are converted to
 * Geometry.LENGTH_UNIT and sent to the PolyBuilder. The Close and Cancel buttons follow the
 * builder's canClosePoly and canCancelPoly, refreshed on setProps and on point, completion and
 * cancel notifications.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.builders.PolyBuilder;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.IPropEditCommand;
import evdator.gui.MerlinUDF;

/** Panel used to configure new 2-D polygons.
 */
public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {
    /** for serialization */
    private static final long serialVersionUID = -6918335917632741757L;
    
    /** Shows panel to add points to poly */
    public static final int PANEL_ADD_POINT = 8;
    
    /**
     * Both fields are null unless PANEL_ADD_POINT was requested; they are always created together.
     */
    private guiUnitDoubleField d_x;
    private guiUnitDoubleField d_y;
    
    private JButton d_addPointBtn;
    private JButton d_closePolyBtn;
    private JButton d_cancelPolyBtn;
    
    @SuppressWarnings("serial")
    public NewPolyPanel(EvdatorData md, int options, guiPanel ...others) {
        // The superclass adds the Z section first, so it sits above the extra panels and the
        // add-point section.
        super(md, options);
        
        for ( guiPanel panel: others ) {
            addSeparator();
            addSection(panel);
        }
        
        // With options 9 (PANEL_ZLOC | PANEL_ADD_POINT) both the Z and add-point sections are
        // shown.
        if ( testOption(options, PANEL_ADD_POINT) ) {
            addSeparator();
            addAddPointPanel();
        }
        
        // Register keyboard actions to add point
        if ( d_x != null ) {
            // The false flag binds the key press rather than its release.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
            // The same action key is bound in both fields; checking d_x alone is enough because
            // d_y is created with it.
            d_x.getInputMap().put(stroke, "AddPtCmd");
            d_x.getActionMap().put("AddPtCmd", new AddPtAction());
            d_y.getInputMap().put(stroke, "AddPtCmd");
            d_y.getActionMap().put("AddPtCmd", new AddPtAction());
        }
    }
    
    @SuppressWarnings("serial")
    private void addAddPointPanel() {
        // These fields have no edit command, so their values are read only when a point is added.
        d_x = initValueField(new MerlinUDF(0.0, SI.METER));
        d_y = initValueField(new MerlinUDF(0.0, SI.METER));
        d_addPointBtn = initButton(new JButton(Intl.intl("Add Point")), new AddPtCmd());
        d_closePolyBtn = initButton(new JButton(Intl.intl("Close Polygon")),
                new IPropEditCommand() {
                        @Override public void updateProp(Component c, boolean hardValidate) {
                            closePoly();
                        }
                    });
        d_cancelPolyBtn = initButton(new JButton(Intl.intl("Cancel Polygon")),
                new IPropEditCommand() {
                        @Override public void updateProp(Component c, boolean hardValidate) {
                            // Cancel goes straight to the builder without validating any field.
                            props().cancel();
                        }
                    });
        JPanel fldsPanel = new JPanel(new GridBagLayout());
        GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("X:")), 0, 0, 1, 1, 0, 0, 3, 3, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, d_x, 1, 0, 1, 1, 0, 0, 3, 3, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("Y:")), 0, 1, 1, 1, 0, 0, 3, 3, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, d_y, 1, 1, 1, 1, 0, 0, 0, 3, 0, 0, 0, GridBagConstraints.WEST);
        
        JPanel btnsPanel = new JPanel(new GridBagLayout());
        GridBagUtil.add(btnsPanel, d_addPointBtn, 0, 0, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(btnsPanel, d_closePolyBtn, 0, 1, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(btnsPanel, d_cancelPolyBtn, 0, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        
        JPanel locPanel = new JPanel(new GridBagLayout());
        GridBagUtil.add(locPanel, fldsPanel, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(locPanel, btnsPanel, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        addSection(locPanel);
    }
    
    /**
     * Button states are recomputed for the new builder, since they depend on its current point
     * count and state.
     */
    @Override public void setProps(PolyBuilder props) {
        super.setProps(props);
        updateClosePolyCtrls();
        updateCancelPolyCtrls();
    }
    
    @Override public void update(Observable o, Object arg) {
        /* Note super.update(o, arg) should get skipped when source was this object */
        super.update(o, arg);
        
        // Any of these four builder events can change whether closing or cancelling is allowed.
        if ( aPropChanged(PolyBuilder.POINT_ADDED, PolyBuilder.COMPLETED,
                PolyBuilder.CANCELLED, PolyBuilder.POINT_REMOVED) ) {
            updateClosePolyCtrls();
            updateCancelPolyCtrls();
        }
    }
    
    /** Add point to the polygon being edited
     */
    private void addPoint() {
        // Hard validation runs first, so an invalid entry adds no point.
        if ( !validateData(true, true) )
            return;
        
        UnitDouble x = (UnitDouble)d_x.getValue();
        UnitDouble y = (UnitDouble)d_y.getValue();
        // Each coordinate is converted from its entered unit to Geometry.LENGTH_UNIT, so the
        // builder receives plain doubles in a single unit.
        double xm = UnitDouble.convert(x.getValueNoUnit(), x.getUnit(), Geometry.LENGTH_UNIT);
        double ym = UnitDouble.convert(y.getValueNoUnit(), y.getUnit(), Geometry.LENGTH_UNIT);
        
        props().addPoint(new Point2d(xm, ym));
    }
    
    /** Closes the polygon
     */
    private void closePoly() {
        if ( !validateData(true, true) )
            return;
        
        // This panel is passed as the source of the close.
        props().closePoly(this);
    }
    
    /** Toggles enabled state of the close poly button
     */
    private void updateClosePolyCtrls() {
        // The close button is null when the add-point section was not built.
        if ( d_closePolyBtn != null )
            d_closePolyBtn.setEnabled(props().canClosePoly());
    }
    
    /** Toggles enabled state of the cancel poly button
     */
    private void updateCancelPolyCtrls() {
        // The cancel button is null when the add-point section was not built.
        if ( d_cancelPolyBtn != null )
            d_cancelPolyBtn.setEnabled(props().canCancelPoly());
    }
    
    /** IPropEditCmd to add a point
     */
    private class AddPtCmd implements IPropEditCommand {
        @Override public void updateProp(Component c, boolean hardValidate) {
            addPoint();
        }
    }
    
    /** Do the point addition action when Enter is hit in a coordinate field
     */
    private class AddPtAction extends AbstractAction {
        /** automatically generated ID for serializables. */
        private static final long serialVersionUID = 4447401100172527050L;

        @Override public void actionPerformed(ActionEvent e) {
            // The Enter key reuses the button's command, so both paths share the validation in
            // addPoint.
            AddPtCmd cmd = new AddPtCmd();
            cmd.updateProp(NewPolyPanel.this, true);
        }
    }
}
