/*
 * Holds the room, location, surface normal and element chosen for a new source/sink in one working
 * SourceSink, and exposes them through property get/set so each change fires a property event.
 * setLocation and reset issue their three sets between pause and resume, and create clones the
 * working copy, queues an undoable add through UIHook, then fires COMPLETED. On construction the
 * builder registers as an observer of application events, and update swaps in the element root's
 * default element when the chosen element is removed or when elements are added while none is
 * chosen. Display turns a valid builder into preview geometry.
 */
package evdator.feature.sourcesink;

import static evdator.Intl.intl;
import static evdator.feature.sourcesink.SourceSink.ELEMENT;
import static evdator.feature.sourcesink.SourceSink.LOCATION;
import static evdator.feature.sourcesink.SourceSink.ROOM;
import static evdator.feature.sourcesink.SourceSink.ROOM_NORMAL;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/** Helper class to construct new SourceSinks */
public class SourceSinkBuilder extends MerlinProps implements IEventObserver  {

    /**
     * Sentinel passed to firePropChanged once create has queued its operation; it is not a
     * SourceSink property.
     */
    public static final Object COMPLETED = new Object();

    protected static final Object[] VALID_PROPS = new Object[]{ ROOM, ELEMENT };

    /**
     * Working copy that every set writes into; create and Display clone it instead of handing it
     * out, so the builder keeps editing the same instance.
     */
    private final SourceSink sourceSink = new SourceSink("");

    public SourceSinkBuilder() {
        EvdatorApp.getAppData().getEvents().addObserver(this);
    }

    private SourceSinkElement getDefaultElement() {
        EvdatorData vd = EvdatorApp.getAppData();
        SourceSinkElementRoot elementRoot = vd.getComponentData(SourceSinkElementData.GUID);
        return elementRoot.getDefault();
    }

    @Override
    public void update(Events events) {
        IEventRecord<SourceSinkElement> rec = events.getEvents(
                SourceSinkElement.class,
                new Class[0]
        );

        // The removal branch prevents pointing at a deleted element; the second branch fills an
        // empty ELEMENT once elements are added.
        if(rec.getRemovedObjs().contains(sourceSink.get(SourceSink.ELEMENT))) {
            set(SourceSink.ELEMENT, getDefaultElement());
        } else if(!rec.getAddedObjs().isEmpty() && sourceSink.get(SourceSink.ELEMENT) == null) {
            set(SourceSink.ELEMENT, getDefaultElement());
        }
    }

    public SourceSink getSourceSink() { return sourceSink; }

    @SuppressWarnings("unchecked")
    @Override public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // When lock() fails the value is not stored and no change event fires.
        if(!lock()) return;

        try {
            // The unchecked cast requires prop to be a TypedProp that SourceSink accepts.
            sourceSink.set((TypedProp<T>) prop, val);
            firePropChanged(prop);
        } finally { release(); }
    }

    @Override public <T> T get(IPropertySet.Prop<T> _prop) {
        if(_prop instanceof TypedProp) {
            @SuppressWarnings("unchecked") TypedProp<T> prop = (TypedProp<T>) _prop;

            // Only keys defined by SourceSink are answered from the working copy; other keys fall
            // through to MerlinProps.
            if(SourceSink.PROP_TYPES.has(prop))
                return sourceSink.get(prop);
        }

        return super.get(_prop);
    }

    public void setLocation(ISchematicRoom room, Vector3d normal, Point3d location) {
        pause();
        set(ROOM, room);
        set(LOCATION, location);
        set(ROOM_NORMAL, normal);
        resume();
    }

    public boolean isValid() { return get(ROOM) != null && get(ELEMENT) != null; }

    public void reset() {
        // ELEMENT is left untouched here, so the chosen element carries over to the next
        // placement.
        pause();
        set(ROOM, ROOM.defVal);
        set(LOCATION, LOCATION.defVal);
        set(ROOM_NORMAL, ROOM_NORMAL.defVal);
        resume();
    }
    public void cancel() { reset(); }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public void create(Component c) {
        // Nothing is queued, and COMPLETED does not fire, unless both room and element are set.
        if(!isValid()) return;

        // The operation adds this clone rather than the working copy, which stays with the
        // builder.
        final SourceSink sourceSink = getSourceSink().clone();

        AMerlinOp op = new AMerlinOp() { @Override public void run(EvdatorApp app, EvdatorData md) {
            SourceSinkRoot root = md.getComponentData(SourceSinkFeature.GUID);
            // Without the feature root there is nowhere to add the object, so the operation does
            // nothing.
            if(root == null) return;
            // Naming and insertion happen under the write lock and inside one undo step labelled
            // New Source/Sink.
            try(EvdatorData.WriteLock ignored = md.lockWrite()) {
                Undo.begin(intl("New Source/Sink"));
                // An empty name takes the root's next generated name; a non-empty name is passed
                // through the root's name generator to get a valid name.
                String nextName = sourceSink.getName().isEmpty() ?
                        root.nextName() :
                        root.getNameGenerator().generateValidName(sourceSink.getName());
                sourceSink.setName(nextName);
                // Index members.size() appends after all existing members.
                AddObject.add(md, root, root.getMembers().size(), sourceSink);
                Undo.end(md);
            }
        }};
        UIHook.run(c, "SourceSinkBuilder.create", op, 4);

        // Fires on every valid call, including when the operation finds no feature root.
        firePropChanged(COMPLETED);
    }

    public static class Display extends APropsDisplay<SourceSinkBuilder> {
        public Display(ModelView mv) { super(mv); }

        @Override protected IMerlinGeomSrc constructGeom(SourceSinkBuilder obj) {
            if(!obj.isValid()) return null;
            // The preview is a visible clone with an empty name, so the working copy keeps its own
            // name and visibility.
            SourceSink sourceSink = obj.getSourceSink().clone();
            sourceSink.setName("");
            sourceSink.setVisible(true);
            return sourceSink;
        }

        @Override protected Object[] getInterestingChanges() {
            // ROOM is not in this list; setLocation always sets it together with LOCATION and
            // ROOM_NORMAL.
            return new Object[] { LOCATION, ROOM_NORMAL, ELEMENT };
        }
    }
}
