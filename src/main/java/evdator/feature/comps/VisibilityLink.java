package evdator.feature.comps;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.FeatureGuid;

/**
 * Implementation that can be easily initialized with anonymous classes and lambdas
 * 
 * @param <FeatureT>
 *            The type of object stored in each of the features returned by the feature GUIDs for this link.
 * @param <LinkT>
 *            The type of objects that are linked from each FeatureT.
 */
public record VisibilityLink<FeatureT extends IMerlinObj, LinkT extends IMerlinObj>(
        Function<EvdatorData, ? extends Collection<? extends FeatureT>> getFeatureObjs, Class<LinkT> linkType,
        BiFunction<EvdatorData, ? super FeatureT, ? extends LinkT> getLinkObj) implements IVisibilityLink<FeatureT, LinkT> {

    /**
     * Creates a new visibility link by extracting the items of the specified type from the specified feature and
     * linking each of them with the given function.
     * 
     * @param <RootT>
     * @param feature
     * @param featureType
     * @param linkType
     * @param getLinkObj
     *            Gets the linked object of the specified feature object.
     */
    public <RootT extends Composite<? extends IMerlinObj>> VisibilityLink(FeatureGuid<RootT> feature,
            Class<FeatureT> featureType, Class<LinkT> linkType, Function<FeatureT, LinkT> getLinkObj) {
        // Feature objects are every featureType object flattened from the feature's component
        // data. The link function ignores the EvdatorData argument.
        this(vd -> vd.getComponentData(feature).flatten(featureType), linkType,
                (data, obj) -> getLinkObj.apply(obj));
    }

    /**
     * Links each feature object to a floor. The logical floor is used first, otherwise the floor
     * found for a backup elevation.
     */
    public static <RootT extends Composite<? extends IMerlinObj>, FeatureT extends IMerlinObj> VisibilityLink<FeatureT, Floor> linkToFloor(
            FeatureGuid<RootT> feature, Class<FeatureT> featureType,
            BiFunction<EvdatorData, FeatureT, Floor> getLogicalFloor, ToDoubleFunction<FeatureT> getBackupZ) {
        return new VisibilityLink<FeatureT, Floor>((vd) -> vd.getComponentData(feature).flatten(featureType),
                Floor.class,
                (vd, featureObj) -> {
                    var floor = getLogicalFloor.apply(vd, featureObj);
                    // A non-null logical floor wins, and getBackupZ is then never called.
                    if (floor != null) return floor;

                    double backupZ = getBackupZ.applyAsDouble(featureObj);
                    // A NaN backup elevation yields null rather than a floor lookup, so the object
                    // has no linked floor.
                    return Double.isNaN(backupZ) ? null : vd.floors.findFloor(backupZ);
                });
    }

    @Override
    public Class getLinkedType() {
        // Returns the class given at construction.
        return linkType;
    }

    @Override
    public LinkT getLinkedObject(EvdatorData vd, FeatureT obj) {
        return getLinkObj.apply(vd, obj);
    }

    @Override
    public Collection<? extends FeatureT> getAllFeatureObjs(EvdatorData vd) {
        return getFeatureObjs.apply(vd);
    }

}
