/*
 * Opens a time-history plot dialog for one plot mode. When built with the context flag set, it
 * seeds the dialog with every pairing of a selected object and a simulation root; otherwise it
 * opens the dialog with an empty selection set. The static showPlot creates, registers, sizes and
 * positions the dialog, then opens it with the mode and pairs.
 */
package evdator.feature.plot;

import java.awt.Window;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.Segment;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

public class ShowTimeHistoryPlotOp extends AMerlinOp {

    private final PlotModeDesc d_mode;
    private final boolean d_context;

    ShowTimeHistoryPlotOp(PlotModeDesc mode, boolean context) {
        this.d_mode = mode;
        this.d_context = context;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        if (this.d_context) {
            Set<IMerlinObj> selectedObjs = vd.selection.getDeepSelected(
                    SchematicRoom.class,
                    FlowPath.class,
                    Junction.class,
                    Segment.class,
                    DataNode.ZoneVisLeaf.class,
                    DataNode.VisLeaf.class,
                    DataNode.JunctionVisLeaf.class,
                    DataNode.SegmentVisLeaf.class);

            Collection<DataNode.SimulationRoot> roots = vd.getComponentData(ResultsDataComp.GUID).flatten(DataNode.SimulationRoot.class);
            // Cross product of selection and roots: 2 selected rooms and 3 simulation roots give 6
            // pairs. If either side is empty the set is empty, the same as the non-context case.
            Set<Pair<DataNode.SimulationRoot, IMerlinObj>> product = selectedObjs.stream()
                    .flatMap(obj -> roots.stream().map(root -> new Pair<>(root, obj)))
                    .collect(Collectors.toSet());//1 --> many
            showPlot(app, vd, d_mode, product);
        } else {
            showPlot(app, vd, d_mode, Set.of());
        }
    }


    public static void showPlot(EvdatorApp app, EvdatorData vd, PlotModeDesc mode, Set<Pair<DataNode.SimulationRoot, IMerlinObj>> selected) {
        Window mainFrame = app.getMainFrame();
        Plot2dDlg dlg = new Plot2dDlg(vd);
        // The dialog is registered with the app before it is sized and opened.
        app.addFrame(dlg);
        // Integer division sizes the dialog to two thirds of the main frame, e.g. 1200x900 becomes
        // 800x600.
        dlg.setSize(mainFrame.getWidth() * 2 / 3, mainFrame.getHeight() * 2 / 3);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.open(mode, selected);
    }
}
