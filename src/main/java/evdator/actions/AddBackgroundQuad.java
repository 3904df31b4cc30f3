/*
 * Adds a black rectangle covering the combined bounds of the selected imported geometry, as a
 * child of the selection's common parent. The constructor registers with SelectionObserver for
 * ImportedGeom, so update keeps the action enabled only while the deep selection holds imported
 * geometry. run works under a write lock and makes the insert and the selection of the new
 * rectangle one undo step.
 */
package evdator.actions;

import java.awt.Color;
import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.importgeom.ImportCAD;
import evdator.data.Composite;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {
  //////////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////////
  public static final UIHook UI_HOOK
                         = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Rectangle"));

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////////////////
  public AddBackgroundQuad() {
    SelectionObserver.add(this, ImportedGeom.class);
    // Sets the enabled state before any selection event arrives; passing null is fine because
    // update never reads its argument.
    this.update(null);
  }
  //////////////////////////////////////////////////////////////////////////
  // Interface methods
  //////////////////////////////////////////////////////////////////////////
  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    try (EvdatorData.WriteLock lock = md.lockWrite()) {
      Collection<ImportedGeom> geom = getObjs(md);

      //Compute bounds for selected geom
      AABox bounds =  new AABox();
      for (ImportedGeom ig : geom) {
        bounds.add(ig.getBounds());
      }
      // An invalid box, as when nothing is selected, ends the action without any change.
      if (!bounds.isValid())  return;

      //Create background rect
      ImportedGeom quad = ImportCAD.createBackgroundQuad(bounds, Color.BLACK);

      //Get common parent and add quad as child
      Object commonParent = md.hierarchy.getCommonParent(geom);
      // The rectangle is added only when the common parent is a Composite whose filter accepts it;
      // otherwise nothing happens and no undo step is opened.
      if (commonParent instanceof Composite
          && ((Composite) commonParent).getFilter().test(quad)) {

        Undo.begin( Intl.intl("Add Background Rectangle") );

          Undo.insertUndoEntry_delete((Composite) commonParent, quad);
          ((Composite) commonParent).add(quad);
          Undo.insertUndoEntry_restoreSelection(md);
          md.selection.set(quad);

        Undo.end(md);
      }
    }
  }

  /**
   * Both update and run call this, so the enabled state and the action always look at the same
   * objects.
   */
  protected Collection<ImportedGeom> getObjs(EvdatorData md) {
    return md.selection.getDeepSelected(ImportedGeom.class);
  }

  @Override
  public void update(Events events) {
    // Reads the application's current data, not the events, to decide whether anything is
    // selected.
    setEnabled( !getObjs(EvdatorApp.getApp().getData()).isEmpty() );
  }
}
