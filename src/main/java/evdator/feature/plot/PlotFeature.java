/*
 * Bundles the plot components into one Feature: twelve predefined time-history plot items, a
 * contaminant plot component and the plot toolbar button.
 */
package evdator.feature.plot;

import evdator.feature.Feature;

public class PlotFeature {
    public static Feature create() {
        return new Feature(
                ShowTimeHistoryPlots.ITEM_PLOT_PRIMARY_FLOWS,
                ShowTimeHistoryPlots.ITEM_PLOT_SECONDARY_FLOWS,
                ShowTimeHistoryPlots.ITEM_PLOT_PRESSURE_DIFF,
                ShowTimeHistoryPlots.ITEM_PLOT_TEMPERATURE,
                ShowTimeHistoryPlots.ITEM_PLOT_PRESSURE,
                ShowTimeHistoryPlots.ITEM_PLOT_DENSITY,
                ShowTimeHistoryPlots.ITEM_PLOT_JUNCTION_PRIMARY_FLOWS,
                ShowTimeHistoryPlots.ITEM_PLOT_JUNCTION_TEMPERATURE,
                ShowTimeHistoryPlots.ITEM_PLOT_JUNCTION_GPRESSURE,
                ShowTimeHistoryPlots.ITEM_PLOT_JUNCTION_DENSITY,
                ShowTimeHistoryPlots.ITEM_PLOT_SEGMENT_PRIMARY_FLOWS,
                ShowTimeHistoryPlots.ITEM_PLOT_SEGMENT_PRESSURE_DIFF,
                new ShowContaminantTimeHistoryPlots(),
                new PlotToolbarButton()
        );
    }
}
