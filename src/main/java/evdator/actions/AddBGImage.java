/*
 * Adds a background image to the model through a dialog, and supplies the dialog wiring also used
 * when editing an existing image. run gets an ImageInfo from the dialog through md.ui and builds a
 * BGImage from it. Under a write lock it inserts the image into the scene's first ImageGroup,
 * creating that group at index 0 if none exists, and records undo entries for the insert and the
 * selection change. showBGImageDlg passes the color properties and an ImageLoader to BGImageDlg,
 * and applyBGInfo copies the dialog's result onto an image, wrapping plain transform numbers in
 * length and angle units.
 */
package evdator.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.image.PDFConverter;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.gui.BGImageDlg.Colors;
import thunderheadeng.scene3d.gui.BGImageDlg.IImageLoader;
import thunderheadeng.scene3d.gui.BGImageDlg.ImageInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.data.image.RasterImage;
import evdator.geom.Geometry;
import evdator.mv.MerlinColors;

public class AddBGImage extends AMerlinOp {
  //////////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////////
  public static final javax.swing.Icon ICON
                           = UIHook.loadIcon("evdator/icons/backgroundImage16.gif");

  public static final UIHook UI_HOOK
           = new UIHook(new AddBGImage(), Intl.intl("New Background Image..."), ICON);

  //////////////////////////////////////////////////////////////////////////
  // Interface methods
  //////////////////////////////////////////////////////////////////////////
  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    // The transfer object is created before the dialog and released in the finally block, so it is
    // freed whether the user cancels, loading fails or the insert throws.
    IntermediateGraphicsXfer<String> igx = new  IntermediateGraphicsXfer<>();
    try {
      //Retrieve parameters from dialog
      UnitDouble defZ = md.activeFloor().getWorkingZ();
      // defZ, the active floor's working height, becomes the z of the default model anchor for a
      // newly loaded image.
      ImageInfo info = md.ui(() -> newBGImage(app.getMainFrame(), defZ, igx));
      // A null result means the dialog was cancelled, so nothing is added and no undo step is
      // opened.
      if (info==null) return; //User cancelled

      //Create transformed instance
      BGImage newImg = new BGImage(info.image.getFilename(), info.image);
      applyBGInfo(newImg, info);

      //Add to model
      try (WriteLock lock = md.lockWrite()) {
        // Undo.begin and Undo.end bracket any group creation, the image insert and the selection
        // change, so they undo as one "New Image" step; all of it runs inside the write lock.
        Undo.begin( Intl.intl("New Image") );
          addBGImage(md, newImg);
        Undo.end(md);
      }
    } finally {
      igx.release();
    }
  }

  public static ImageInfo newBGImage(
              Window parent, UnitDouble defZ,
              IntermediateGraphicsXfer<String> igx)
  {
    return showBGImageDlg(parent, null, igx, defZ);
  }

  public static ImageInfo editBGImage(
                              Window parent, BGImage img,
                              IntermediateGraphicsXfer<String> igx)
  {
    // When editing, the image's current anchor height, read in Geometry.LENGTH_UNIT, is offered as
    // the default z.
    double defZ = img.getAnchorModel().z();
    return showBGImageDlg(parent, img, igx, new UnitDouble(defZ, Geometry.LENGTH_UNIT));
  }

  private static ImageInfo showBGImageDlg(
                                    Window parent, BGImage img,
                                    IntermediateGraphicsXfer<String> igx,
                                    UnitDouble defZ)
  {
    EvdatorApp app = EvdatorApp.getApp();

    //Define colors
    Map<Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<>();
    colorMap.put(Colors.AXIS, MerlinColors.AXIS_COLOR);
    colorMap.put(Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
    colorMap.put(Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
    colorMap.put(Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
    colorMap.put(Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);

    ImageLoader imgLoader = new ImageLoader(parent, defZ);

    //Convert original image if editing
    ImageInfo existing = null;
    // A null img means a new image, so the dialog gets no existing info; otherwise it opens with
    // the image, transform and opacity already set.
    if (img!=null)  existing = new ImageInfo( img.getImage(), img.getTransformInfo(), img.getOpacity());

    //Execute dialog
    return BGImageDlg.editImage(parent, app.getModelView().getRenderComp(),
                                      app.getColorManager(),
                                      colorMap,
                                      imgLoader,
                                      app.getUnitSystem().getLength(),
                                      igx,
                                      existing);
  }

  /**
   * Serves both new and edited images: anchorModel, distABModel and abAngle arrive as plain
   * numbers and are taken to be in Geometry.LENGTH_UNIT and ANGLE_UNIT, while the image points
   * anchorImage, aImage and bImage pass through unchanged.
   */
  public static void applyBGInfo(BGImage img, ImageInfo info) {
    //Create transformed instance
    img.setImage(info.image);
    // The filename is taken from the loaded image, so the image and its filename always agree.
    img.setFilename(info.image.getFilename());
    img.setTransformInfo(
        info.xform.anchorImage,
        new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT),
        info.xform.aImage,
        info.xform.bImage,
        new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT),
        new UnitDouble(info.xform.abAngle, Geometry.ANGLE_UNIT));
    img.setOpacity(info.opacity);
  }

  public static void addBGImage(EvdatorData md, RasterImage image) {
    ImageGroup ig = getBGGroup(md);
    // The delete entry is recorded before the add, so undoing removes the image from the group
    // again.
    Undo.insertUndoEntry_delete(ig, image);
    ig.add(image);

    // The selection is recorded before it is replaced, so undo restores what was selected before.
    Undo.insertUndoEntry_restoreSelection(md);
    md.selection.set(image);
  }

  /**
   * Returns the first ImageGroup in the scene; if several exist, the collection's iteration order
   * decides which one. If none exists, a new one is inserted at index 0 with its own undo entry,
   * so the caller must already hold the write lock and have an undo step open.
   */
  private static ImageGroup getBGGroup(EvdatorData md) {
    @SuppressWarnings("unchecked")
    Collection<ImageGroup> igroups =  md.sceneGeom.getMembers(ImageGroup.class);
    if (!igroups.isEmpty())  return igroups.iterator().next();

    //Doesn't exist yet - create and add
    ImageGroup ig = new ImageGroup();
    Undo.insertUndoEntry_delete(md.sceneGeom, ig);
    md.sceneGeom.insert(Arrays.asList(ig), 0);
    return ig;
  }

  /**
   * Callback BGImageDlg uses to pick and read files; it keeps the dialog parent for the PDF
   * converter and the default z for the initial transform.
   */
  private static class ImageLoader implements IImageLoader {
    public final UnitDouble d_defZ;
    private final Window d_dlgParent;

    public ImageLoader(Window dlgParent, UnitDouble defZ) {
      d_dlgParent = dlgParent;
      d_defZ = defZ;
    }

    @Override
    public File choose(Component parent, File currFile) {
      // The chooser starts at the current file if there is one, otherwise at the last-used open
      // directory, and offers only the listed raster and PDF formats.
      guiJFXFileChooser chooser = new guiJFXFileChooser(
        currFile!=null ? currFile.getAbsolutePath() : null,
        (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
          null,
          true,
          true,
          false,
        FileFilters.EXT_FILTER_BMP,
        FileFilters.EXT_FILTER_GIF,
        FileFilters.EXT_FILTER_JPEG_ALL,
        FileFilters.EXT_FILTER_PNG,
        FileFilters.EXT_FILTER_PDF,
        FileFilters.EXT_FILTER_TIFF,
        FileFilters.EXT_FILTER_TARGA
      );
      File f = chooser.showOpenDialog();

      // The chosen file's directory is saved for the next open; a cancelled choice (null) leaves
      // the preference unchanged.
      if (f!=null) MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
      return f;
    }

    @Override
    public Pair<Image,BGImageXform> load(File file) throws IOException {
      try {
        //First use PDF Converter
        IImage image =  PDFConverter.convertPDFtoImage(file, d_dlgParent);

        // A null from the PDF converter sends the file to ImageManager, which loads it by its
        // absolute path.
        if (image==null) {
          //Fall back to ImageManager
          String filename = file.getAbsolutePath();
          image = ImageManager.getImage(filename);
        }

        //Must be an Image
        if (!(image instanceof Image))  throw new IOException(Intl.intl("Could not load image."));

        //Default transform
        BGImageXform xform = new BGImageXform(
          null,
          new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)),
          null, null, Double.NaN, 0);

        // Only a concrete Image gets here; any other IImage, or null, has already raised an
        // IOException. The default transform sets only the model anchor at (0, 0, defZ), leaving
        // the image points null, the distance NaN and the angle 0 for the dialog to fill in.
        return new Pair<>((Image) image, xform);

      } catch (OutOfMemoryError e) {
        // Running out of memory on a very large file is reported as an IOException with a readable
        // message instead of letting the error escape.
        throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
      } catch (CancelledException e) {
        // A CancelledException during loading yields null rather than an error.
        return null;
      }
    }
  } 
}
