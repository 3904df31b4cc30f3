/*
 * Provides the editing panel for extracting a walkable floor from 3D geometry, stacked as a
 * pick-point section, a parameter section and an extract button. The pick-point section turns the
 * entered location into an ImportedGeom found at that point, skipping geometry ignored in model
 * generation, and stores both on the FloorExtractor3D. The parameter section writes slope, head
 * height and gap tolerance together between pause and resume. The extract button's enabled state
 * is refreshed from canExtractFloor on pick point changes.
 */
package evdator.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.FloorExtractor3D;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.geom.PointGeomFinder;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {
  private static final long serialVersionUID = 6149943644843713312L;
  
  private final LocationPanel<FloorExtractor3D> d_locPanel;
  private final PropPanel d_propPanel;
  private final ExtractPanel d_extractPnl;
  
  public FloorExtractor3DPanel() {
    super();
    
    // This LocationPanel subclass reacts to PICK_POINT_CHANGED: it shows the stored pick point
    // and, on edit, resolves the geometry under the typed location.
    d_locPanel = new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED) {
      private static final long serialVersionUID = -1339860838336975815L;
      
      @Override protected void updateFromProps(FloorExtractor3D props)
      {
        setValue(props.getPickPoint());
      }
      
      @Override protected void updateToProps(FloorExtractor3D props)
      {
        UnitPoint3D loc = getValue();
        EvdatorData md = EvdatorApp.getApp().getData();
        
        // The finder works on the location converted to the geometry length unit, matches only
        // ImportedGeom objects, and rejects those flagged as ignored in model generation.
        PointGeomFinder<ImportedGeom> finder = new PointGeomFinder<ImportedGeom>(
          loc.getPoint3dValue(Geometry.LENGTH_UNIT),
          1e-06,
          ImportedGeom.class,
          obj -> !obj.isIgnoredInModelGeneration());

        // Runs the search through the application data's geometry locator, passing the finder's
        // test and result callbacks.
        md.geomLocation.getLocator().find(
          finder.test,
          finder.result,
          0);

        // When several geometries match, the first key from the result map's iterator is taken, so
        // the choice follows that map's order. With no match, null is still passed to setPickPoint
        // along with the location.
        ImportedGeom pickGeom = !finder.getResults().isEmpty()
          ? finder.getResults().keySet().iterator().next()
          : null;
        
        props.setPickPoint(loc, pickGeom);
      }
    };
    
    d_propPanel = new PropPanel();
    d_extractPnl = new ExtractPanel();
    
    this.addSection(d_locPanel);
    this.addSeparator();
    this.addSection(d_propPanel);
    this.addSeparator();
    this.addSection(d_extractPnl);
  }
  
  private static class PropPanel extends APropEditPanel<FloorExtractor3D>
  {
    private static final long serialVersionUID = 318855505691654682L;

    /**
     * Slope is edited in degrees, bounded by 0 and 90 with the upper bound flagged false; each
     * field is created through initValueField with true.
     */
    private final guiUnitDoubleField d_maxSlopeFld = initValueField(
      new MerlinUDF(NonSI.DEGREE_ANGLE,
                    DoubleVR.between(0.0, 90.0, true, false)), true);
    
    /**
     * Head height is edited in meters with a lower bound of zero.
     */
    private final guiUnitDoubleField d_maxHeadHeight = initValueField(
      new MerlinUDF(SI.METER,
                    DoubleVR.above(0.0, true)), true);
    
    private final guiUnitDoubleField d_gapTolerance = initValueField(
      new MerlinUDF(4,
                    DoubleVR.above(0.0, true)), true);
    
    public PropPanel() {
      // Subscribes to the gap tolerance, head height and slope events that match the three fields
      // it edits.
      super(FloorExtractor3D.GAP_TOLERANCE,
            FloorExtractor3D.HEAD_HEIGHT_CHANGED,
            FloorExtractor3D.SLOPE_CHANGED);
      
      guiLabel slopeLbl = new guiLabel(Intl.intl("Max Slope: "));
      slopeLbl.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));
      
      guiLabel heightLbl = new guiLabel(Intl.intl("Max Head Height:"));
      heightLbl.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));
      
      guiLabel gapLbl = new guiLabel(Intl.intl("Gap Tolerance:"));
      gapLbl.setToolTipText(Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));
      
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(slopeLbl, d_maxSlopeFld);      
      gb.addRow(heightLbl, d_maxHeadHeight);
      gb.addRow(gapLbl, d_gapTolerance);
    }
    
    @Override
    protected void updateToProps(FloorExtractor3D props) {
      // The three setters run between pause and resume in head height, slope, gap order, and each
      // field value is cast to UnitDouble.
      props.pause(); {
        props.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
        props.setMaxSlope((UnitDouble) d_maxSlopeFld.getValue());
        props.setGapTolerance((UnitDouble) d_gapTolerance.getValue());
      }
      props.resume();
    }
    
    @Override
    protected void updateFromProps(FloorExtractor3D props) {
      d_maxSlopeFld.setValue(props.getMaxSlope());
      d_maxHeadHeight.setValue(props.getMaxHeadHeight());
      d_gapTolerance.setValue(props.getGapTolerance());
    }
  }
  
  /**
   * Subscribes only to PICK_POINT_CHANGED, so canExtractFloor is rechecked on pick point events.
   */
  private static class ExtractPanel extends APropEditPanel<FloorExtractor3D> {
    private static final long serialVersionUID = 8615370238776193857L;
    
    private final JButton d_extractBtn = initButton(new JButton(Intl.intl("Extract")));
    
    public ExtractPanel()
    {
      super(FloorExtractor3D.PICK_POINT_CHANGED);
      
      d_extractBtn.addActionListener(new ActionListener() {
        @Override public void actionPerformed(ActionEvent e)
        {
          // The button itself is passed to extractFloor on the props current at click time.
          props().extractFloor(d_extractBtn);
        }
      });
      
      add(d_extractBtn);
    }

    @Override protected void updateFromProps(FloorExtractor3D props) {
      d_extractBtn.setEnabled(props.canExtractFloor()); 
    }
  }
}
