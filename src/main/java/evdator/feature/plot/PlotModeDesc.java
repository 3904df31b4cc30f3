/*
 * Names a plot mode, pairing the kind of quantity to plot with a species name, which only zone
 * concentration uses.
 */
package evdator.feature.plot;

public record PlotModeDesc(PlotModeDesc.PlotModeType type, String species) {
    public PlotModeDesc(PlotModeType type) {
        // Species is left empty. ZONE_CONCENTRATION must use the two-argument form, which the
        // assert checks when assertions are enabled.
        this(type, "");
        assert type != PlotModeType.ZONE_CONCENTRATION;
    }

    public enum PlotModeType {
        PRIMARY_FLOW,
        SECONDARY_FLOW,
        PRESSURE_DIFF,
        ZONE_TEMP,
        ZONE_PRESSURE,
        ZONE_DENSITY,
        ZONE_CONCENTRATION,// (species)
        JUNC_FLOW,
        JUNC_TEMP,
        JUNC_GPRESSURE,
        JUNC_DENSITY,
        SEG_FLOW,
        SEG_PRESSURE_DIFF
    }
}
