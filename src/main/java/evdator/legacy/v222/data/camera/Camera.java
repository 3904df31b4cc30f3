/*
 * Holds a legacy camera's name, tags, visibility flag and camera record, and turns them into a
 * current View that carries a Viewpoint. Its property set is restored only through default Java
 * serialization. asView reads the tags and the camera record back out of that set, while the
 * visibility comes straight from a field.
 */
package evdator.legacy.v222.data.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.feature.views.View;
import evdator.feature.views.Viewpoint;

/**
 * A legacy Evdator Camera. Can be converted to a View with a Viewpoint.
 * 
 */
public class Camera extends NamedMerlinObj {

    static final long serialVersionUID = 1;
    
    /**
     * Inherits the named-object property definitions and keeps the property set out of the
     * property scheme, so only Java serialization writes and reads it; the setter installs an
     * empty PropertySet.
     */
    private static final PropertyDefs<Camera> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
            Camera.class,
            PropertyDefs.serializedOnly(
                // these fields will be replaced on read using old-style serialization.
                ds -> ((Camera) ds).d_props,
                ds -> ((Camera) ds).d_props = new PropertySet()
            ),

            NamedMerlinObj.PROP_TYPES 
        );
    private static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
    
    /**
     * The default record is built from points (0,0,1) and (0,0,0), vector (0,1,0) and a
     * perspective frustum of 65 degrees converted to radians, and it is stored as plain old data.
     */
    private static final TypedProp<CameraRecord> PROP_CAMDATA = TypedProps.build(14, CameraRecord.class, new CameraRecord(
            new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0),
            1, new Point2d(0,0), 0.1, Double.POSITIVE_INFINITY,
            new PerspectiveCamera.FrustumRecord(Math.toRadians(65))))
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    private PropertySet d_props;
    private boolean d_visible;
    
    @Override
    public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    protected Optional<AMerlinObj.NameInfo> getNameInfo() {
        return Optional.empty();
    }
    
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        is.defaultReadObject();
    }
    
    public View asView(EvdatorData vd) {
        View newView = new View(getName());
        Viewpoint vp = new Viewpoint();
        
        newView.set(EvdatorData.TAGS, get(TAGS));
        
        // Visibility is a plain field rather than a property, so it is taken as deserialized.
        vp.setVisible(d_visible);
        vp.setViewpointState(get(PROP_CAMDATA));
        
        newView.set(View.VIEWPOINT, vp);
        return newView;
    }
    
}
