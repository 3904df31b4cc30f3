/*
 * Builds a panel for creating a rectangle: the Z section is always shown, followed by any extra
 * panels, the corner fields and a Create button. The Create command reads the four corner fields
 * in Geometry.LENGTH_UNIT, sets P1 and P2 on the RectBuilder and then completes it. LocationPanel
 * is its own APropEditPanel over a RectBuilder. It copies P1 and P2 back into its fields in
 * updateFromProps, and it can lock all four fields through setEditable.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.builders.RectBuilder;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.gui.MerlinUDF;

/** Panel to configure creation of a new rectangle
 */
public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {
    /** automatically generated ID for serializables. */
    private static final long serialVersionUID = 6143036172886668792L;
    /**
     * Shared with CreateBtnPanel, which reads the corner fields directly when Create is clicked.
     */
    private final LocationPanel d_locPan;
    private final CreateBtnPanel d_createPan;
    
    public NewRectPanel(EvdatorData data, guiPanel ...others) {
        // PANEL_ZLOC is always passed, so every rectangle panel shows the Z plane section.
        super(data, PANEL_ZLOC);
        for ( guiPanel panel: others ) {
            addSeparator();
            addSection(panel);
        }
        addSeparator();
        d_locPan = new LocationPanel();
        addSection(d_locPan);
        // The location panel must exist first because the create panel is constructed with it.
        d_createPan = new CreateBtnPanel(d_locPan);
        addSection(d_createPan);
    }
    
    /** guiPanel that shows the create button
     */
    @SuppressWarnings("serial")
    private class CreateBtnPanel extends guiPanel {
        /** automatically generated ID for serializables. */
        private static final long serialVersionUID = 5951364972544355455L;
        
        private final JButton d_createBtn;
        /**
         * Refers to the same LocationPanel object as the outer panel's field.
         */
        private final LocationPanel d_locPan;
        
        public CreateBtnPanel(LocationPanel locPan) {
            super(new GridBagLayout());
            d_locPan = locPan;
            
            // The outer panel's initButton is used, so the command runs against the outer panel's
            // builder.
            d_createBtn = NewRectPanel.this.initButton(new JButton(Intl.intl("Create")),
                    new IPropEditCommand() {
                            @Override public void updateProp(Component c, boolean hardValidate) {
                                // getValue(Geometry.LENGTH_UNIT) converts whatever unit the field
                                // holds, so all four corners reach the builder in one unit.
                                double x1 = ((UnitDouble)d_locPan.d_x1.getValue()).getValue(Geometry.LENGTH_UNIT);
                                double y1 = ((UnitDouble)d_locPan.d_y1.getValue()).getValue(Geometry.LENGTH_UNIT);
                                double x2 = ((UnitDouble)d_locPan.d_x2.getValue()).getValue(Geometry.LENGTH_UNIT);
                                double y2 = ((UnitDouble)d_locPan.d_y2.getValue()).getValue(Geometry.LENGTH_UNIT);
                                NewRectPanel.this.props().setP1(new Point2d(x1, y1), true);
                                NewRectPanel.this.props().setP2(new Point2d(x2, y2), true);
                                
                                // Both corners are set before complete, so the rectangle is
                                // finished with the values just read.
                                NewRectPanel.this.props().complete(c);
                            }
                        });
            GridBagUtil.add(this, d_createBtn, 0, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        }
    }
    
    /** guiPanel to configure x/y coordinates of the corners
     */
    public static class LocationPanel extends APropEditPanel<RectBuilder> {
        /** automatically generated ID for serializables. */
        private static final long serialVersionUID = -6905484214077923529L;
        /**
         * Created in field initializers, so the fields exist before the constructor body lays them
         * out; all start at 0.
         */
        private final guiUnitDoubleField d_x1 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
        private final guiUnitDoubleField d_y1 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
        private final guiUnitDoubleField d_x2 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
        private final guiUnitDoubleField d_y2 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
        
        public LocationPanel() {
            // The super call is given P1_SET and P2_SET, the two builder properties this panel
            // mirrors.
            super(RectBuilder.P1_SET, RectBuilder.P2_SET);
            guiLabel x1Lbl = new guiLabel(Intl.intl("X1:"));
            guiLabel y1Lbl = new guiLabel(Intl.intl("Y1:"));
            guiLabel x2Lbl = new guiLabel(Intl.intl("X2:"));
            guiLabel y2Lbl = new guiLabel(Intl.intl("Y2:"));
            
            guiPanel coordsPanel = new guiPanel();
            
            coordsPanel.setLayout(new GridBagLayout());
            // Corner 1 goes in row 0 and corner 2 in row 1, with X in columns 0–1 and Y in columns
            // 2–3.
            GridBagUtil.add(coordsPanel, x1Lbl, 0, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, d_x1, 1, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, y1Lbl, 2, 0, 1, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, d_y1, 3, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, x2Lbl, 0, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, d_x2, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, y2Lbl, 2, 1, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(coordsPanel, d_y2, 3, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, coordsPanel, 1, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }
        
        /**
         * A null corner is skipped, so its two fields keep their previous values.
         */
        @Override protected void updateFromProps(RectBuilder props) {
            if ( props.getP1() != null ) {
                d_x1.setValue(new UnitDouble(props.getP1().x, Geometry.LENGTH_UNIT));
                d_y1.setValue(new UnitDouble(props.getP1().y, Geometry.LENGTH_UNIT));
            }
            if ( props.getP2() != null ) {
                d_x2.setValue(new UnitDouble(props.getP2().x, Geometry.LENGTH_UNIT));
                d_y2.setValue(new UnitDouble(props.getP2().y, Geometry.LENGTH_UNIT));
            }
        }
        
        /** Toggles whether this panel is editable or not
         */
        public void setEditable(boolean editable) {
            // All four coordinates are toggled together, so the corners are locked or unlocked as
            // one.
            d_x1.setEditable(editable);
            d_y1.setEditable(editable);
            d_x2.setEditable(editable);
            d_y2.setEditable(editable);
        }
    }
}
