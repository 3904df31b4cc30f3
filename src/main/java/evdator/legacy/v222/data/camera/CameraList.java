/*
 * A named composite of legacy Camera objects, restored by default Java serialization through its
 * private readObject hook.
 */
package evdator.legacy.v222.data.camera;

import java.io.IOException;
import java.io.ObjectInputStream;

import evdator.data.Composite;

public class CameraList extends Composite<Camera> {

    static final long serialVersionUID = 1L;
    
    public CameraList(String name) {
        super(name);
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        is.defaultReadObject();
    }
}
