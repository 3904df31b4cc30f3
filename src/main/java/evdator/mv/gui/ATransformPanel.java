/*
 * Builds a base panel for transformation tools from an optional mode section, where the user
 * chooses normal or copy mode and a copy count, and a completion section with the transform and
 * cancel buttons. Subclasses supply the transform name through getXformName and place the
 * completion section by calling addCompletionPanel. Each nested section subscribes to its own set
 * of ATransformManip change events and keeps its widgets in step with the manipulator through
 * updateFromProps and updateToProps.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.manip.ATransformManip;

/**
 * Generic panel for GUIs that perform various transformations
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T>
{
  private static final long serialVersionUID = -7914506295464486913L;

  private final EvdatorData d_data;
  private final ModePanel d_modePnl;
  private final CompletionPanel d_completionPanel;
  
  /**
   * Called from this class's constructor, so an override runs before the subclass's own fields are
   * initialized and must not depend on them.
   */
  protected abstract String getXformName();

  /**
   * Constructor
   * @param maxAllowableCopies -- number of allowable copies, if <= 0, then
   *          don't include mode panel
   */
  public ATransformPanel(EvdatorData data, int maxAllowableCopies)
  {
    super();
    d_data = data;
    // The completion panel is created here but joins the layout only when a subclass calls
    // addCompletionPanel.
    d_completionPanel = new CompletionPanel(getXformName());
    
    // A count of zero or less omits the mode section and leaves d_modePnl null.
    if (maxAllowableCopies > 0) {
      d_modePnl = new ModePanel(d_data, maxAllowableCopies);
      this.addSection(d_modePnl);
    }
    else {
      d_modePnl = null;
    }
  }


  protected void addCompletionPanel() {
    this.addSeparator();
    this.addSection(d_completionPanel);
  }
  
  /**
   * Follows copy mode, agent copy randomization, cancel and transform events, so the radio buttons
   * and count are refreshed after each of them.
   */
  private static class ModePanel extends APropEditPanel<ATransformManip> {
    private static final long serialVersionUID = 1942335034331146388L;
    
    private final guiRadioButton d_normalBtn = initButton(new guiRadioButton(Intl.intl("Normal Mode")));
    private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));
    private final guiIntField d_copiesFld;
    
    public ModePanel(EvdatorData data, int maxCopies)
    {
      super(ATransformManip.COPY_MODE_CHANGED,
            ATransformManip.RANDOMIZE_AGENT_COPIES,
            ATransformManip.CANCELLED,
            ATransformManip.OBJS_TRANSFORMED);
      // The copy count field takes whole numbers from 1 to maxCopies; for example, maxCopies 5
      // allows 1 through 5.
      d_copiesFld = initValueField(new guiIntField(IntVR.between(1, maxCopies, true, true)));
        
      guiLabel copiesLbl = new guiLabel(Intl.intl("Copies") + ":");
     
      LinkStatus.link(d_copyBtn, d_copiesFld, copiesLbl); 
      
      new guiButtonGroup(d_normalBtn, d_copyBtn);
      GridBagHelper gb = new GridBagHelper(this);
      gb.rowSpace = 1;
      gb.addRow(d_normalBtn, 0);
      
      // With a maximum of one copy there is no count to choose, so the field and its label stay
      // out of the layout.
      if (maxCopies > 1) {
        gb.addRow(d_copyBtn, copiesLbl, d_copiesFld);
      }
      else {
        // We typically like to have all radio buttons aligned, so create a
        // dummy zero component
        gb.addRow(d_copyBtn, 0);
      }
    }
    
    @Override protected void updateToProps(ATransformManip props) {
      // Both setters run between pause and resume, with the copy count set before the copy mode
      // flag.
      props.pause(); {
        // The cast relies on the int field holding an Integer value.
        props.setNumCopies((Integer)d_copiesFld.getValue());
        props.setCopyMode(d_copyBtn.isSelected());
      }
      props.resume();
    }
    
    @Override protected void updateFromProps(ATransformManip props) {
      if (props.getCopyMode()) {
        d_copyBtn.setSelected(true);
      }
      else {
        d_normalBtn.setSelected(true);
      }
      d_copiesFld.setValue(props.getNumCopies());
    }
  }
  
  /**
   * Follows cancel, transform done, transform changed and copy mode events, so the transform
   * button's state and label track the manipulator.
   */
  private static class CompletionPanel extends APropEditPanel<ATransformManip> {
    private static final long serialVersionUID = 4870160017984996739L;
    
    private final JButton d_xformBtn;
    private final JButton d_cancelBtn;

    private final String d_baseXformName;
    
    public CompletionPanel(String xformName) {
      super(ATransformManip.CANCELLED,
            ATransformManip.OBJS_TRANSFORMED,
            ATransformManip.TRANSFORM_CHANGED,
            ATransformManip.COPY_MODE_CHANGED);
      
      d_baseXformName = xformName;
      
      // The button starts with the copy-mode label, and updateFromProps later switches it; a click
      // calls props().transform with an empty follow-up action.
      d_xformBtn = initButton(new JButton(getCopyModeName()), 
        new IPropEditCommand() {
          @Override public void updateProp(Component c, boolean hardValidate) {
            props().transform(c, () -> {});
          }
      });
      
      d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), 
        new IPropEditCommand() {
          @Override public void updateProp(Component c, boolean hardValidate) {
            props().cancel();
          }
      });
      
      GridBagUtil.add(this, d_xformBtn,  0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
     
      // Both buttons get one preferred size, using the transform button's height and the wider of
      // the two widths. The widths are measured while the longer Copy label is showing; for
      // example, widths 120 and 70 give both buttons 120.
      int btnHt = d_xformBtn.getPreferredSize().height;
      int maxWidth = Math.max(d_xformBtn.getPreferredSize().width, d_cancelBtn.getPreferredSize().width);
      
      Dimension size = new Dimension(maxWidth, btnHt);
      
      d_xformBtn.setPreferredSize(size);
      d_cancelBtn.setPreferredSize(size);
    }
    
    private String getCopyModeName() {
      return Intl.intl("Copy") + "/" + d_baseXformName; 
    }
    
    @Override protected void updateFromProps(ATransformManip props) 
    {
      // The transform button is enabled only for a valid transform, while cancel stays enabled.
      d_xformBtn.setEnabled(props.isTransformValid());
      d_cancelBtn.setEnabled(true);
      // Copy mode shows "Copy/" plus the base name, and normal mode shows the base name alone.
      String xformName = !props.getCopyMode() ? d_baseXformName : getCopyModeName();
      d_xformBtn.setText(xformName);
    }
  }
}
