package evdator.mv.displays;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;

/**
 * A basic display implementation that manages just selection and visibility,
 * passing their changes along to the native side.
 */
public abstract class AMerlinDisplay
    extends ISceneObject implements IMerlinDisplay {

  private static final long serialVersionUID = -3395722233530366213L;
  /** Changes the visibility of the object */
  private static final int method_setVisible = 0;
  /** Sets the selection for the object */
  private static final int method_setSelected = 1;
  
  /** The currently visible setting */
  private boolean d_visible = true;
  /** The current selection setting */
  private boolean d_selected = false;
  
  /*
   * No method for updating change - subclasses must do that
   */
  
  /**
   * Write the visibility and selection flags for the object
   */
  public void writeNativeData(INativeStream os) {
    // The data layout is visibility first, then selection.
    os.writeBooleans(new boolean[]{isVisible(), isSelected()});
  }
  
  @Override
  public void setVisible(boolean visible) {
    // A native call is made only on an actual change, so d_visible always holds the last value
    // sent.
    if (d_visible != visible) {
      d_visible = visible;
      Native.manager.execMethod(AMerlinDisplay.class, this, 
        method_setVisible, d_visible);
    }
  }
  
  @Override
  public boolean isVisible() {
    return d_visible;
  }
  
  @Override
  public void setSelected(boolean selected) {
    if (d_selected != selected) {
      d_selected = selected;
      Native.manager.execMethod(AMerlinDisplay.class, this,
        method_setSelected, d_selected);
    }
  }
  
  public boolean isSelected() {
    return d_selected;
  }
}
