/*
 * Plugs the duct feature into the data model. It stores a DuctObjectRoot under GUID, resets it,
 * copies it from one data set into another, and adds it to the tree roots at position SEQ_IX.
 * registerEntryPointData registers entry points for the root, groups, junctions, segments and
 * waypoints. For junctions and segments it attaches lambdas that check each object and return a
 * list of SimError entries. getJunctionSrc provides a junction selection source that also includes
 * a null entry.
 */
package evdator.feature.ducts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.ImageIcon;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.data.value.Schedule;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IDataModel;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.gui.ObjSources;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

public class DuctObjectsData implements IDataModel {

    /**
     * Key for looking up this feature's DuctObjectRoot in EvdatorData; its type arguments fix the
     * root class and the member type.
     */
    public static final CompositeFeatureGuid<DuctObjectRoot, NamedMerlinObj> GUID = new CompositeFeatureGuid<>("Ducts.data", DuctObjectRoot.class, NamedMerlinObj.class);

    /**
     * Position of the duct root among the grouped tree roots in addTreeRoots.
     */
    public static final int SEQ_IX = 80;

    /**
     * Icons are loaded once, when the class is initialized, at 16 pixels, from resources located
     * relative to the named classes.
     */
    public static final ImageIcon DUCT_ROOT_ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(DuctObjectRoot.class, "icons/duct-root.svg"), 16);
    public static final ImageIcon DUCT_GROUP_ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(DuctObjectRoot.class, "icons/duct-group.svg"), 16);
    public static final ImageIcon JUNCTION_ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(Junction.class, "icons/duct-junction.svg"), 16);
    public static final ImageIcon SEGMENT_ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(Segment.class, "icons/duct-segment.svg"), 16);
    public static final ImageIcon SEGMENT_WAYPOINT_ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SegmentWaypoint.class, "icons/duct-segment-waypoint.svg"), 16);

    @Override
    public void init(EvdatorData md) {
        md.setComponentData(GUID, new DuctObjectRoot());
    }
    @Override
    public void reset(EvdatorData md) {
        md.<DuctObjectRoot>getComponentData(GUID).reset();
    }

    private static DuctObjectRoot getDataRoot(EvdatorData md) {
        return md.getComponentData(GUID);
    }
    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        DuctObjectRoot srcData = getDataRoot(src);
        DuctObjectRoot destData = getDataRoot(dest);

        // The destination root object stays in place and is refilled from the source, so
        // references that already point at destData stay valid.
        destData.restoreFrom(srcData);

        // Update the selection to refer to the destination root instead of the source root
        dest.replaceInSel(srcData,destData);
    }

    @Override
    public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
        roots.add(SEQ_IX, md.getComponentData(GUID));
    }

    @Override
    public void registerEntryPointData() {
        // Register class => Entry Point associations for any classes defined by this feature.

        // Data Root class
        EntryPointHelper<DuctObjectRoot> rootHelper = EntryPointHelper.rootEP(DuctObjectRoot.class, DUCT_ROOT_ICON, Intl.intl("Duct Root"));
        rootHelper.register();

        // Duct Group
        EntryPointHelper<DuctObjectRoot.DuctNode> compHelper = EntryPointHelper.groupEP(GUID, DuctObjectRoot.DuctNode.class, DuctObjectRoot.DuctNode.PROP_TYPES, DUCT_GROUP_ICON, Intl.intl("Duct Group"));
        compHelper.register();

        // Junction
        EntryPointHelper<Junction> junctionHelper = EntryPointHelper.objectEP(GUID, Junction.class, Junction.PROP_TYPES, JUNCTION_ICON, Intl.intl("Duct Junction"));
        // Three independent checks, and each one can add its own error. An unconnected junction is
        // critical. A custom height outside the bounds is moderate. An ambient terminal is
        // critical when CONSTANT_WIND_PRESSURE is false and WIND_PROFILE is null; that terminal
        // with a wind profile assigned passes.
        junctionHelper.getErrors = (data, obj) -> {
            List<SimError> errors = new ArrayList<>();

            if (!obj.isValidJunction()) {
                errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s is not connected to any duct segments."), obj.getName()), Intl.intl("Delete Junction or attach to a valid duct segment."), obj));
            }

            if (obj.getHeightExceedsMinMax()) {
                String objName = MerlinUtil.getName(obj);
                // The message depends on whether ROOM is set: a junction inside a zone is measured
                // against the zone, and otherwise against its geometric level.
                String warning = obj.get(Junction.ROOM) != null
                        ? String.format(Intl.intl("%s has a Custom Rel. Height that places it outside its containing zone."), objName)
                        : String.format(Intl.intl("%s has a Custom Rel. Height that places it outside its geometric level."), objName);
                errors.add(new SimError(SimError.Level.MODERATE, warning, Intl.intl("Delete Junction or change its Rel. Height to a value within the bounds."), obj));
            }

            if (obj.getJunctionType() == Junction.JunctionType.AMBIENT_TERMINAL
                    && !obj.get(Junction.CONSTANT_WIND_PRESSURE) && obj.get(Junction.WIND_PROFILE) == null) {
                errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s uses variable ambient wind pressure without a defined wind profile."), obj.getName()), Intl.intl("Delete Junction or create and assign a wind profile."), obj));
            }

            return errors;
        };
        junctionHelper.register();

        // Duct Segment
        EntryPointHelper<Segment> segmentHelper = EntryPointHelper.objectEP(GUID, Segment.class, Segment.PROP_TYPES, SEGMENT_ICON, Intl.intl("Duct Segment"));
        segmentHelper.getErrors = (data, obj) -> {
            List<SimError> errors = new ArrayList<>();

            // The test is for exact zeros. A Darcy-Colebrook segment with an effective length of 0
            // m and a loss-coefficient sum of 0 is flagged. A length of 0.001 m or any nonzero
            // coefficient sum passes.
            if (obj.get(Segment.ELEMENT).get(DuctFlowElement.POWERLAW_MODEL) == PowerlawModel.DARCEY_COLEBROOK
                && obj.getEffectiveLength().getValue(SI.METER) == 0
                && obj.get(Segment.SUM_OF_LOSS_COEFFICIENTS) == 0) {
                errors.add(new SimError(SimError.Level.CRITICAL,String.format(Intl.intl("%s using a Darcey-Colebrook element must have length or sum of loss coefficients greater than 0."),obj.getName()),Intl.intl("Delete the segment or change segment properties."),obj));
            }

            if (DuctsUtil.findIdenticallyShapedSegment(obj)) {
                errors.add(new SimError(SimError.Level.CRITICAL,String.format(Intl.intl("%s directly connecting two junctions is identical to 1 or more segment(s)."),obj.getName()),Intl.intl("Delete the segment or the other identical segment(s)."),obj));
            }

            // A Performance Curve element combined with a constant multiplier only produces a
            // moderate warning; the segment is still accepted.
            if (obj.get(Segment.ELEMENT).get(DuctFlowElement.POWERLAW_MODEL) == PowerlawModel.PERFORMANCE_CURVE
                    && obj.get(Segment.MULTIPLIER).isConstant()) {
                errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("The Performance Curve cutoff condition is turned off when a Constant Multiplier is used."),
                        Intl.intl("Select a Scheduled Multiplier for Segments with a Performance Curve element type.")));
            }

            // True only when the junction exists, its height type is CUSTOM, and the forced
            // elevation differs from the calculated one beyond tolerEquals' tolerance. A CUSTOM
            // height equal to the geometric value does not count.
            Predicate<TypedProp<Junction>> isCustomHtJunction = (juncProp) -> {
                Junction junction = obj.get(juncProp);
                if (junction == null) return false;
                if (junction.get(Junction.RELATIVE_ELEVATION_TYPE) != DuctObjectsRelHtType.CUSTOM) return false;

                UnitDouble customElev = junction.get(Junction.FORCED_RELATIVE_ELEVATION);
                UnitDouble calcElev = junction.get(Junction.CALCULATED_RELATIVE_ELEVATION);
                return !customElev.tolEquals(calcElev);
            };

            // The warning applies only when the segment length is derived automatically. A manual
            // length overrides the geometry, so a custom junction height no longer matters for it.
            if (!obj.get(Segment.USE_MANUAL_LENGTH)
                    && (isCustomHtJunction.test(Segment.JUNCTION_A) || isCustomHtJunction.test(Segment.JUNCTION_B))) {
                errors.add(new SimError(SimError.Level.MODERATE,
                        Intl.intl("Duct Segment is connected to a junction with custom Rel. Height but the Segment doesn't specify a custom Length."),
                        Intl.intl("Set a custom Length for the Segment or set the Rel. Height for the Junctions to Geometric.")));
            }

            return errors;
        };
        segmentHelper.register();

        // Duct Segment Waypoint
        EntryPointHelper<SegmentWaypoint> waypointHelper = EntryPointHelper.objectEP(GUID, SegmentWaypoint.class, SegmentWaypoint.PROP_TYPES, SEGMENT_WAYPOINT_ICON, Intl.intl("Duct Segment Waypoint"));
        // Waypoints are always registered as indexed, because the getter returns the constant
        // true.
        waypointHelper.isIndexed = new EntryPointFactory.ConstantGetter<>(true);
        waypointHelper.register();
    }

    /**
     * Gives each junction the same constant 0 and names it through MerlinUtil against the duct
     * root. The junctions are streamed by a supplier, so the tree is read when the source asks for
     * items rather than when the source is created.
     */
    public static ObjSource<Junction> getJunctionSrc(EvdatorData vd, String nullName) {
        return ObjSources.includeNull(Junction.class, nullName,
                (item, bc) -> MerlinUtil.getName(vd.getComponentData(GUID), item, bc),
                junction -> 0, () -> vd.getComponentData(GUID).flatten(Junction.class).stream());
    }
}
