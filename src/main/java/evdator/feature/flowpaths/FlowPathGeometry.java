/*
 * Builds and edits the 3D geometry of a flow path: two end caps (an octahedron when exterior, a
 * sphere otherwise) and a line segment between the two connection points. Each cap shape is built
 * once at unit size, cached in two shared maps keyed by half and edge options, and then placed at
 * a connection by getEndcapShape. getRenderData pairs the geometry with display properties added
 * in the same order the constructor adds the shapes. Drag handles build a whole new
 * FlowPathGeometry from the geometry they started with. They snap an end to room walls, floors or
 * the room below through snap constraints that query the app data under its read lock.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedFunction;
import thunderheadeng.util.CachedPredicate;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.mv.tools.RoomSnapConstraint;

/**
 * A geometry group whose children are, in order, the begin cap, the end cap and the connecting
 * segment. All fields are final, so an edit made by a handle or by transform always produces a new
 * instance instead of changing this one.
 */
public class FlowPathGeometry extends GeomGroup {
   
   private static final long serialVersionUID = 1L;

   /**
    * Used only for the connecting segment in getRenderData, which keeps the boundary edge colour
    * and width from the app's display properties but replaces their stipple with this one.
    */
   public static final int DOTTED_STIPPLE = IPrimProps.Edge.makeStipple(4, (short)0xf0f0);

   /**
    * The handles make begin the top of a vertical path, and for an exterior path they set begin
    * and end to the same wall connection.
    */
   public final FlowPath.Connection begin;
   public final FlowPath.Connection end;
   /**
    * Records how the path was first connected; UnSet makes isDesiredExterior fall back to
    * d_isExterior.
    */
   private final FlowPathInitConnection d_initType;
   /**
    * Chooses the cap shape (octahedron when true, sphere when false) both here and in handle
    * previews.
    */
   private final boolean d_isExterior;
   private final boolean d_isVertical;
   
   /**
    * Scale applied to the unit cap shapes; the snap constraints also use it, plus 1.0e-6, as the
    * search radius around a cursor point.
    */
   private final double d_size;
   /**
    * Unit shapes are shared by every instance and every thread; computeIfAbsent on a synchronized
    * map runs the builder under the map's lock, so each key is built once.
    */
   static final private Map<UnitShapeKey, IGeom> s_unitSpheres = 
          Collections.synchronizedMap(new HashMap<>());
   static final private Map<UnitShapeKey, IGeom> s_unitOctahedrons =
          Collections.synchronizedMap(new HashMap<>());
   
   /**
    * The child shapes must be generated before the fields are assigned because they are passed to
    * the group constructor; this constructor always asks for the connecting segment.
    */
   public FlowPathGeometry(FlowPathInitConnection initType,
                           FlowPath.Connection begin, FlowPath.Connection end,
                           boolean isExterior, boolean isVertical, double size) {
      super(generateGeoms(begin, end, isExterior, size, true));
      d_initType = initType;
      this.begin = begin;
      this.end = end;
      d_isExterior = isExterior;
      d_isVertical = isVertical;
      d_size = size;
   }
   
   /**
    * Chooses the drag handles from the desired shape: one full begin handle for an exterior path,
    * two full handles for a horizontal path, and a top-half begin handle plus a BottomHandle for a
    * vertical path.
    */
   public void generateManipHandles(Consumer<? super IHandle> handles) {
      if(isDesiredExterior()) {
         handles.accept(new Handle(this, true, false));
      } else {
         // An undecided verticality (empty Optional) is treated as vertical when choosing handles.
         Boolean vertical = isDesiredVertical().orElse(true);
         if(vertical) {
            handles.accept(new Handle(this, true, true));
            handles.accept(new BottomHandle(this));
         } else {
            handles.accept(new Handle(this, true, false));
            handles.accept(new Handle(this, false, false));
         }
      }
   }

   /**
    * The stored init type takes priority; only when it is UnSet does the constructor's exterior
    * flag decide.
    */
   private boolean isDesiredExterior() {
      if(d_initType.equals(FlowPathInitConnection.UnSet)) {
         return d_isExterior;
      } else {
         return d_initType.equals(FlowPathInitConnection.IntExt);
      }
   }

   /**
    * Three states: false when built as non-vertical, true when vertical and both ends lie on room
    * components, and empty (undecided) when vertical but either end has no component, as after
    * transform.
    */
   public Optional<Boolean> isDesiredVertical() {
      if(!d_isVertical) {
         return Optional.of(false);
      } else {
         return (begin.comp() != null && end.comp() != null)
            ? Optional.of(true)
            : Optional.empty();
      }
   }
    
   /**
    * Returns the node for this group and a property list whose entries must line up with the
    * group's children: faces and edges for the begin cap, the same for the end cap, then one
    * dotted edge entry for the segment.
    */
   public Pair<IGeomNode, IPropsSrc> getRenderData(FlowPath fp, IMerlinDispProps appProps)
   {
      IGeomNode geom = GeomNodeUtil.newNode(this);
      PropsBuilder pb = new PropsBuilder();
      final Color edgeColor = fp.getColor().darker();
      if(d_isExterior) {
         // This matches the cached key that generateGeoms uses (whole shape, edges on), so its
         // face and edge prim counts equal those of each placed cap.
         IGeom shape = generateOctahedron(Optional.empty(), true);
         final int faces = shape.getNumPrims(1);
         final int edges = shape.getNumPrims(2);
         pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
         pb.add(new IPrimProps.Edge(edgeColor, 1, IPrimProps.DEF_STIPPLE, 0), edges);

         // Repeated because the group holds two caps of the same shape, one per connection.
         pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
         pb.add(new IPrimProps.Edge(edgeColor, 1, IPrimProps.DEF_STIPPLE, 0), edges);
      } else {
         IGeom shape = generateSphere(Optional.empty(), true);
         final int faces = shape.getNumPrims(1);
         final int edges = shape.getNumPrims(2);
         pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
         pb.add(new IPrimProps.Edge(edgeColor, 1, IPrimProps.DEF_STIPPLE, 0), edges);

         pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
         pb.add(new IPrimProps.Edge(edgeColor, 1, IPrimProps.DEF_STIPPLE, 0), edges);
      }
      // Last entry, covering the begin-to-end line segment added by generateGeoms.
      IPrimProps edgeProps = appProps.getEdgeProps(fp,
                                IMerlinDispProps.SchematicType.BOUNDARY, null, 1.0f);
      pb.add(new IPrimProps.Edge(edgeProps.getColor(),
                                 edgeProps.getEdgeWidth(),
                                 DOTTED_STIPPLE, 0));
      
      EnumSet<FlowPathDispProps.Options> fpOptions = 
            appProps.get(FlowPathDispProps.OPTIONS);
      // Optionally appends the flow area geometry as a second node, coloured separately; it is
      // skipped when that geometry is empty or the path has an empty name.
      if(fpOptions.contains(FlowPathDispProps.Options.SHOW_AREA_CALCULATION)) {
         Pair<UnitDouble, IGeom> mi = fp.getMultiplierInfo();
         if(!mi.v2.isEmpty(true) && !fp.getName().equals("")) {
            List<IGeomNode> nodes = new ArrayList<>(2);
            nodes.add(geom);
            nodes.add(GeomNodeUtil.newNode(mi.v2));
            geom = GeomNodeUtil.newNode(nodes);
            final int numEdges = mi.v2.getNumPrims(2);
            final int numFaces = mi.v2.getNumPrims(1);
            // The area geometry is expected to be either outlines or faces, never both, so exactly
            // one property entry follows.
            assert (numEdges != 0) ^ (numFaces != 0);
            if(numEdges != 0) {
               pb.add(new IPrimProps.Edge(FlowPathDispProps.FLOW_AREA_COLOR, 5, IPrimProps.DEF_STIPPLE, 0), numEdges);
            }
            if(numFaces != 0) {
               pb.add(new IPrimProps.Face(FlowPathDispProps.FLOW_AREA_COLOR, null, 0), numFaces);
            }
         }
      }

      return new Pair<>(geom, pb.finalizeProps());
   }
   
   /**
    * Produces the child list in the fixed order begin cap, end cap, then (when connectEndpoints is
    * set) the segment; getRenderData relies on this order.
    */
   private static List<IGeom> generateGeoms(FlowPath.Connection begin, FlowPath.Connection end,
                                            boolean isExterior, double size,
                                            boolean connectEndpoints)
   {
      List<IGeom> geoms = new ArrayList<>();
      geoms.add(getEndcapShape(isExterior, begin, size, Optional.empty(), true));
      geoms.add(getEndcapShape(isExterior, end, size, Optional.empty(), true));
      if(connectEndpoints) {
         LineSeg lineGeom = new LineSeg(begin.p(), end.p());
         geoms.add(lineGeom);
      }
      return geoms;
   }

   /**
    * Places a cached unit cap at a connection by composing a translation to the connection point,
    * an orientation from a plane built on the connection's normal, and a uniform scale by size.
    * For example, with size 2 a sphere cap (unit radius 0.4) ends up with radius 0.8. whichHalf is
    * empty for the whole shape, true for the top half and false for the bottom half.
    */
   static private IGeom getEndcapShape(boolean isExterior,
                                       FlowPath.Connection conn, double size,
                                       Optional<Boolean> whichHalf,
                                       boolean includeEdges) {
      IGeom endCapShape = isExterior
         ? generateOctahedron(whichHalf, includeEdges)
         : generateSphere(whichHalf, includeEdges);
      ITransform xform = TransformUtil.translate(conn.p());
      xform = xform.concatenate(new MatrixXform(
                 Util.getLocalToWorldXform(
                    new Plane3d(conn.normal(), GeomConstants.PNT3D_ORIGIN))));
      xform = xform.concatenate(TransformUtil.scale(size, size, size));
      return endCapShape.transform(xform.getInfo(), 0);
   }
   
   /**
    * Cache key for the unit shapes. Record equality compares the Optional by value, so there are
    * at most six distinct keys: three half choices times the edge flag.
    */
   private record UnitShapeKey(Optional<Boolean> topHalf, boolean edges) { }
   
   /**
    * Builds a unit sphere of radius 0.4 from latitude rings, first with y as the pole axis and
    * then rotated so the pole lies along z. The top and bottom halves both include the equator
    * ring, so they meet without a gap.
    */
   private static IGeom generateSphere(Optional<Boolean> whichHalf, boolean edges) {
  	  return s_unitSpheres.computeIfAbsent(new UnitShapeKey(whichHalf, edges), key -> {
         final boolean includeTop = key.topHalf.orElse(true);
         final boolean includeBottom = !key.topHalf.orElse(false);
         final int fullStacks = 6; // Number of latitudinal slices in the sphere
         final int slices = 6;    // Number of longitudinal slices

         // Ring i sits at phi = PI*(i+1)/6. The whole sphere uses rings 0..4 (phi from PI/6 to
         // 5PI/6) plus two poles, giving 32 vertices. The top half uses rings 0..2 and the bottom
         // half rings 2..4, each with one pole, giving 19 vertices.
         int stackBegin = 0;
         int stackEnd = fullStacks-1;
         if(key.topHalf.isPresent())
         {
            if(key.topHalf.get()) {
               stackEnd = fullStacks / 2;
            } else {
               stackBegin = fullStacks / 2 - 1;
               assert stackBegin >= 0;
            }
         }
         double size = 0.4;
         List<Point3d> verts = new ArrayList<>();
         // The top pole, when present, is vertex 0, so the ring vertices start at index 1; the
         // bottom pole, when present, is always the last vertex.
         if(includeTop) { verts.add(new Point3d(0.0, size, 0.0)); }
         for(int i = stackBegin; i < stackEnd; i++) {
            // from [0, PI]
            final double phi = Math.PI * ((i+1) / (double)fullStacks);
            for(int j = 0; j < slices; j++) {
               // from [0, 2*PI]
               final double theta = 2.0*Math.PI * (j / (double)slices);
               Point3d pt = new Point3d(
                       Math.cos(theta)*Math.sin(phi)*size,
                       Math.cos(phi)*size, // up
                       Math.sin(theta)*Math.sin(phi)*size);
               verts.add(pt);
            }
         }
         if(includeBottom) { verts.add(new Point3d(0.0, -size, 0.0)); }

         List<Integer> triFaceIndices = new ArrayList<>();
         List<Integer> creaseSegIndices = new ArrayList<>();
         // concentric bottom/top-most stack
         for(int i = 0; i < slices; i++) {
            if(includeTop) {
               final int t0 = 0;
               final int t1 = ((i+1) % slices) + 1;
               final int t2 = i+1;
               triFaceIndices.addAll(Arrays.asList(t0, t1, t2));
               creaseSegIndices.addAll(Arrays.asList(t0, t1, t2, t0));
            }
            if(includeBottom) {
               // The last ring starts at verts.size()-1-slices. For the whole sphere that is
               // 32-1-6 = 25, so the ring is indices 25..30 and the pole is 31.
               final int b0 = i + verts.size() - 1 - slices;
               final int b1 = ((i+1) % slices) + verts.size() - 1 - slices;
               final int b2 = verts.size() - 1;
               triFaceIndices.addAll(Arrays.asList(b0, b1, b2));
               creaseSegIndices.addAll(Arrays.asList(b0, b1, b2, b0));
            }
         }

         // interior stacks
         final int voffset = includeTop ? 1 : 0;
         // Each band between consecutive rings becomes two triangles per slice. The whole sphere
         // has 4 bands and 6+6+48 = 60 triangles; a half has 2 bands and 30 triangles.
         for(int j = stackBegin; j < stackEnd-1; j++) {
            final int joffset = j-stackBegin;
            final int j0 = joffset * slices + voffset;
            final int j1 = (joffset+1) * slices + voffset;
            for(int i = 0; i < slices; i++) {
               final int i0 = j0 + i;
               final int i1 = j0 + ((i + 1) % slices);
               final int i2 = j1 + ((i + 1) % slices);
               final int i3 = j1 + i;
               
               triFaceIndices.addAll(Arrays.asList(i0, i1, i2));
               triFaceIndices.addAll(Arrays.asList(i2, i3, i0));
               
               creaseSegIndices.addAll(Arrays.asList(i0, i1, i1, i2, i2, i3, i3, i0));
            }
         }
         
         IGeom sphere = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(triFaceIndices),
                                 (byte)2, 4);
         IGeom finalGeom;
         if(!key.edges) {
            finalGeom = sphere;
         } else {
            // The outline mesh reuses the same vertex list with the pair-wise crease indices, so
            // it matches the faces exactly.
            IGeom creases = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(creaseSegIndices),
                                     (byte)1, 0);
            finalGeom = new GeomGroup(Arrays.asList(sphere, creases));
         }
         // A rotation of PI/2 about x turns the y pole axis into z, matching the octahedron, whose
         // top is at +z, so "top half" means the same side for both shapes.
         ITransform rot90 = TransformUtil.rotate(1.0, 0.0, 0.0, Math.PI/2.0);
         return finalGeom.transform(rot90.getInfo(), 0);
      });
   }

   /**
    * Builds a unit octahedron with half-extent 0.5: four equator points on the x and y axes plus
    * the +z and/or -z apex. The whole shape has 6 vertices and 8 triangles; a half has 5 vertices
    * and 4 triangles.
    */
   private static IGeom generateOctahedron(Optional<Boolean> whichHalf,
                                           boolean includeEdges)
   {
  	  return s_unitOctahedrons.computeIfAbsent(new UnitShapeKey(whichHalf, includeEdges), key -> {
         final boolean includeTop = key.topHalf.orElse(true);
         final boolean includeBottom = !key.topHalf.orElse(false);
         final double size = 0.5;
         Point3d top = new Point3d(0, 0, size);
         Point3d bot = new Point3d(0, 0, -size);
         Point3d ly = new Point3d(0, size, 0);
         Point3d lx = new Point3d(size, 0, 0);
         Point3d v1 = lx;
         Point3d v2 = ly;
         Point3d v3 = Util3D.scale(lx, -1.0);
         Point3d v4 = Util3D.scale(ly, -1.0);

         // set up verts
         List<Point3d> verts = new ArrayList<>(6);
         verts.addAll(List.of(v1, v2, v3, v4));
         // Apex indices stay -1 when their half is excluded; they are only used under the matching
         // include flag.
         int itop = -1;
         int ibot = -1;
         if(includeTop) {
            itop = verts.size();
            verts.add(top);
         }
         if(includeBottom) {
            ibot = verts.size();
            verts.add(bot);
         }

         // set up tris
         List<Integer> ixes = new ArrayList<>();
         TriConsumer<Integer, Integer, Integer> addTri = (a, b, c) -> {
            ixes.add(a);
            ixes.add(b);
            ixes.add(c);
         };
         // fan out around the top + bottom
         for(int i = 0; i < 4; i++) {
            final int j = (i+1)%4;
            if(includeTop) {
               addTri.accept(itop, i, j);
            }
            if(includeBottom) {
               addTri.accept(ibot, j, i);
            }
         }

         Mesh m = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(ixes), (byte)2, 4);
         if(!key.edges) {
            return m;
         } else {
            // Edges come from the mesh's own outline generation rather than a hand-built crease
            // list as in the sphere.
            Mesh outlines = m.generateOutlines();
            return new GeomGroup(Arrays.asList(m, outlines));
         }
      });
   }
   
   /**
    * An identity transform returns this instance. Otherwise points and normals are transformed
    * into a new instance with the same type, flags and size. The room and wall of each connection
    * are set to null, so isDesiredVertical of a transformed vertical path becomes empty.
    */
   @Override
   public IGeom transform(TransformInfo ti, int options) {
      if (ti.isIdentity()) {
         return this;
      } else {
         ITransform.ITransformer xformer = ti.getTransformer();
         return new FlowPathGeometry(d_initType,
                  new FlowPath.Connection(xformer.transformNew(begin.p()),
                                 xformer.transformNew(begin.normal()),
                                 null, null),
                  new FlowPath.Connection(xformer.transformNew(end.p()),
                                 xformer.transformNew(end.normal()),
                                 null, null),
                  d_isExterior, d_isVertical, d_size);
      }
   }
   
   /**
    * Base for drag handles. Every modify call rebuilds from the geometry the handle was created
    * with, so successive drag steps never compound; d_geom holds only the latest result for
    * previews and end().
    */
   static private abstract class AHandle implements IHandle {
      protected final boolean d_isBegin;
      /**
       * Replaced on each modify; getGeom draws the preview cap from it, so the cap follows the
       * drag.
       */
      private FlowPathGeometry d_geom;
      /**
       * Fixed at construction; sizes, the other connection and the projection planes all come from
       * it, not from the latest drag result.
       */
      private final FlowPathGeometry d_originalGeom;
      private final boolean d_halfOnly;
      
      public AHandle(FlowPathGeometry geom, boolean isBegin, boolean halfOnly) {
         d_geom = geom;
         d_originalGeom = geom;
         d_isBegin = isBegin;
         d_halfOnly = halfOnly;
      }
      
      /**
       * Two handles are equal when they have the same concrete class and the same end, regardless
       * of which geometry they manipulate; hashCode uses the same two inputs to stay consistent.
       */
      @Override
      public boolean equals(Object obj) {
         boolean result;
         if(obj == this) {
            result = true;
         } else if(obj == null || !getClass().equals(obj.getClass())) {
            result = false;
         } else {
            AHandle handle = (AHandle)obj;
            result = (d_isBegin == handle.d_isBegin);
         }
         return result;
      }

      @Override
      public int hashCode() {
         return 31 * getClass().hashCode() + Boolean.hashCode(d_isBegin);
      }
      
      /**
       * Previews only this handle's cap, without edges. With halfOnly, the begin handle shows the
       * top half and the end handle the bottom half, as used for vertical paths.
       */
      public IGeomNode getGeom()
      {
         boolean showEdges = false;
         IGeom geom = getEndcapShape(
                  d_geom.d_isExterior, d_isBegin ? d_geom.begin : d_geom.end,
                  d_geom.d_size,
                  d_halfOnly
                     ? Optional.of(d_isBegin)
                     : Optional.empty(),
                     showEdges);
         return GeomNodeUtil.newNode(geom);
      }

      protected double getSize() { return d_originalGeom.d_size; }
      
      /**
       * The end not being dragged, taken from the original geometry so it stays fixed during the
       * whole drag.
       */
      protected FlowPath.Connection getOtherConn() {
         return d_isBegin ? d_originalGeom.end : d_originalGeom.begin;
      }
      
      /**
       * Returns a plane through either this handle's connection or the other one, facing
       * projectionDir; a null direction falls back to a plane facing +z.
       */
      protected Plane3d getProjectionPlane(Vector3d projectionDir,
                                           boolean alignWithThisConn)
      {
         FlowPath.Connection base = alignWithThisConn
               ? (d_isBegin ? d_originalGeom.begin : d_originalGeom.end)
               : (d_isBegin ? d_originalGeom.end   : d_originalGeom.begin);
         if(projectionDir != null) {
            return new Plane3d(projectionDir, base.p());
         } else {
            return new Plane3d(GeomConstants.VEC3D_ZPOS, base.p());
         }
      }
      
      protected boolean isDesiredExterior() { return d_originalGeom.isDesiredExterior(); }
      protected abstract FlowPathGeometry modifyImpl(FlowPathGeometry previous,
                                                     IsectInfo constraintInfo,
                                                     Point3d snappedPos) throws ManipException;
     
      protected Optional<Boolean> isDesiredVertical() {
         return d_originalGeom.isDesiredVertical(); }

      @Override
      public void begin(Point3d handleLoc, ISnapConstraint constraint) { }

      @Override
      public Object modify(IsectInfo constraintInfo, Point3d newLoc)
         throws ManipException
      {
         // Always starts from d_originalGeom, not the previous d_geom, so each cursor position is
         // evaluated independently.
         d_geom = modifyImpl(d_originalGeom, constraintInfo, newLoc);
         return d_geom;
      }

      @Override
      public Object end() { return d_geom; }
      
   }
   
   /**
    * Handle for a begin or end cap that snaps onto walls (horizontal or exterior) or onto floors
    * and ceilings (vertical), and rebuilds the path from the component hit.
    */
   static private class Handle extends AHandle {
      
      public Handle(FlowPathGeometry geom, boolean point1, boolean halfOnly) {
         super(geom, point1, halfOnly);
      }

      /**
       * The constraint depends on the original geometry: a decided vertical path snaps only to
       * floors and ceilings, an exterior path to unshared walls, and everything else to walls that
       * validate against the other end. It returns null when there is no app data.
       */
      @Override
      public ISnapConstraint getConstraint(Point3d handleLoc) {
         Optional<Boolean> vertical = isDesiredVertical();
         if(vertical.orElse(false)) {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return null; }
            return getVerticalConstraint(vd);
         } else if(isDesiredExterior()) {
            return new ExteriorConstraint();
         } else {
            return new ConnectionConstraint();
         }
      }
      
      private ISnapConstraint getVerticalConstraint(EvdatorData vd) {
         Predicate<IsectInfo> snapFilter = getVerticalSnapFilter(vd);
         return new RoomSnapConstraint(vd, null, getVerticalRoomFilter(), snapFilter);
      }
      
      /**
       * Accepts a hit only when it has a face normal and lies on a room; the room test runs under
       * the read lock. The cached predicate keeps repeated tests of the same hit from redoing the
       * room search.
       */
      private Predicate<IsectInfo> getVerticalSnapFilter(EvdatorData vd) {
         return new CachedPredicate<>(isect -> {
            if(isect.getFaceNormal == null) {
               return false;
            } else if(isect.obj instanceof ISchematicRoom) {
               ISchematicRoom room = (ISchematicRoom)isect.obj;
               try(EvdatorData.ReadLock lock = vd.lockRead()) {
                  return testVerticalLoc(vd, room, isect.isectPoint);
               }
            } else {
               return false;
            }
         });
      }
      
      /**
       * Decides whether point p in room could be a vertical endpoint whose interior/exterior
       * classification matches the desired one.
       */
      private boolean testVerticalLoc(EvdatorData vd, ISchematicRoom room, Point3d p) {
         boolean desiredExterior = isDesiredExterior();
         // instant exterior flow-path endpoint for exterior rooms
         if(desiredExterior && room.getType().hasWalls) {
            return true;
         } else {
            // check that this is a valid vertical location
            GeomUtil.FindResult roomBelow = FlowPathUtil.findRoomBelow(vd, room, p, Predicates.alwaysTrue(),
                                                              Double.MAX_VALUE);
            Pair<ISchematicRoom, ISchematicRoom> zones = FlowPath.getZones(
                     room, roomBelow != null ? roomBelow.room : room, null, null, true);
            if(zones.equals(FlowPath.INVALID_ZONES)) {
               return false;
            } else {
               boolean exterior = FlowPath.isExterior(zones);
               return exterior == desiredExterior;
            }
         }
      }
      
      /**
       * Limits vertical snapping to ceiling and floor components, so walls never take part.
       */
      private BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> getVerticalRoomFilter() {
         // only floors and ceilings
         return (room, component) -> (
                  (component instanceof ISchematicRoom.ICeilingComponent)
                  || (component instanceof ISchematicRoom.IFloorComponent));
      }
      
      /**
       * Snapping for exterior paths: the end must land on a wall of a room whose type has walls,
       * at a point no other room shares. When verticality is still undecided, a vertical floor
       * location is also allowed.
       */
      private class ExteriorConstraint implements ISnapConstraint {
         @Override
         public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress,
               Vector3d viewDir, Point3d rayBegin, Vector3d rayDir)
         {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return null; }
            // Intersects the pick ray with a plane through the other connection that faces the
            // view direction, then snaps that point. It returns null on no intersection or no
            // snap.
            Plane3d projPlane = getProjectionPlane(viewDir, false);
            Point3d isect = Inter3D.rayPlaneIntersection(
                  rayBegin, rayDir, projPlane, 1e-09);
            if(isect == null) { return null; }
            Collection<IsectInfo> isects = snapPoint(validateProgress, isect);
            if(isects.isEmpty()) { return null; }
            return new Pair<>(isect, isects);
         }
         
         /**
          * Reports whether some room other than the given one has a found point within 1.0e-6 of
          * p. The first such match throws CancellationException to stop the search early; the read
          * lock is released by try-with-resources as the exception leaves the block.
          */
         private boolean isSharedLocation(EvdatorData vd, Runnable validateProgress,
                                          ISchematicRoom room, Point3d p) 
         {
            try {
               try(EvdatorData.ReadLock lock = vd.lockRead()) {
                  GeomUtil.findRooms(vd, p, 1, false, validateProgress,
                     fr -> {
                        if(fr.room != room) {
                           if(fr.p.epsilonEquals(p, 1.0e-6)) {
                              throw new CancellationException();
                           }
                        }
                     });
               }
            } catch(CancellationException e) {
               return true;
            }
            return false;
         }
         
         @Override
         public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return List.of(); }
            try(EvdatorData.ReadLock lock = vd.lockRead()) {
               List<GeomUtil.FindResult> results = new ArrayList<>();
               // search for any wall we intersect with
               GeomUtil.findRooms(vd, validateProgress, p, getSize() + 1.0e-6, 0, false,
                  zone -> zone.getType().hasWalls,
                  new TypeFilter(ISchematicRoom.IWallComponent.class),
                  results::add);
               // Nearest wall hits come first, so the first snap returned is the closest.
               results.sort((search1, search2) -> Double.compare(
                                  search1.p.distanceSquared(p), search2.p.distanceSquared(p)));
               validateProgress.run();

               // if we find any, make sure this isn't a shared location
               Function<GeomUtil.FindResult, FlowPath.Connection> toConnection =
                  new CachedFunction<>(roomLoc -> {
                     validateProgress.run();
                     assert(roomLoc.getWall().isPresent());
                     return isSharedLocation(vd, validateProgress,
                                             roomLoc.room, roomLoc.p)
                        ? null
                        : new FlowPath.Connection(roomLoc.p, roomLoc.faceNormal, roomLoc.room,
                                         roomLoc.getWall().orElse(null));
                  });
               Supplier<Stream<IsectInfo>> getIsects = () -> {
                  return results.stream().map(toConnection)
                           .filter(newConn -> newConn != null)
                           .map(conn -> {
                              validateProgress.run();
                              return toIsect(conn);
                           });
               };

               Collection<IsectInfo> result = theUtil.asCollection(getIsects);
               if(!result.isEmpty()) { return result; }
               
               // now it's possible that we're trying to snap to a vertical location.
               // if the user can switch to vertical, give them a shot at snapping to
               // vertical, even if the user hasn't moved their cursor enough to specify
               // verticality.
               Optional<Boolean> vertical = isDesiredVertical();
               // Only when verticality is undecided does an empty wall result fall through to the
               // floor/ceiling constraint, using the same point.
               if(vertical.isEmpty()) {
                  ISnapConstraint verticalConstraint = getVerticalConstraint(vd);
                  return verticalConstraint.snapPoint(validateProgress, p);
               }
               // if we make it this far without result, no intersection
               return List.of();
            }
         }
         
        @Override
        public Collection<IsectInfo> snapPoint(Runnable validateProgress,
                                               Collection<IsectInfo> snaps, Vector3d projectionDir)
        {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return List.of(); }

            // check walls, and floor/ceiling when verticality is still open
            Optional<Boolean> vertical = isDesiredVertical();
            // When verticality is decided, the vertical test always fails, so only wall hits can
            // pass.
            Predicate<IsectInfo> verticalTester = vertical.isEmpty()
                  ? getVerticalSnapFilter(vd) : Predicates.alwaysFalse();
                  // if vertical.isEmpty, we're checking that an existing snap can be
                  // moved to a vertical snap. otherwise, every snap must be non-vertical.
            
            Predicate<IsectInfo> horizontalTester = new CachedPredicate<>(isect -> {
               if(isect.obj instanceof ISchematicRoom) {
                  ISchematicRoom room = (ISchematicRoom)isect.obj;
                  if(room.getType().hasWalls
                     && isect.getFaceNormal != null
                     && RoomUtil.getWall(isect.elements).isPresent()
                  ) {
                     try(EvdatorData.ReadLock lock = vd.lockRead()) {
                        ISchematicRoom.IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
                        assert(wall != null);
                        return !isSharedLocation(vd, validateProgress, room, isect.isectPoint);
                     }
                  }
               }
               return false;
            });
            
            // The picked hits that already satisfy the wall or vertical test win outright.
            Collection<IsectInfo> fromIsects = theUtil.asCollection(() -> snaps.stream()
                                                  .filter(Predicates.or(horizontalTester, verticalTester)));
            if(!fromIsects.isEmpty()) { return fromIsects; }

            // Fallback: each picked hit is moved onto a plane through this handle's own connection
            // and point-snapped again. The move is along projectionDir when that line meets the
            // plane, and an orthogonal projection otherwise.
            Plane3d testPlane = getProjectionPlane(projectionDir, true);
            Function<IsectInfo, Collection<IsectInfo>> findNearest =
                  new CachedFunction<>(isect -> {
               try(EvdatorData.ReadLock lock = vd.lockRead()) {
                  Supplier<Point3d> getTestPoint = () -> {
                     // project onto plane
                     if(projectionDir != null) {
                        Point3d p = Inter3D.linePlaneIntersection(
                              isect.isectPoint, projectionDir,
                              testPlane, 1e-09);
                        if(p != null) {
                           return p;
                        }
                     }
                     return testPlane.projectOntoPlane(isect.isectPoint);
                  };
                  Point3d testPoint = getTestPoint.get();
                  Collection<IsectInfo> fromPoint = snapPoint(validateProgress, testPoint);
                  return fromPoint;
               }
            });


            // if we don't find a close snap point, try again with projected cursor
            return theUtil.asCollection(() -> snaps.stream().map(findNearest)
                                    .flatMap(c -> c.stream())
                                    .filter(isect -> isect != null));
        }
        
        @Override
        public ISnapConstraint transform(Matrix4d xform) { return this; }
      }
      
      /**
       * Snapping for interior horizontal paths: a wall point is kept when the other end has no
       * component, when the point is a shared wall location, or when the connection validates
       * against the other end. Non-wall hits may become vertical endpoints or be redirected to a
       * wall between the two ends.
       */
      private class ConnectionConstraint implements ISnapConstraint {
         
         public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress,
               Vector3d viewDir, Point3d rayBegin, Vector3d rayDir)
         {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return null; }
            Plane3d projPlane = getProjectionPlane(viewDir, false);
            Point3d isect = Inter3D.rayPlaneIntersection(
                  rayBegin, rayDir, projPlane, 1e-09);
            if(isect == null) { return null; }
            Collection<IsectInfo> isects = snapPoint(validateProgress, isect);
            if(isects.isEmpty()) { return null; }
            return new Pair<>(isect, isects);
         }
         
         /**
          * Walks the walls crossed between the other connection and testPoint, optionally only in
          * requiredRoom, and returns the first wall connection that validates against the other
          * end, or null. The first success throws CancellationException to stop the walk.
          */
         private FlowPath.Connection findWallIsect(EvdatorData md, ISchematicRoom requiredRoom,
                                          Point3d testPoint)
         {
            FlowPath.Connection[] result = new FlowPath.Connection[]{null};
            // Picks up the validator bound through PROGRESS_VALIDATOR; the snapPoint callers bind
            // it with ScopedValue before calling here.
            Runnable validateProgress = theUtil.getProgressValidator();
            FlowPath.Connection otherConn = getOtherConn();
            try {
               // test this against the other connection to see if there's a valid
               // wall connection along that way
               FlowPathUtil.findWallsBetweenPoints(md, false, otherConn.p(), testPoint,
                  (testRoom, component) -> {
                     if(requiredRoom != null && testRoom != requiredRoom) {
                        return false;
                     } else {
                        return true;
                     }
                  },
                  wallIsect -> {
                     FlowPath.Connection newConn = new FlowPath.Connection(
                        wallIsect.isect(), wallIsect.wall().getNormal(),
                        wallIsect.room(), wallIsect.wall());
                     var validated = FlowPathUtil.validateConnection(md, newConn, otherConn, false);
                     if(validated == null) { return; }
                     result[0] = newConn;
                     throw new CancellationException();
                  }
               );
            } catch(CancellationException e) { }
            validateProgress.run();
            return result[0];
         }
         
         @Override
         public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
            final EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return List.of(); }
            // Binding the validator in scope lets findWallIsect and other helpers reached from
            // here check progress without taking it as a parameter.
            return ScopedValue.where(theUtil.PROGRESS_VALIDATOR, validateProgress)
               .call(() -> {
                  try(EvdatorData.ReadLock lock = vd.lockRead()) {
                     FlowPath.Connection otherConn = getOtherConn();
                     List<GeomUtil.FindResult> results = new ArrayList<>();
                     // Unlike the exterior search, every component type is accepted, so floor and
                     // ceiling hits reach the non-wall branch below.
                     GeomUtil.findRooms(vd, validateProgress, p,
                        getSize() + 1.0e-6, 0, false, zone -> zone.getType().hasWalls,
                        Predicates.alwaysTrue(), results::add);
                     results.sort((search1, search2) -> Double.compare(
                                        search1.p.distanceSquared(p), search2.p.distanceSquared(p)));
                     validateProgress.run();

                     Function<GeomUtil.FindResult, FlowPath.Connection> toConnection =
                           new CachedFunction<>(roomLoc -> {
                        validateProgress.run();
                        try(EvdatorData.ReadLock lock2 = vd.lockRead()) {
                           ISchematicRoom.IWallComponent wall = roomLoc.getWall().orElse(null);
                           FlowPath.Connection newConn = new FlowPath.Connection(
                                 roomLoc.p, roomLoc.faceNormal, roomLoc.room, wall);
                           if(wall != null) {
                              // With no component at the other end there is nothing to validate
                              // against, so any wall point is accepted.
                              if(otherConn.comp() == null) {
                                 return newConn;
                              }
                              // A wall location shared with another room is accepted without
                              // validation.
                              FlowPath.Connection sharedConn = FlowPathUtil.findSharedWallLocation(
                                                        vd, roomLoc.room, roomLoc.p);
                              if(sharedConn != null) {
                                 return newConn;
                              }
                              var validated = FlowPathUtil.validateConnection(vd, newConn, otherConn, false);
                              if(validated == null) {
                                 return null;
                              } else {
                                 return newConn;
                              }
                           } else {
                              // vertical direction is separate
                              if(isDesiredVertical().isEmpty()
                                 && testVerticalLoc(vd, roomLoc.room, roomLoc.p))
                              {
                                 return newConn;
                              } else {
                                 return findWallIsect(vd, roomLoc.room, roomLoc.p);
                              }
                           }
                        }
                     });
                     Collection<IsectInfo> result = theUtil.asCollection(() -> results.stream()
                           .map(toConnection)
                           .filter(newConn -> newConn != null)
                           .map(conn -> {
                              validateProgress.run();
                              return toIsect(conn);
                           })
                     );

                     if(!result.isEmpty()) {
                        return result;
                     } else {
                        // next, try anywhere else. need to ensure that we're actually
                        // intersecting the geometry in order to create the connection.
                        validateProgress.run();
                        // Last resort: any wall crossed between the other end and p, in any room.
                        FlowPath.Connection wallIsect = findWallIsect(vd, null, p);
                        if(wallIsect != null) {
                           return List.of(toIsect(wallIsect));
                        }
                     }

                     return List.of();
                  }
               });
         }
      
         @Override
         public Collection<IsectInfo> snapPoint(Runnable validateProgress,
                     Collection<IsectInfo> snaps, Vector3d projectionDir)
         {
            EvdatorData vd = EvdatorApp.getAppData();
            if(vd == null) { return List.of(); }
            
            // Binds the validator in scope for the whole mapping, as in the point-based snap.
            return ScopedValue.where(theUtil.PROGRESS_VALIDATOR, validateProgress)
               .call(() -> {
               Function<IsectInfo, IsectInfo> validSnapMapper =
                  new CachedFunction<>(isect -> {
                  // Maps each picked hit to itself when it is acceptable and to null otherwise.
                  // The accepted hit is returned unchanged, even when the validation below used
                  // elevation-adjusted connections.
                  if(isect.obj instanceof ISchematicRoom
                     && isect.getFaceNormal != null)
                  {
                     ISchematicRoom room = (ISchematicRoom)isect.obj;
                     ISchematicRoom.IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
                     // A room hit without a wall component can only be a vertical end, and only
                     // while verticality is undecided.
                     if(wall == null) {
                        // no wall: test for a vertical location
                        if(isDesiredVertical().isEmpty()
                           && testVerticalLoc(vd, room, isect.isectPoint))
                        {
                           return isect;
                        } else {
                           return null;
                        }
                     }

                     try(EvdatorData.ReadLock lock = vd.lockRead()) {
                        FlowPath.Connection otherConn = getOtherConn();
                        // As in the point-based snap: no component at the other end, or a shared
                        // wall location, is accepted without validation.
                        if(otherConn.comp() == null) {
                           return isect;
                        }
                        FlowPath.Connection sharedConn = FlowPathUtil
                                                   .findSharedWallLocation(vd, room, isect.isectPoint);
                        if(sharedConn != null) {
                           return isect;
                        } else {
                           // verify that this is a valid connection
                           FlowPath.Connection newConn = new FlowPath.Connection(isect.isectPoint,
                                 isect.getFaceNormal.get(), room, wall);
                           FlowPath.Connection validateConn1 = newConn;
                           FlowPath.Connection validateConn2 = otherConn;
                           // When both ends are on walls, both are moved to the snapped point's z
                           // before validation, so they are checked at the elevation the drag
                           // would produce.
                           if(newConn.isOnWall() && otherConn.isOnWall()) {
                              // adjust both connections to the snapped elevation before validating
                              UnitDouble elev = new UnitDouble(newConn.p().z, Geometry.LENGTH_UNIT);
                              FlowPathUtil.AdjustedElevation adjusted = FlowPathUtil.adjustElevation(
                                    elev, newConn, otherConn);
                              validateConn1 = adjusted.c1();
                              validateConn2 = adjusted.c2();
                           }

                           var validated = FlowPathUtil.validateConnection(
                                 vd, validateConn1, validateConn2, false);
                           if(validated == null) { return null; }
                           else {                  return isect; }
                        }
                     }
                  } else {
                     return null;
                  }
               });
               // first try to snap directly to the location.
               Collection<IsectInfo> result = theUtil.asCollection(() -> snaps.stream().map(validSnapMapper)
                                                                          .filter(isect -> isect != null));
               if(!result.isEmpty()) {
                  return result;
               } else {
               // When no picked hit is acceptable as is, each hit is projected onto a plane
               // through this handle's connection and point-snapped again, as in
               // ExteriorConstraint.
               Plane3d testPlane = getProjectionPlane(projectionDir, true);
               Function<IsectInfo, Collection<IsectInfo>> noSnapMapper =
                  new CachedFunction<>(isect -> {
                     validateProgress.run();
                     try(EvdatorData.ReadLock lock = vd.lockRead()) {
                        Supplier<Point3d> getTestPoint = () -> {
                           // project onto plane
                           if(projectionDir != null) {
                              Point3d p = Inter3D.linePlaneIntersection(
                                    isect.isectPoint, projectionDir, testPlane, 1e-09);
                              if(p != null) {
                                 return p;
                              }
                           }
                           return testPlane.projectOntoPlane(isect.isectPoint);
                        };
                        Point3d testPoint = getTestPoint.get();
                        Collection<IsectInfo> fromPoint = snapPoint(validateProgress, testPoint);
                        return fromPoint;
                     }
                  });
               
               // if we don't find a close snap point, try again with projected cursor
               return theUtil.asCollection(() -> snaps.stream().map(noSnapMapper)
                                       .flatMap(c -> c.stream())
                                       .filter(isect -> isect != null));
               }
            });
         }

         @Override
         public ISnapConstraint transform(Matrix4d xform) { return this; }
      }

      /**
       * Both wall handles pick with a two-pass filtered mode and a default filter; BottomHandle
       * uses a one-pass mode restricted to rooms.
       */
      @Override
      public Pair<SnapMode, IIsectFilter> getPickFilter() {
         return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
      }

      /**
       * Builds the new geometry from the snapped hit. A floor hit makes a vertical path, a wall
       * hit makes an exterior single-point path or an interior wall-to-wall path, and a ceiling
       * hit or a hit without a room, normal or component throws ManipException.
       */
      @Override
      protected FlowPathGeometry modifyImpl(FlowPathGeometry previous, IsectInfo constraintInfo,
                                            Point3d snappedPos)
            throws ManipException
      {
         EvdatorData vd = EvdatorApp.getAppData();
         if(vd == null) { throw new ManipException(); }
         assert(constraintInfo != null);
         // Repeated after the assert so that the null case still fails with ManipException when
         // assertions are disabled.
         if(constraintInfo == null) {
            throw new ManipException();
         }
         if(constraintInfo.obj instanceof ISchematicRoom
            && constraintInfo.getFaceNormal != null)
         {
            ISchematicRoom room = (ISchematicRoom)constraintInfo.obj;
            Optional<ISchematicRoom.IComponent> comp = constraintInfo.elements.getElement(
                                               ISchematicRoom.COMPONENT_ELEMENT);
            if(comp.isEmpty()) { throw new ManipException(); }
            
            // The snapped floor point becomes the top (begin); the bottom is the nearest room
            // found below it.
            if(comp.get() instanceof ISchematicRoom.IFloorComponent) {
               boolean exterior = isDesiredExterior();
               FlowPath.Connection topConn = new FlowPath.Connection(snappedPos,
                     constraintInfo.getFaceNormal.get(), room, null);
               
               Supplier<FlowPath.Connection> getBottomConnection = () -> {
                  // For an exterior path on a room whose type has walls, the search distance is
                  // 0.0; otherwise the search distance is unlimited.
                  double searchDist = exterior && room.getType().hasWalls ? 0.0 : Double.MAX_VALUE;
                  GeomUtil.FindResult below = FlowPathUtil.findRoomBelow(vd, room, snappedPos,
                                              Predicates.alwaysTrue(), searchDist);
                  // With no room below, both ends are the same top connection.
                  return below == null ? topConn : toConnection(below);
               };
               FlowPath.Connection bottomConn = getBottomConnection.get();
               
               return new FlowPathGeometry(previous.d_initType,
                                           topConn, bottomConn, exterior, true, previous.d_size);
            } else if(comp.get() instanceof ISchematicRoom.ICeilingComponent) {
               // ceiling snaps are not supported
               throw new ManipException();
            } else {
               // connect two v1 and v2. if already near an intersection, just connect there.
               // if we're adding a wall point, then check for a swap.
               ISchematicRoom.IWallComponent wall = theUtil.cast(comp, ISchematicRoom.IWallComponent.class).orElse(null);
               // Any component that is neither floor nor ceiling is expected to be a wall;
               // otherwise this throws ManipException.
               assert(wall != null) : "Encountered unsupported zone element in manipulation.";
               if(wall == null) { throw new ManipException(); }

               FlowPath.Connection newConn = new FlowPath.Connection(snappedPos,
                     constraintInfo.getFaceNormal.get(), room, wall);
               // An exterior path collapses onto one wall point: begin and end are the same
               // connection and the path is not vertical.
               if(isDesiredExterior()) {
                  return new FlowPathGeometry(previous.d_initType,
                        newConn, newConn, true, false, previous.d_size);
               } else {
                  FlowPath.Connection[] conns = new FlowPath.Connection[]{newConn, getOtherConn()};
                  // When the snapped point is a wall location shared with another room, that
                  // shared location replaces the other end, so both ends sit on the two sides of
                  // one spot.
                  FlowPath.Connection sharedConn = FlowPathUtil.findSharedWallLocation(vd, room, snappedPos);
                  if(sharedConn != null) {
                     conns[1] = sharedConn;
                  }
                  
                  // conns is ordered [dragged, other]; dragging the end handle swaps it so that
                  // index 0 is always the begin.
                  if(!d_isBegin) { theUtil.swap(conns, 0, 1); }

                  // When both ends are on room components, both are moved to the snapped
                  // elevation.
                  if(conns[0].comp() != null && conns[1].comp() != null) {
                     // force elevation to be appropriate given actual snapped location
                     UnitDouble elev = new UnitDouble(newConn.p().z, Geometry.LENGTH_UNIT);
                     FlowPathUtil.AdjustedElevation adjusted = FlowPathUtil.adjustElevation(
                           elev, conns[0], conns[1]);
                     conns[0] = adjusted.c1();
                     conns[1] = adjusted.c2();
                  }

                  // Keeps the previous room order. For example, with begin in room A and end in B,
                  // dragging the begin handle onto a shared spot on B's side gives [B, A]; since
                  // the previous begin was A and end B, the pair is swapped back to [A, B].
                  if(previous.begin.comp() != previous.end.comp()
                     && previous.begin.comp() == conns[1].comp()
                     && previous.end.comp()   == conns[0].comp())
                  {
                     theUtil.swap(conns, 0, 1);
                  }

                  return new FlowPathGeometry(previous.d_initType,
                     conns[0], conns[1], false, false, previous.d_size);
               }
            }
         } else {
            throw new ManipException();
         }
      }
   }
   
   /**
    * Bottom handle of a vertical path: it moves only the end connection, keeps the begin as the
    * top, and snaps to the point directly below the top connection in the room under the cursor.
    */
   private static class BottomHandle extends AHandle {
      public BottomHandle(FlowPathGeometry geom) { super(geom, false, true); }
      @Override
      public Pair<SnapMode, IIsectFilter> getPickFilter() {
         // Picking is restricted to schematic rooms, in one pass.
         return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ISchematicRoom.class));
      }

      @Override
      public ISnapConstraint getConstraint(Point3d handleLoc) {
         EvdatorData vd = EvdatorApp.getAppData();
         if(vd == null) { return null; }
         return new ISnapConstraint() {
            @Override
            public ISnapConstraint transform(Matrix4d xform) { return this; }
            
            @Override
            public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir,
                                                                Point3d rayBegin, Vector3d rayDir)
            {
               // Ray snapping is never offered; this handle snaps only through the point and
               // hit-based methods.
               return null;
            }
            
            @Override
            public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
               // Without a top room there is no downward search to run, so nothing snaps.
               FlowPath.Connection topConn = getOtherConn();
               if(topConn.comp() == null) {
                  return List.of();
               }
               return ScopedValue.where(theUtil.PROGRESS_VALIDATOR, validateProgress)
                                 .call(() -> {        
                  try(EvdatorData.ReadLock lock = vd.lockRead()) {
                     Function<IsectInfo, IsectInfo> snapToCeilingMapper =
                           new CachedFunction<>(isect -> {
                        validateProgress.run();
                        if(isect.obj instanceof ISchematicRoom) {
                           ISchematicRoom bottomRoom = (ISchematicRoom)isect.obj;
                           // The cursor hit only chooses the room; the snapped position comes from
                           // the downward search from the top.
                           return testConnectionTo(bottomRoom);
                        } else {
                           return null;
                        }
                     });
                     
                     return theUtil.asCollection(() -> snaps.stream()
                                                    .map(snapToCeilingMapper)
                                                    .filter(c -> c != null));
                  }
               });
            }
            
            @Override
            public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
               FlowPath.Connection topConn = getOtherConn();
               if(topConn.comp() == null) {
                  return List.of();
               }
               List<IsectInfo> result = new ArrayList<>();
               // Examines each room containing p other than the top connection's room.
               GeomUtil.findRoomsContaining(vd, validateProgress, p, 0,
                  Filters.reject(topConn.comp()),
                  room -> {
                     validateProgress.run();
                     IsectInfo isect = testConnectionTo(room);
                     if(isect != null) { result.add(isect); }
                  });
               
               return result;
            }
            
            // Searches straight down from the top connection, accepting only bottomRoom at
            // unlimited distance. It returns a face hit at the found point, or null when nothing
            // is found or the point has no component.
            private IsectInfo testConnectionTo(ISchematicRoom bottomRoom) {
               FlowPath.Connection topConn = getOtherConn();
               assert(topConn.comp() != null);
               GeomUtil.FindResult lowerRoomPt = FlowPathUtil.findRoomBelow(EvdatorApp.getAppData(),
                     topConn.comp(), topConn.p(), Filters.accept(bottomRoom), Double.MAX_VALUE);
               if(lowerRoomPt != null && !lowerRoomPt.getComponent().isEmpty()) {
                  return toIsect(lowerRoomPt.room, lowerRoomPt.getComponent().orElse(null),
                                 lowerRoomPt.faceNormal, lowerRoomPt.p);
               } else {
                  return null;
               }
            }
         };
      }

      /**
       * Keeps the begin connection and puts the end on the snapped room with no wall. The path
       * stays vertical and keeps its exterior flag; it throws ManipException when the hit is not
       * on a room or lacks a face normal.
       */
      @Override
      protected FlowPathGeometry modifyImpl(FlowPathGeometry previous,
               IsectInfo constraintInfo, Point3d snappedPos) throws ManipException
      {
         if(!(constraintInfo.obj instanceof ISchematicRoom)
            || constraintInfo.getFaceNormal == null)
         {
            throw new ManipException();
         } else {
            ISchematicRoom bottomRoom = (ISchematicRoom)constraintInfo.obj;
            return new FlowPathGeometry(previous.d_initType, previous.begin,
               new FlowPath.Connection(snappedPos, constraintInfo.getFaceNormal.get(),
                        bottomRoom, null),
               previous.d_isExterior, true, previous.d_size);
         }
      }
   }
   
   /**
    * Connections made from a found point carry the room but no wall, as for floor or below-room
    * ends.
    */
   private static FlowPath.Connection toConnection(GeomUtil.FindResult fr) {
      return new FlowPath.Connection(fr.p, fr.faceNormal, fr.room, null);
   }
   
   /**
    * Converts a connection into the pick form the snap constraints return, carrying its wall as
    * the component element.
    */
   private static IsectInfo toIsect(FlowPath.Connection conn) {
      return toIsect(conn.comp(), conn.wall(), conn.normal(), conn.p());
   }
   
   /**
    * Builds a face hit on room at p with comp stored under the component element; the normal is
    * supplied lazily through a supplier that returns the given vector.
    */
   private static IsectInfo toIsect(ISchematicRoom room, ISchematicRoom.IComponent comp, Vector3d normal, Point3d p) {
      IPropertySet elems = Elements.newElements();
      elems.setIfNotDefault(ISchematicRoom.COMPONENT_ELEMENT, new ElementUniform(comp));
      return new IsectInfo(GeomType.FACE, room, p, null,
            () -> normal, new Elements.PrimElements(elems, 0), null, null);
   }
}
