package evdator.feature.ducts;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.INameGenerator;
import evdator.data.SequentialNameGen;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/**
 * SegmentBuilder is a wrapper around a model and associated GUI controls for
 * assisting the user in creating {@link Segment Segments}.
 *
 */
public class SegmentBuilder extends MerlinProps implements IEventObserver, IDimensionLabelSrc {
   // Type ID values for value editor
   private static final String VALTYPE_JUNCTION_A = "JUNCA";
   private static final String VALTYPE_JUNCTION_B = "JUNCB";
   private static final String VALTYPE_NEW_WAYPOINT = "WAYPOINT";

   /**
    * Junction entry is done using {@link #d_valueEditor} (if the mouse
    * tracking in the Model View is used, this isn't needed).
    */
   protected ValueEditor d_valueEditor;

   /**
    * The Z location setting for new waypoints.
    *
    */
   public static final DisplayProp<UnitDouble> WAYPOINT_Z_LOCATION = DisplayProps.build(
      "WAYPOINT_Z_LOCATION",
      GeomUtil.GEOM_LEN_ZERO,
      Intl.intl("Z Location"),
      Intl.intl("The Z location for waypoints."),
      0).attrToProp();

   /**
    * The Object (within the event data) indicating that Segment creation has
    * finished.
    *
    * @see Events
    */
   public static final Object COMPLETED = new Object();
   /**
    * The current hovering end-point location.
    */
   private Point3d d_hoveringPoint;
   /**
    * The current hovering junction.  This value is <code>null</code> if
    * {@link #d_hoveringPoint} doesn't currently correspond to a Junction.
    */
   private Junction d_hoveringJunc;

   /**
    * The waypoint that the editor is currently working with.  This value
    * is <code>null</code> if no waypoint is active.
    */
   private SegmentWaypoint d_activeWaypoint;
   /**
    * The complete set of waypoints that the editor is currently managing.
    */
   private ArrayList<SegmentWaypoint> d_waypoints;

   /**
    * The model being built by this builder.
    */
   private final Segment d_segment = new Segment("");

   /**
    * Constructs a new SegmentBuilder.
    */
   public SegmentBuilder() {
      // The hover point starts at the origin, so a waypoint added before any mouse movement is
      // placed there.
      d_hoveringPoint = new Point3d(0, 0, 0);
      d_hoveringJunc = null;
      d_activeWaypoint = null;
      d_waypoints = new ArrayList<SegmentWaypoint>();

      // start listening for app data events
      EvdatorApp.getAppData().getEvents().addObserver(this);
   }

   /// queries
   private Junction getJunctionA()  {return get(Segment.JUNCTION_A);}
   private Junction getJunctionB()  {return get(Segment.JUNCTION_B);}

   /**
    * Initialized the value editor (as the mouse guide).
    */
   protected void initValueEditor(Component attachedComponent) {
      // Repeat calls keep the first editor and its attached component; the choices are registered
      // only once.
      if (d_valueEditor != null) // already initialized
         return;

      d_valueEditor = new ValueEditor(attachedComponent); // attach to given comp.
      // Edit notifications are wired up only when a subclass implements ValueEditor.IListener;
      // this class alone never receives them.
      if (this instanceof ValueEditor.IListener)
         d_valueEditor.addListener((ValueEditor.IListener) this); // notify us on edits

      d_valueEditor.addChoice(VALTYPE_JUNCTION_A, new ValueEditor.Choice(
         Intl.intl("Junction A"), new guiFormattedFld(new StringFormat(), null)));
      d_valueEditor.addChoice(VALTYPE_JUNCTION_B, new ValueEditor.Choice(
         Intl.intl("Junction B"), new guiFormattedFld(new StringFormat(), null)));
      d_valueEditor.addChoice(VALTYPE_NEW_WAYPOINT, new ValueEditor.Choice(
         Intl.intl("New Waypoint"), new guiFormattedFld(new StringFormat(), null)));

      // set initial edit type
      d_valueEditor.setValueType(VALTYPE_JUNCTION_A);
   }

   /**
    * Specifies which Junction (if any) is currently being hovered over.
    * This is be called when the mouse moves in the Model View.
    *
    * @param j any hovering Junction, or <code>null</code> if no 
    * 	Junction is being hovered over.
    */
   public void setHoveringJunction(Junction j) {
      // if hovering junction A itself...
      if (getJunctionA() != null && j == getJunctionA())
	 return; // ignore
      // Hovering Junction A itself is ignored above, so A can never also become B through
      // hovering.
      d_hoveringJunc = j;

      // no junction hovered after A is set
      if (j == null && getJunctionA() != null) { // need to enter waypoints
	 // activate waypoint entry
	 d_valueEditor.setValueType(VALTYPE_NEW_WAYPOINT);
	 
	 set(Segment.JUNCTION_B, null); // clear selected B

	 // add a waypoint if necessary
	 if (d_activeWaypoint == null)
	    addWaypoint();
      }
      // if we now have an AB segment, bind value editor to Junction B
      else if (j != null && getJunctionA() != null) {
	 // activate junction B entry
	 d_valueEditor.setValueType(VALTYPE_JUNCTION_B);
	 set(Segment.JUNCTION_B, d_hoveringJunc); // set hovering value

	 // remove the waypoint if it exists
	 if (d_activeWaypoint != null)
	    removeWaypoint();
      }

      // (nothing needs to be done while Junction A isn't set)
   }

   private void addWaypoint() {
      // All waypoints are taken out of the segment and the whole list is added back, so the
      // segment's waypoint children follow the order of d_waypoints.
      d_segment.removeAll(d_waypoints);

      d_activeWaypoint = new SegmentWaypoint("waypoint", d_hoveringPoint);
      d_activeWaypoint.setVisible(true);
      d_waypoints.add(d_activeWaypoint);

      d_segment.addAll(d_waypoints);
      // The display listens for CHILD_ADDED and rebuilds its preview when it fires.
      this.firePropChanged(EvdatorData.CHILD_ADDED);
   }

   private void removeWaypoint() {
      d_segment.removeAll(d_waypoints);

      // Only the active waypoint is dropped; earlier committed waypoints stay in place.
      d_waypoints.remove(d_activeWaypoint);
      d_activeWaypoint = null;

      d_segment.addAll(d_waypoints);
      this.firePropChanged(EvdatorData.CHILD_REMOVED);
   }

   /**
    * Specifies where the currently hovered location on the map is.
    *
    * @param point may be <code>null</code> to indicate that no hovering is taking
    * 	place.
    */
   public void setHoveringPoint(Point3d point) {
      // A null point is stored as is; an active waypoint keeps its last location in that case.
      d_hoveringPoint = point;

      // move active waypoint if we are editing a waypoint
      if (d_activeWaypoint != null && point != null) {
	 // The active waypoint follows the mouse; committed waypoints keep their last location.
	 d_activeWaypoint.set(SegmentWaypoint.LOCATION, d_hoveringPoint);
	 firePropChanged(SegmentWaypoint.LOCATION);
      }
   }

   /**
    * Commits the current location and makes it the active location.  The value
    * is committed against whatever hover is currently active (junction, 
    * horizontal distance, etc.)
    *
    * @return <code>true</code> if direction entry process is complete
    */
   public boolean commitLoc() {
      // pause updates
      pause();
      // The finally block makes every return below call resume(), matching the pause() above.
      try {

	 // need to commit junction A if possible
	 if (d_hoveringJunc != null && getJunctionA() == null) {
	    set(Segment.JUNCTION_A, d_hoveringJunc);
	    set(WAYPOINT_Z_LOCATION, new UnitDouble(d_hoveringJunc.getLocation().z, Geometry.LENGTH_UNIT)); // TODO : not sure if this is best.  may want to make that manual
	    // set new hover with nothing (clears junc B)
	    setHoveringJunction(null);
	    // Committing A also moves the editor to waypoint entry and creates the first waypoint at
	    // the hover point.
	    return false; // not complete
	 }
	 else if (d_hoveringJunc == null && getJunctionA() != null) { // add waypoint
	    // The waypoint that was following the mouse stays at its current spot, and a new active
	    // waypoint is started at the same hover point.
	    addWaypoint();
	    return false;
	 }
	 else if (getJunctionA() == null) { // nothing entered yet
	    return false;
	 }
	 else if (getJunctionB() != null) { // both junctions entered
	    // Reaching B is the only path that reports completion; B is set only by
	    // setHoveringJunction.
	    return true; // complete
	 }
	 else
	 { // sanity
	    // Reached when a junction is hovered, A is set and B is not; setHoveringJunction sets B in
	    // that case, so this should not occur.
	    assert false;
	    return false;
	 }
	 
      } finally { resume(); }
   }

   /**
    * Returns the default component to be used for a freshly-allocated segment.
    *
    * @return the default component, or <code>null</code> if the default
    * component was not in a good state (i.e. no components exist)
    */
   private DuctFlowElement getDefaultElement() {
      EvdatorData vd = EvdatorApp.getAppData();
      DuctFlowElementRoot elementRoot = vd
	 .getComponentData(DuctFlowElementData.GUID);
      // The result may be null when no flow elements exist, and callers store it unchanged.
      return elementRoot.getDefault();
   }

   @Override
   public void update(Events events) {
      // check for component updates and set duct to default if necessary
      IEventRecord<DuctFlowElement> rec = events.getEvents(DuctFlowElement.class);
      
      // When the segment's element has been removed, it is replaced with the default element,
      // which may itself be null.
      if (rec.getRemovedObjs().contains(d_segment.get(Segment.ELEMENT)))
	 set(Segment.ELEMENT, getDefaultElement());

      // if no component selected and we just got one, select the default
      else if (!rec.getAddedObjs().isEmpty()
	    && d_segment.get(Segment.ELEMENT) == null)
	 set(Segment.ELEMENT, getDefaultElement());
   }

   /**
    * Returns the Segment {@link #d_segment being built} by this builder.
    *
    * @return {@link #d_segment}, never <code>null</code>
    */
   public Segment getSegment() {
      // This is the live builder segment, not a copy; create() and the display clone it before
      // use.
      return d_segment;
   }

   /**
    * Returns the complete set of waypoints to be added to the segment.
    *
    * @return the {@link #d_waypoints set of waypoints}
    */
   public ArrayList<SegmentWaypoint> getWaypoints() {
      // This returns the live list, and reset() replaces it, so references taken before a reset no
      // longer track the builder.
      return d_waypoints;
   }

   @Override
   public <T> void set(IPropertySet.Prop<T> prop, T val) {
      // forward attributes to segment
      if (prop instanceof TypedProp
	    && Segment.PROP_TYPES.has((TypedProp) prop)) {
	 // guard against update events
	 if (!lock())
	    return;
	 // Segment properties are written to d_segment rather than to this property set. When lock()
	 // fails the value is dropped without an event.
	 try {
	    // The cast is unchecked but holds, because PROP_TYPES.has only accepts TypedProps that
	    // belong to Segment.
	    d_segment.set((TypedProp<T>) prop, val);
	    firePropChanged(prop);
	 } finally { release(); }
      }
      else
	 super.set(prop, val);
   }

   @Override
   public <T> T get(IPropertySet.Prop<T> prop) {
      // forward attrs to segment
      if (prop instanceof TypedProp
	    && Segment.PROP_TYPES.has((TypedProp) prop)) {
	 // Junction and element reads therefore come from d_segment, matching where set() writes them.
	 return d_segment.get((TypedProp<T>) prop);
      }
      return super.get(prop);
   }

   /**
    * Returns whether there is currently an {@link #d_activeWaypoint active
    * waypoint}.
    *
    * @return <code>true</code> if an active waypoint exists, <code>false</code>
    *	otherwise
    */
   public boolean hasActiveWaypoint() {
      return d_activeWaypoint != null;
   }

   /**
    * Determines whether this builder has collected enough information to 
    * {@link #create(Component) create} a Segment; if this method returns
    * <code>true</code>, then a model can now be created (i.e. 
    * {@link #create(Component)} can be called).
    *
    * @return <code>true</code> if our {@link #d_segment builder segment} has
    * 	a flow element and can be created, <code>false</code>
    * 	otherwise
    */
   public boolean isValid() {
      // Only a flow element is required, so a segment with no junctions or waypoints still counts
      // as valid.
      return get(Segment.ELEMENT) != null;
   }

   /// instructions
   /**
    * Deletes all junctions and waypoints and resets the builder.
    */
   public void reset() {
      // can't clear duct as it's used to instantiate the new duct (TBD : could store elsewhere until committal)

      set(Segment.JUNCTION_A, null);
      set(Segment.JUNCTION_B, null);

      // Old waypoints must come out of the segment before the list is replaced; otherwise they
      // would stay as children.
      d_segment.removeAll(d_waypoints);
      d_hoveringJunc = null;
      d_activeWaypoint = null;
      d_waypoints = new ArrayList<SegmentWaypoint>();

      // The value editor must already exist through initValueEditor, or this call throws.
      d_valueEditor.setValueType(VALTYPE_JUNCTION_A); // restart editor
   }

   /**
    * Finishes running creation by cancelling the process.
    */
   public void cancel() {
      reset();
   }

   /**
    * Finishes running creation and creates a new Segment from the
    * collected values.  To abort a creation in process, call
    * {@link #cancel()}.
    *
    * @param c parent component (used for GUI related creation
    * 	operations, e.g. running tool dialogs, showing error boxes, etc.) 
    */
   public void create(Component c) {
      if (!isValid())
         return;

      // The clone keeps later builder edits from changing the segment that gets queued for
      // creation.
      final Segment segment = getSegment().clone();
      final List<SegmentWaypoint> waypoints = new ArrayList<>(d_waypoints);

      // tell Merlin to create our new Segment and waypoints
      AMerlinOp op = new AMerlinOp() {
	 @Override
	 public void run(EvdatorApp app, EvdatorData md) {
	    DuctObjectRoot root = md.getComponentData(DuctObjectsData.GUID);
	    if (root == null)
	       return;

	    // The try-with-resources releases the write lock on every exit, including the early
	    // failure paths.
	    try (EvdatorData.WriteLock lock = md.lockWrite()) {
	       Undo.begin(Intl.intl("New Segment"));

	       // set name if one wasn't in segment originally
	       String nextName = segment.getName().isEmpty() ?
		  root.nextSegmentName() :
		  root.getSegmentNameGen().generateValidName(segment.getName());
	       // An empty name takes the root's next segment name; any other name goes through the
	       // generator so it ends up valid.
	       segment.setName(nextName);

	       // create name generator for waypoints
	       INameGenerator wpNameGen = new SequentialNameGen(Intl.intl("Waypoint"), 2);

	       // add waypoints
	       for (SegmentWaypoint wp : waypoints) {
		  // Each copy takes only the location from the builder's waypoint, as listed when create
		  // was called (the tool resets the builder before this op runs).
		  SegmentWaypoint wpClone = new SegmentWaypoint("", wp.getLocation());
		  wpClone.setVisible(true);
		  wpClone.setName(wpNameGen.nextName());
		  segment.add(wpClone);
	       }

	       // The new segment is appended after all existing members of the root.
	       AddObject.add(md, root, root.getMembers().size(),
		  new Segment[] { segment } );
	       Undo.end(md);
	    }
	 }
      };
      UIHook.run(c, "SegmentBuilder.create", //$NON-NLS-1$
	 op, 4);

      // close this session
      firePropChanged(COMPLETED); // Note : do we want to fire COMPLETED here?

   }

   // Implements IDimensionLabelSrc.getDimensions()
   public List<Pair<Point3d, Double>> getDimensions() {
      // The two extra slots are for Junctions A and B.
      List<Point3d> points = new ArrayList<Point3d>(getWaypoints().size() + 2);
      if (getJunctionA() != null) { points.add(getJunctionA().getLocation()); }
      for (SegmentWaypoint waypoint : getWaypoints()) { points.add(waypoint.getLocation()); }
      if (getJunctionB() != null) { points.add(getJunctionB().getLocation()); }
      // One point or none gives no span to measure.
      if (points.size() < 2) { return Collections.emptyList(); }

      // Each consecutive pair of points gives one midpoint and distance. For example, A, two
      // waypoints and B give 4 points and 3 labels.
      ArrayList<Pair<Point3d, Double>> dimensions = new ArrayList<Pair<Point3d, Double>>(points.size() - 1);
      for (int i = 0; i < points.size() - 1; i++) {
	 dimensions.add(Util3D.getMidpointAndDist(points.get(i), points.get(i + 1)));
      }
      return dimensions;
   }

   /**
    * Tracker for display of a SegmentBuilder.
    */
   public static class Display extends APropsDisplay<SegmentBuilder> {
      /**
       * Constructs the tracker.
       *
       * @param mv Model View
       */
      public Display(ModelView mv) {
	 super(mv);
      }

      @Override
      protected IMerlinGeomSrc constructGeom(SegmentBuilder builder) {
	 // With no flow element there is nothing to preview, so no geometry is built.
	 if (!builder.isValid())
	    return null;
	 Segment seg = builder.getSegment().clone();
	 // The preview copy has its name cleared, and it is never added to the model.
	 seg.setName("");
	 seg.setVisible(true);
	 for (SegmentWaypoint wp : builder.getWaypoints()) {
	    SegmentWaypoint wpClone = new SegmentWaypoint("", wp.getLocation());
	    wpClone.setVisible(true);
	    seg.add(wpClone);
	 }
	 return seg;
      }

      @Override
      protected IDisplayableTextSrc constructText(SegmentBuilder builder) {
	return builder.getLabelTextSrc(getModelView().getLengthUnits()[1], Color.GREEN);
      }

      @Override
      protected Object[] getInterestingChanges() {
	 // These match the properties and events fired by set(), addWaypoint, removeWaypoint and
	 // setHoveringPoint, so each change redraws the preview.
	 return new Object[] {
	    Segment.JUNCTION_A,
	    Segment.JUNCTION_B,
	    Segment.ELEMENT,
	    EvdatorData.CHILD_ADDED,
	    EvdatorData.CHILD_REMOVED,
	    SegmentWaypoint.LOCATION,
	    SegmentWaypoint.RELATIVE_ELEVATION
	 };
      }
   }

}
