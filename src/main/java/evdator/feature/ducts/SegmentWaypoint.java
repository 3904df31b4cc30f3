/*
 * Represents a named point stored in the LOCATION property under a parent Segment, with its level
 * and elevation derived from that Segment's level. Elevation relative to the level is converted to
 * and from absolute Z against the level's working Z. While in a domain it observes its parent
 * Segment's LEVEL changes and re-fires its own LEVEL event, so properties depending on LEVEL
 * refresh. Geometry is handed out as a WaypointGeom point whose drag handle writes a new point
 * back through setGeom into LOCATION. It reports no connections, and its connect and disconnect
 * calls do nothing.
 */
package evdator.feature.ducts;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.props.PropertyDefs;
import evdator.geom.Geometry;

public class SegmentWaypoint extends NamedMerlinObj
      implements Serializable, ISegmentObj, IDirectDependent<EvdatorData>,
      IEventObserver
{
   private static final long serialVersionUID = 1L;

   /**
    * Property table that inherits NamedMerlinObj's definitions; serialized values live in
    * d_properties, read by the first lambda and reset to an empty PropertySet by the second.
    */
   public static final PropertyDefs<SegmentWaypoint> PROP_TYPES = 
         PropertyDefs.defsInheritPropsOnly(
            SegmentWaypoint.class, PropertyDefs.serializedOnly(
               h -> ((SegmentWaypoint) h).d_properties,
               h -> ((SegmentWaypoint) h).d_properties = new PropertySet()),
            NamedMerlinObj.PROP_TYPES);
   

   
   /***************************************************************
    *** props
    *******************************/
   
   public static final DisplayProp<Boolean> ENABLED =
      PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
      .attrFireEvents((p, h) -> 
            h.changedEvt(p, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY))
      .attrFinish();
   
   /**
    * Raw user visibility flag, true by default; VISIBILITY is the derived value that also takes
    * ENABLED into account.
    */
   static final TypedProp<Boolean> STORED_VISIBILITY =
      TypedProps.build("SegmentWaypoint.VISIBILITY", true)
      .attrMarkers(EvdatorData.VISIBILITY_MARKER)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrSurrogateEquals(null)
      .attrFinish();
   
   /**
    * Derived through isVisible from STORED_VISIBILITY and ENABLED, both listed as dependencies so
    * a change to either refreshes it; setting it writes only STORED_VISIBILITY, which is also what
    * undo restores.
    */
   public static final DisplayProp<Boolean> VISIBILITY =
   PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
      .attrGetter(
            SegmentWaypoint::isVisible,
         Stream.of(STORED_VISIBILITY, ENABLED))
      .attrSetter(
            SegmentWaypoint::setVisible, null)
      .attrUndoPropRestore(false, SegmentWaypoint.STORED_VISIBILITY)
      .attrSurrogateEquals(null)
      .attrFinish();
   
   /**
    * Absolute position, the origin by default; a change fires a TOPOLOGY event.
    */
   public static final TypedProp<Point3d> LOCATION =
         TypedProps.build("SegmentWaypoint.LOCATION", Point3d.class, new Point3d())
         .attrStoreAsPlainOldData(PROP_TYPES)
         .attrFireEvents((p, h) -> h.changedEvt(p, EvdatorData.TOPOLOGY))
         .attrFinish();
   
   /**
    * Read-only and computed from the parent Segment with no property dependencies, so update()
    * fires its change event when the Segment's level moves.
    */
   public static final DisplayProp<Floor> LEVEL =
      PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
      .attrGetter(SegmentWaypoint::getLevel,
            Stream.empty())
      .attrFinish();

   /**
    * Derived from LEVEL and LOCATION, so it is refreshed when either changes.
    */
   public static final DisplayProp<UnitDouble> RELATIVE_ELEVATION =
         PROP_TYPES.storeAsWrapper(
               EvdatorData.RELATIVE_ELEVATION)
         .attrGetter(SegmentWaypoint::getRelativeElevation,
               Stream.of(LEVEL, LOCATION))
         .attrSetter(
               SegmentWaypoint::setRelativeElevation, null)
         .attrFinish();
   
   private PropertySet d_properties = new PropertySet();

   
   
   
   /***************************************************************
    *** Object
    *******************************/
   
   
   public SegmentWaypoint(String name, Point3d location) {
      super(name);
      
      set(LOCATION, location);
   }
   

   
   /***************************************************************
    *** access
    *******************************/
   
   public Segment getSegment() {
      // Returns null when there is no parent or the parent is not a Segment.
      return getParent() instanceof Segment seg ? seg : null;
   }

   
   @Override
   public Floor getLevel() {
      Segment segment = getSegment();
      // Null when the waypoint has no Segment parent or that Segment has no level.
      return segment != null ? segment.getLevel() : null;
   }


   @Override
   public double getLevelZ() {
      // Reports the waypoint's own absolute Z, not the floor's height.
      return get(LOCATION).z;
   }
   
   @Override
   public double[] getSetZBounds() {
      double z = getLocation().z;
      // A single point, so the lower and upper bounds are both its Z.
      return new double[] { z, z };
   }
   
   
   public Point3d getLocation() {
      return get(LOCATION);
   }

   
   public UnitDouble getRelativeElevation() {
      Floor level = getLevel();
      UnitDouble absElev = new UnitDouble(getLocation().z,
            Geometry.LENGTH_UNIT);
      // Without a level, the absolute Z is returned unchanged.
      if (level == null)
         return absElev;
      // Example: a location Z of 5 and a working Z of 3 give 2, in Geometry.LENGTH_UNIT.
      return absElev.sub(level.getWorkingZ());
   }
   

   public void setRelativeElevation(UnitDouble elev) {
      Point3d loc = getLocation();
      Supplier<UnitDouble> getNewZ = () -> {
         Floor level = getLevel();
         if (level == null)
            return elev;
         return level.getWorkingZ().add(elev);
      };
      // Inverse of getRelativeElevation: an elevation of 2 on a level with working Z 3 gives Z 5;
      // with no level the value is taken as absolute.
      UnitDouble newZ = getNewZ.get();
      set(LOCATION,
            new Point3d(loc.x, loc.y, newZ.get(Geometry.LENGTH_UNIT))
               );
   }

   
   
   
   
   /***************************************************************
    *** domain
    *******************************/
   
   @Override
   protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
      super.addToDomain(domain, parent);

      // Subscribes to LEVEL changes on Segments in the domain, so update() can re-fire this
      // waypoint's LEVEL event.
      domain.getEvents().addObserverInDomain(
         this, Segment.class, false, false,
            Segment.LEVEL);
   }

   
   @Override
   protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
      // The observer is removed before the superclass detaches the object, mirroring the order
      // used in addToDomain.
      domain.getEvents().removeObserverInDomain(this);
      
      super.removeFromDomain(domain, parent);
   }
   
   
   @Override
   public void update(Events events) {
      Segment seg = getSegment();
      // Only reacts when the changed Segment is this waypoint's own parent.
      if (seg != null && events.isChanged(seg, Segment.LEVEL))
         changedEvt(LEVEL);
   }
   
   
   
   
   /***************************************************************
    *** AMerlinObj
    *******************************/
   
   
   @Override
   public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
      return PROP_TYPES;
   }
   

   @Override
   public void setGeom(IGeomNode geom) {
      // Collapses the node to a single local geometry before applying it.
      setGeom(geom.flatten().getLocalGeom());
   }
   
   public void setGeom(IGeom geom) {
      // Updates are paused around the write. Geometry that is neither a WaypointGeom nor a Point
      // leaves LOCATION untouched.
      pauseUpdates();

      if (geom instanceof WaypointGeom nGeom)
         set(LOCATION, nGeom.loc);
      else if (geom instanceof Point point)
         set(LOCATION, point.loc);
      
      resumeUpdates();
   }
   
   
   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(getWaypointGeom());
   }
   
   
   private WaypointGeom getWaypointGeom() {
      return new WaypointGeom(getLocation());
   }
   
   
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      IGeomNode geom = getGeom();
      PropsBuilder qpnProps = new PropsBuilder();
      // Drawn as a black vertex of size 20.
      qpnProps.add(new IPrimProps.Vertex(Color.BLACK, 20.));
      
      return new DisplayGeom(geom, qpnProps);
   }

   
   @Override
   public boolean isVisible() {
      // Visible only when the stored flag and ENABLED are both true.
      return get(STORED_VISIBILITY) && get(ENABLED);
   }
   
   @Override
   public void setVisible(boolean visible) {
      set(STORED_VISIBILITY, visible);
   }

   
   
   
   
   /***************************************************************
    *** ISchematicObject
    *******************************/
   
   @Override
   public Collection<? extends ISchematicObj> getConnections() {
      return Collections.emptyList();
   }
   
   
   @Override
   public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
      // Always reports room for more connections, while connectTo and disconnectFrom do nothing
      // and getConnections stays empty.
      return true;
   }
   
   
   @Override
   public void disconnectFrom(ISchematicObj conn) {}
   
   @Override
   public void connectTo(ISchematicObj conn) {}

   
   /**
    * Always reports success.
    */
   @Override
   public boolean updateTopo() { return true; }
   
   
   
   
   
   /***************************************************************
    *** impl
    *******************************/
   
   
   
   private static class WaypointGeom extends Point {
      private static final long serialVersionUID = 8317140899487626475L;

      public WaypointGeom(Point3d loc) {
         super(loc);
      }
      
      /**
       * Each waypoint point offers exactly one drag handle.
       */
      public void generateManipHandles(Consumer<? super IHandle> handles) {
         handles.accept(new WaypointManipHandle(this));
      }
      

      /**
       * Points derived from this one stay WaypointGeoms, so they keep the waypoint handle.
       */
      public Point newPoint(Point3d loc) {
         return new WaypointGeom(loc);
      }
   }

   
   // handle
   private static class WaypointManipHandle implements IHandle  {

      private WaypointGeom geom;

      public WaypointManipHandle(WaypointGeom geom) {
         this.geom = geom;
      }
      
      
      @Override
      public boolean equals(Object obj) {
         return obj == this || obj instanceof WaypointManipHandle;
      }

      public IGeomNode getGeom() {
         return GeomNodeUtil.newNode(geom);
      }

      
      public Pair<SnapMode, IIsectFilter> getPickFilter() {
         return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
      }

      
      public ISnapConstraint getConstraint(Point3d handleLoc) {
         // Constrains dragging to a plane with normal (0,0,1) and offset -z, taken from the
         // geometry's current Z.
         return new PlanarConstraint(new Plane3d(0,0,1,-geom.loc.z));
      }

      
      public void begin(Point3d handleLoc, ISnapConstraint constraint) {
      }

      
      @Override
      public Object modify(IsectInfo constraintInfo, Point3d newLoc)
            throws ManipException {
         // Each drag step replaces the held geometry with a new point at the snapped location;
         // begin does nothing, and end returns whatever modify last stored.
         geom = new WaypointGeom(newLoc);
         return geom;
      }

      @Override
      public Object end() {
         return geom;
      }
   }


   @Override
   protected Optional<AMerlinObj.NameInfo> getNameInfo() {
      // Supplies no naming information.
      return Optional.empty();
   }
}
