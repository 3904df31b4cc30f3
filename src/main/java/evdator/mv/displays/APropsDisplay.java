package evdator.mv.displays;

import java.util.Observable;
import java.util.Observer;

import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

import evdator.data.ImportedGeom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * A display built from a set of props. The geometry and text are rebuilt
 * whenever the props are replaced or one of the interesting changes occurs.
 */
public abstract class APropsDisplay<T extends MerlinProps> 
  implements Observer, IPropsDisplay<T> {

  private final ModelView d_mv;
  /** A reference to the props */
  private final MerlinProps.WeakRef<T> d_builder; 
  private final GeomDispMgr.BasicDisplay d_geomDisplay;
  
  public APropsDisplay(ModelView mv) {
    d_mv = mv;
    d_builder = new MerlinProps.WeakRef<T>(this);
    // No props are set yet at this point, so the subclass constructGeom(T) is not called and an
    // empty geometry is used.
    d_geomDisplay = new GeomDispMgr.BasicDisplay(mv.getDisplayProps(), constructGeom());
  }
  
  /**
   * Construct the geometry for the props. If this returns null,
   * an empty geometry is used instead
   */
  protected abstract IMerlinGeomSrc constructGeom(T builder);
  
  protected IDisplayableTextSrc constructText(T builder) {
    return new EmptyTextSrc();
  }
  
  /**
   * Provide the property changes that will trigger a rebuild
   * of the display. If this is an empty array then rebuild
   * always
   */
  protected abstract Object[] getInterestingChanges();

  /**
   * Construct the geometry for the current props
   */
  private IMerlinGeomSrc constructGeom() {
    IMerlinGeomSrc source = null;
    if (!d_builder.isNull())
      source = constructGeom(d_builder.val());
    // A null geometry is replaced by an empty ImportedGeom, so the display always has a source.
    return source == null ? new ImportedGeom("") : source;
  }
    
  private IDisplayableTextSrc constructText() {
    if (!d_builder.isNull())
      return constructText(d_builder.val());
    else
      return new EmptyTextSrc();
  }
  
  /**
   * Rebuild the display and repaint if an interesting change occurred
   */
  @Override
  public void update(Observable o, Object arg) {
    final Object[] changes = getInterestingChanges();
    // Notifications are ignored once the props are gone. An empty change list means every
    // notification rebuilds the display.
    if (!d_builder.isNull() && (changes.length == 0 ||
        d_builder.val().aPropChanged(changes))) {
      updateDisplay();
      d_mv.repaint();
    }
  }
  
  @Override
  public void setProps(T props) {
    // Replacing the props rebuilds the display immediately but does not repaint the view, unlike
    // update.
    d_builder.set(props);
    updateDisplay();
  }
  
  private void updateDisplay() {
    d_geomDisplay.setSource(constructGeom());
    d_geomDisplay.setTextSource(constructText());
  }
  
  @Override
  public IMerlinDisplay getDisplay() {
    return d_geomDisplay;
  }
  
  /**
   * Get the "host" ModelView
   */
  protected ModelView getModelView() {
    return d_mv;
  }
}
