/*
 * Writes the scene geometry and the floors to an IFC file that the user picks. The menu component
 * puts the shared UI hook under the file/export menu node. Running the op asks for a save path and
 * remembers its folder. It then starts a long read task that walks every flattened object, turns
 * each displayable one into a slab sized by its bounds, and writes the file at the end. Progress
 * is split into one step per object and shows each object's name path.
 */
package evdator.feature.export;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import thunderheadeng.cad.out.IfcWriter;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.INamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.io.FileUtil;
import evdator.io.EvdatorOIS;

public class ExportIfc extends AMerlinOp {
    /**
     * One instance is shared by every menu registration, and the op keeps no state between runs.
     */
    static final UIHook UI_HOOK = new UIHook(new ExportIfc(), Intl.intl("IFC File...,-,Write IFC file"));
    private final static Logger LOGGER = Logger.getLogger(EvdatorOIS.class.getName());

    @Override
    public void run(EvdatorApp app, EvdatorData md) {

        guiJFXFileChooser chooser = new guiJFXFileChooser(
                md.getNewFilename(FileUtil.Types.IFC),
                (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_IFC}
        );

        File ifcExportFile = chooser.showSaveDialog();
        // A null result ends the op before the directory preference or any task is touched.
        if (ifcExportFile == null) {
            return;
        }

        // The folder is stored under the same preference that seeds the chooser's starting
        // directory, so the next dialog opens there.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, ifcExportFile.getParent());

        TaskProgress progress = new TaskProgress();

        execLongReadTaskNoThrow(app, md, Intl.intl("Writing IFC File"), progress, () -> {
            // Scene geometry is queued before the floors, so its slabs are created first.
            Collection<IMerlinObj> exportObjs = new ArrayDeque<>();
            exportObjs.addAll(md.sceneGeom.flatten());
            exportObjs.addAll(md.floors.flatten());

            IfcWriter ifc = new IfcWriter();
            // Splits progress into exportObjs.size() steps, and incrementParent advances one step
            // per object, including objects that produce no slab.
            try (SplitProgress sprog = progress.split(exportObjs.size())) {
                for (IMerlinObj obj : exportObjs) {
                    // Called before each object is handled, so any stop it signals happens between
                    // objects.
                    sprog.check();
                    String path = getPath(md, obj);
                    sprog.setMessage(path);

                    // Objects without displayable geometry still count toward progress but add
                    // nothing to the file.
                    if (obj instanceof IDisplayableGeomSrc geomObj) {
                        // toString() is the fallback name for unnamed objects; named objects use
                        // getName().
                        String name = obj.toString();
                        if (obj instanceof INamedMerlinObj namedObj ) {
                            name = namedObj.getName();
                        }

                        // Each slab gets the name, the object's simple class name as its type
                        // label, and the object's bounds rather than its full shape.
                        ifc.createIfcSlab(
                                name,
                                obj.getClass().getSimpleName(),
                                geomObj.getBounds()
                        );
                    }
                    sprog.incrementParent();
                }
            } catch(Exception e){
                // The error is logged at info level and rethrown, so the task wrapper still sees
                // the failure and the write below is skipped.
                LOGGER.info(e.getLocalizedMessage());
                throw e;
            }

            // Runs only when every object was handled; a failure or cancel above leaves no file.
            ifc.writeToFile(ifcExportFile);

            // The task returns no value; the written file is its only result.
            return null;
        });
    }

    /**
     * Joins the names along the hierarchy path to obj with '/', so root Floors, floor Floor 1 and
     * object Wall give Floors/Floor 1/Wall. Every node on the path must be an INamedMerlinObj, or
     * the cast throws.
     */
    private String getPath(EvdatorData md, IMerlinObj obj) {
        Object[] pathFromRoot = md.hierarchy.getPath(obj, md, false);
        return Arrays.stream(pathFromRoot)
                .map(pathNode -> ((INamedMerlinObj)pathNode).getName())
                .collect(Collectors.joining("/"));
    }

    /**
     * The returned component needs the menu root to already hold a file node with an export child
     * before it adds the hook's item there.
     */
    static IAppMenuItem getAppMenuItemComp() {
        return root -> {
            GroupedSequence exportMenuNode = root.getNode("file").getNode("export");
            exportMenuNode.add(UI_HOOK.getMenuItem());
        };
    }



}
