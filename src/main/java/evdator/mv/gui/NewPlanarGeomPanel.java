/*
 * Builds a property-editing panel bound to a PlanarGeomBuilder that can show a Z drawing-plane
 * field and a button that picks Z from a point in the 3-D scene. The constructor passes an option
 * bitmask to setOptions, which adds the Z section only when the PANEL_ZLOC bit is set; subclasses
 * test their own bits with testOption. Typed edits go from the field through updateZPlane into the
 * builder, bracketed by pause(this) and resume. Builder changes come back through update to
 * updateZPlaneCtrls, which skips notifications this panel caused.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.PlanarGeomBuilder;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.gui.MerlinUDF;
import evdator.mv.ModelView;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ZPickListener;

/** Superclass for panels used to create new planar geometry items such as rectangles and polygons
 */
public class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T> {
    /** for serialization */
    private static final long serialVersionUID = 5639085548247039970L;
    
    /** Tells class to show the z panel for the plane of the geometry */
    public static final int PANEL_ZLOC = 1;
    
    private final EvdatorData d_data;
    
    /**
     * Stays null unless PANEL_ZLOC was requested, which is why updateZPlaneCtrls checks it before
     * use.
     */
    private guiUnitDoubleField d_zLoc;
    private JButton d_selectLocBtn;
    
    public NewPlanarGeomPanel(EvdatorData data, int options) {
        super();
        d_data = data;
        setOptions(options);
    }
    
    /**
     * True only when every bit of option is set in options: with options 9 (PANEL_ZLOC plus 8),
     * option 1 gives 9 & 1 = 1, so true; option 2 gives 0, so false.
     */
    protected boolean testOption(int options, int option) {
        return (options & option) == option;
    }
    
    /**
     * Runs inside the constructor, so subclasses that add sections after super() returns place
     * them below the Z section.
     */
    protected void setOptions(int options) {
        if ( testOption(options, PANEL_ZLOC) ) {
            addSeparator();
            addZLocPanel();
        }
    }
    
    @SuppressWarnings({ "serial" })
    private void addZLocPanel() {
        // The field starts at 0 m, and each edit is routed to updateZPlane with the field's
        // hardValidate flag.
        d_zLoc = initValueField(new MerlinUDF(0.0, SI.METER),
                new IPropEditCommand[] { new IPropEditCommand() {
                        @Override public void updateProp(Component c, boolean hardValidate) {
                            updateZPlane(hardValidate);
                        }
                    }
                });
        
        d_selectLocBtn = initButton(new JButton(Intl.intl("Pick Z from Scene")),
                new IPropEditCommand() {
                        @Override public void updateProp(Component c, boolean hardValidate) {
                            // Focus moves to the render component so the scene receives the pick
                            // click.
                            ModelView mv = EvdatorApp.getApp().getModelView();
                            mv.getRenderComp().requestFocus();
                            IPointPickListener listener = new ZPickListener() {
                                    @Override public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                                        // The picked point's Z goes straight to the builder
                                        // without pause(this), unlike updateZPlane, so update sees
                                        // the Z_LOC change and refreshes the field.
                                        props().setZLoc(p.zu());
                                        // Picking ends after the first point, so one click sets
                                        // the plane.
                                        mv.stopChoosingPoints();
                                    }

                                    @Override public void stopPicking() { }
                                };
                            mv.startChoosingPoints(listener);
                        }
                });
        String selTT = Intl.intl("Pick a point in the scene. The Z location of the chosen point<br>"
                + "will determine the Z drawing plane.");
        d_selectLocBtn.setToolTipText("<html>" + selTT + "</html>");
        
        JPanel zPanel = new JPanel();
        GridBagHelper gb = new GridBagHelper(zPanel);
        gb.addRow(new Object[] { Intl.intl("Z Plane:"), 2, d_zLoc, 0, 1.0 });
        gb.addRow(new Object[] { d_selectLocBtn, 0 });
        addSection(zPanel);
    }
    
    /**
     * The Z field is refreshed whenever a new builder is attached, because the previous builder's
     * value would otherwise stay shown.
     */
    @Override public void setProps(T props) {
        super.setProps(props);
        updateZPlaneCtrls();
    }
    
    @Override public void update(Observable o, Object arg) {
        // Returns when no builder is attached, or when the change came from this panel's own
        // pause(this) bracket, so a value being typed is not overwritten.
        if ( props() == null || props().wasSource(this) )
            return;
        
        if ( propChanged(PlanarGeomBuilder.Z_LOC) )
            updateZPlaneCtrls();
    }
    
    /** Applies the Z plane field value to the builder
     */
    private void updateZPlane(boolean hardValidate) {
        if ( props() == null )
            return;
        // Invalid input leaves the builder unchanged.
        if ( !d_zLoc.validateData(hardValidate, hardValidate) )
            return;
        
        // pause(this) marks this panel as the source, so update ignores the notification that
        // setZLoc triggers.
        props().pause(this);
        props().setZLoc((UnitDouble)d_zLoc.getValue());
        props().resume();
    }
    
    /** Updates Z plane location controls
     */
    @SuppressWarnings("unchecked")
    private void updateZPlaneCtrls() {
        // Needs a non-null props(); d_zLoc is null when the Z section was not built.
        if ( d_zLoc != null )
            d_zLoc.setValue(props().getZLoc());
    }
}
