/*
 * Holds one in-progress AHSPoint that a placement tool edits, and exposes it as a property set:
 * reads and writes of AHSPoint properties go to that point, and other reads fall through to
 * MerlinProps. The builder observes app events from construction on, so it can keep a valid
 * SimpleAHS assigned. create() clones the point, queues an undoable operation that names the copy
 * and appends it to the AHSRoot, then fires COMPLETED. The nested Display draws a clone of the
 * same point as a preview.
 */
package evdator.feature.ahs;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

public class AHSPointBuilder extends MerlinProps implements IEventObserver {

/**
 * Sentinel passed to firePropChanged instead of a real property; NewAHSPointTool checks for it
 * with aPropChanged to end the tool.
 */
public static final Object COMPLETED = new Object();

//valid props this class can provide
protected static final Object[] VALID_PROPS = { AHSPoint.ROOM, AHSPoint.AHS, };

/**
 * Starts with an empty name, so create() asks the root for the next generated name.
 */
private final AHSPoint d_ahsPoint = new AHSPoint("");

public AHSPointBuilder() {
	EvdatorApp.getAppData().getEvents().addObserver(this);
}

private SimpleAHS getDefaultSystem() {
	EvdatorData vd = EvdatorApp.getAppData();
	SimpleAHSRoot ahsRoot = vd.getComponentData(SimpleAHSFeature.GUID);
	// Null when the SimpleAHS feature has no component data; AHS then stays null and isValid()
	// returns false.
	return ahsRoot != null ? ahsRoot.getDefault(): null;
}

/** Tracks changes to {@link SimpleAHS} elements and falls back to the default system when needed. */
@Override
public void update(Events events) {
	IEventRecord<SimpleAHS> rec = events.getEvents(SimpleAHS.class);
	// Removal is checked first: if the assigned system was removed, the default replaces it.
	// Otherwise an unassigned builder takes the default as soon as any system is added.
	if(rec.getRemovedObjs().contains(d_ahsPoint.get(AHSPoint.AHS))) {
		set(AHSPoint.AHS, getDefaultSystem());
	} else if(!rec.getAddedObjs().isEmpty() && d_ahsPoint.get(AHSPoint.AHS)==null) {
		set(AHSPoint.AHS, getDefaultSystem());
	}
}

public AHSPoint getAhsPoint() {
	return d_ahsPoint;
}

@Override
public <T> void set(IPropertySet.Prop<T> prop, T val) {
	// When lock() fails, the value is not stored and no change is fired; finally releases the lock
	// even if a listener throws.
	if (!lock())
		return;

	try {
		d_ahsPoint.set((TypedProp<T>) prop, val);
		firePropChanged(prop);
	} finally {
		release();
	}
}

@Override
public <T> T get(IPropertySet.Prop<T> prop) {

	// Properties declared by AHSPoint are served from the point; any other typed property is
	// delegated to MerlinProps.
	if (!(prop instanceof TypedProp))
		return null;
	@SuppressWarnings("unchecked")
	TypedProp<T> pt = (TypedProp<T>) prop;

	if (AHSPoint.PROP_TYPES.has(pt))
		return d_ahsPoint.get(pt);

	return super.get(prop);
}

public void setLocation(ISchematicRoom rm, Vector3d normal, Point3d loc) {
	pause();
	set(AHSPoint.ROOM, rm);
	set(AHSPoint.LOCATION, loc);
	set(AHSPoint.ROOM_NORMAL, normal);
	resume();
}

public boolean isValid() {
	// Location is not checked; a room and a system are enough.
	return get(AHSPoint.ROOM)!=null && get(AHSPoint.AHS)!=null ;
}

public void reset() {
	// Only the placement values return to their defaults; AHS, type, flow rate and multiplier are
	// kept, so the next point inherits them.
	pause();
	set(AHSPoint.ROOM, (ISchematicRoom) AHSPoint.ROOM.defVal);
	set(AHSPoint.LOCATION, (Point3d) AHSPoint.LOCATION.defVal);
	set(AHSPoint.ROOM_NORMAL, (Vector3d) AHSPoint.ROOM_NORMAL.defVal);
	resume();
}

public void cancel() {
	reset();
}

/** Adds a named copy of the builder's point to the AHS zone points,
 * 	then fires {@link #COMPLETED}.
 * 	@param c */
public void create(Component c) {
	if (!isValid())
		return;
	// The clone is what gets added, so later edits or a reset of the builder cannot change the
	// queued point.
	final AHSPoint ahs = getAhsPoint().clone();
	
	AMerlinOp op = new AMerlinOp() {
		@Override
		public void run(EvdatorApp app, EvdatorData vd) {
			AHSRoot ahsRoot = vd.getComponentData(AHSFeature.GUID);
			if (ahsRoot == null)
				return;
			
			try (EvdatorData.WriteLock lock = vd.lockWrite()) {
				Undo.begin(Intl.intl("New AHS Zone Point") );
				
				// With an empty name, the type's generator makes the next name; a user-given name
				// is passed through the same type's generator to make it valid.
				String nextName = ahs.getName().isEmpty() ?
									ahsRoot.nextName(ahs.get(AHSPoint.TYPES)) :
									ahsRoot.getNameGenerator(ahs.get(AHSPoint.TYPES)).generateValidName(ahs.getName());
				ahs.setName(nextName);

				// The insert index equals the member count, so the point is appended after the
				// existing top-level members.
				AddObject.add(vd, ahsRoot, ahsRoot.getMembers().size(), new AHSPoint[] { ahs });

				Undo.end(vd);
			}
		}
	};
	
	UIHook.run(c, "AHSBuilder.create", op, 4);

	firePropChanged(COMPLETED);

}

//display of the AHSPoint
public static class Display extends APropsDisplay<AHSPointBuilder> {

public Display(ModelView mv) {
	super(mv);
}

/** Current Display being drawn is just a clone of the AHSPoint to help indicate it's future location.
 * 	<p>Looks for changes to <code>AHSPoint</code> location and room normal. */
@Override
protected Object[] getInterestingChanges() {
	return new Object[] { AHSPoint.LOCATION, AHSPoint.ROOM_NORMAL } ;
}

@Override
protected IMerlinGeomSrc constructGeom(AHSPointBuilder props) {
    // Gives no preview until both room and system are set.
    if (!props.isValid())
        return null;
	
	AHSPoint ahs = props.getAhsPoint().clone();
	// Name cleared and visibility forced on, so the preview draws even when the builder's point is
	// hidden.
	ahs.setName("");
	ahs.setVisible(true);
	return ahs;
}
}
}
