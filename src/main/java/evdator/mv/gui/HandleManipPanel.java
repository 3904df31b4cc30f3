/*
 * Lets the user type the position of a handle being dragged through a HandleMgr, then commit or
 * cancel the drag. Both sections hold fresh MerlinProps objects that their overrides ignore,
 * because all state comes from the HandleMgr. The caller refreshes through update, which reloads
 * the handle position and button states. Typed coordinates are snapped through the manager's
 * constraint when one is set, applied with manip, and followed by a repaint. A one-permit
 * semaphore keeps the location section's read and write paths from re-entering each other.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.util.MerlinProps;

public class HandleManipPanel extends APropEditPanel<MerlinProps>
{
  private static final long serialVersionUID = -8253549904926373509L;
  
  private final Component d_renderComponent;
  private final HandleMgr d_handleMgr;
  
  private final LocPanel d_locPanel;
  private final CreateBtPanel d_createPanel;
  
  public HandleManipPanel(HandleMgr handleMgr, Component renderComp)
  {
    super();
    
    d_handleMgr = handleMgr;
    d_renderComponent = renderComp;

    d_locPanel = new LocPanel();
    d_createPanel = new CreateBtPanel();
    
    // The overrides below ignore these props and query d_handleMgr instead.
    d_locPanel.setProps(new MerlinProps());
    d_createPanel.setProps(new MerlinProps());
  
    this.addSection(d_locPanel);
    this.addSeparator();
    this.addSection(d_createPanel); 
  }
  
  public void update() {
    // Passing null works because neither override reads its props argument.
    d_locPanel.updateFromProps(null);
    d_createPanel.updateFromProps(null);
  }
  
  @Override public boolean requestFocusInWindow() {
    // Focus goes to the X coordinate field of the location section.
    return d_locPanel.getXFld().requestFocusInWindow();
  }
  
  private class LocPanel extends LocationPanel<MerlinProps> {
    private static final long serialVersionUID = -6077636088698020673L;

    /**
     * The read and write paths share one permit: whichever runs first holds it, and a nested call
     * from the other path returns at once rather than blocking. If setting the field while
     * refreshing triggers a write-back, that write-back is skipped.
     */
    private final Semaphore d_lock = new Semaphore(1);
    
    @Override protected void updateFromProps(MerlinProps props) {
      if (!d_lock.tryAcquire()) {
        return;
      }
      
      try {
        // Nothing is shown unless a drag is in progress; a return inside try still releases the
        // permit in finally.
        if (!d_handleMgr.isModifying()) return;
        
        // Prefers the last manipulated point and falls back to the start point; if both are null,
        // the field keeps its previous value.
        Point3d p = d_handleMgr.getManipLast();
        if (p == null) {
          p = d_handleMgr.getManipBegin();
        }
        if (p != null) {
          setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
        }
      }
      finally {
        d_lock.release();
      }
    }
    
    @Override protected void updateToProps(MerlinProps props) {
      if (!d_lock.tryAcquire()) {
        return; 
      }
      
      try {
        if (!d_handleMgr.isModifying()) return;
        
        IsectInfo isect = null;
        Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
        
        // With a constraint, the typed point is replaced by the first snap result and that
        // result's IsectInfo is passed to manip. If snapping yields nothing, p becomes null and no
        // manip happens. Without a constraint, isect stays null and the typed point is used as is.
        ISnapConstraint constraint = d_handleMgr.getManipConstraint();
        if (constraint != null) {
          Collection<IsectInfo> ii = constraint.snapPoint(() -> {}, p);
          
          if (!ii.isEmpty()) {
            isect = ii.iterator().next();
            p = isect.isectPoint;
          }
          else {
            p = null;
          }
        }
        
        if (p != null) {
          d_handleMgr.manip(isect, p);
          d_renderComponent.repaint();
        }
      }
      catch (ManipException e) {
        // ManipException is logged as flow control. Any other throwable is printed and unchecked
        // ones are passed on to the caller; the finally block still releases the lock.
        TeciLogging.logFlowControlException(e);
      }
      catch (Throwable e) {
        e.printStackTrace();
        if (e instanceof RuntimeException) throw (RuntimeException) e;
        if (e instanceof Error) throw (Error) e;
      }
      finally {
        d_lock.release();
      }
    }
  }
  
  private class CreateBtPanel extends APropEditPanel<MerlinProps> {
    private static final long serialVersionUID = 8098179489673551372L;

    private final JButton d_commitBtn = initButton(new JButton(Intl.intl("Commit")),
      new IPropEditCommand() {
        @Override public void updateProp(Component c, boolean hardValidate) {
          // Commit requires both this panel and the location panel to validate before the drag is
          // ended with true.
          if (validateData(hardValidate, hardValidate) &&
              d_locPanel.validateData(hardValidate, hardValidate))
          {
            d_handleMgr.end(true);
          }
        }
    });
    
    private final JButton d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")),
    new IPropEditCommand() {
      @Override public void updateProp(Component c, boolean hardValidate) {
        // Cancel validates only this panel, ends the drag with false and repaints to show the
        // result.
        if (!validateData(hardValidate, hardValidate)) return;
          
        d_handleMgr.end(false);
        d_renderComponent.repaint();
      }
    });
    
    public CreateBtPanel() {
      super();
     
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(d_commitBtn);
      gb.addRow(d_cancelBtn); 
    }
    
    @Override protected void updateFromProps(MerlinProps props) {
      // Commit is enabled only during a drag that has changed something, while cancel is enabled
      // during any drag.
      d_commitBtn.setEnabled(
        d_handleMgr.isModifying() && d_handleMgr.isModified());
      d_cancelBtn.setEnabled(d_handleMgr.isModifying());
    }
    
    @Override protected void updateToProps(MerlinProps props) { }
  }
}
