package evdator.feature.comps;

import java.util.Collection;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Contract for a bundle of data that provides a logical link for visibility of scene objects.
 * 
 * @param <FeatureT>
 *            The type of object stored in each of the features returned by the feature GUIDs for this link.
 * @param <LinkT>
 *            The type of objects that are linked from each FeatureT.
 */
public interface IVisibilityLink<FeatureT, LinkT extends IMerlinObj> {

    /**
     * Returns the Java class of the type of object that is linked
     */
    public abstract Class<LinkT> getLinkedType();

    /**
     * Gets all the feature objects for this link, e.g. for finding all items to set visible/not visible.
     * 
     * @param vd
     */
    public abstract Collection<? extends FeatureT> getAllFeatureObjs(EvdatorData vd);

    /**
     * Gets an object that the specified feature has. This may be the same as the feature object if that feature provides
     * the object being linked to.
     * 
     * @param vd
     * @param obj
     */
    public abstract LinkT getLinkedObject(EvdatorData vd, FeatureT obj);
}
