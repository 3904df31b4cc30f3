/*
 * Builds the export Feature, adding the project and IFC menu components only when each one's flag
 * is true; both flags off yields an empty Feature.
 */
package evdator.feature.export;

import evdator.Flags;
import evdator.feature.Feature;

public class ExportFeature {
    public static Feature create() {
        Feature exportFeat = new Feature();

        if ((Boolean) Flags.EXPORT_PRJ_ENABLE.getValue()) {
            exportFeat.addComponents(ExportPrj.getAppMenuItemComp());
        }

    if ((Boolean) Flags.EXPORT_IFC_ENABLE.getValue()) {
        exportFeat.addComponents(ExportIfc.getAppMenuItemComp());
    }



        return exportFeat;
    }
}
