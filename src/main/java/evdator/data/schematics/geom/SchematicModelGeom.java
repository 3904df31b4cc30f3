/*
 * Presents a room model as drawable primitives and, optionally, as vertices that can be dragged.
 * getAll marks the accepted faces, when the FACES bit is set, and the accepted edges as line
 * segments, all with Containment.INSIDE. transform and every vertex edit build a new instance over
 * another model while keeping the same predicates and options. With the MODIFIABLE bit set,
 * generateManipHandles gives one VertexHandle per vertex position in getVerts order, and each
 * handle rebuilds the geometry from its starting model on every drag step.
 */
package evdator.data.schematics.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

import evdator.geom.GeomUtil;

/**
 * The floor of a room as geometry: the faces of its model as polygons, then its boundary edges
 * and the in-use edges as line segments. Options: {@link #FACES} includes the faces,
 * {@link #MODIFIABLE} gives a handle per vertex that moves it in its level plane.
 */
public class SchematicModelGeom extends AGeom implements IManipulatable {
	private static final long serialVersionUID = 1L;

	/**
	 * These are bit flags that are combined with |: FACES | MODIFIABLE = 3 gives both faces and
	 * vertex handles.
	 */
	public static final int FACES = 1, MODIFIABLE = 2;

	public final Model model;
	/**
	 * An edge is drawn when either edge predicate accepts it.
	 */
	private final Predicate<? super Edge> d_inUseEdges, d_boundaryEdges;
	private final Predicate<? super Face> d_faces;
	private final int d_options;

	/** The faces and boundary edges of the model. */
	public SchematicModelGeom(Model model) {
		// The defaults draw no in-use edges and every face, and treat as boundary the edges that
		// have faces and pass partOfGroup(1); only FACES is set, so there are no handles.
		this(model, e -> false, f -> true, e -> !e.faces.isEmpty() && e.partOfGroup(1), FACES);
	}

	public SchematicModelGeom(Model model, Predicate<? super Edge> inUseEdges, Predicate<? super Face> faces,
			Predicate<? super Edge> boundaryEdges, int options) {
		this.model = model;
		d_inUseEdges = inUseEdges;
		d_faces = faces;
		d_boundaryEdges = boundaryEdges;
		d_options = options;
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		// Faces depend on the FACES bit, but edges are tested whatever the options are.
		if((d_options & FACES) != 0)
			for(Face f : model.getFaces())
				if(d_faces.test(f))
					result.mark(f.toGeomFace(), Containment.INSIDE);
		// An edge accepted by both predicates is marked once, since || stops at the first true.
		for(Edge e : model.getEdges())
			if(d_boundaryEdges.test(e) || d_inUseEdges.test(e))
				result.mark(new LineSeg(e.v1.loc, e.v2.loc), Containment.INSIDE);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		// The identity transform returns the same instance; otherwise the predicate objects
		// themselves are handed to the transformed copy.
		if(ti.isIdentity())
			return this;
		return new SchematicModelGeom(GeomUtil.transform(model, ti.xform, ti.getMatrix()), d_inUseEdges, d_faces, d_boundaryEdges, d_options);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// Without the MODIFIABLE bit, no handles are produced.
		if((d_options & MODIFIABLE) == 0)
			return;
		// Only the size of the list matters here; handle i stands for the i-th vertex in getVerts
		// order.
		List<thunderheadeng.geometry.nmt.Vertex> verts = new ArrayList<>(model.getVerts());
		for(int i = 0; i < verts.size(); i++)
			handles.accept(new VertexHandle(this, i));
	}

	/** Moves one vertex (by its index in the model) within the horizontal plane it lies in. */
	private static class VertexHandle implements IHandle {
		/**
		 * Every modify call starts from this geometry, so each drag position replaces the previous
		 * one instead of adding to it.
		 */
		private final SchematicModelGeom d_start;
		private final int d_vertIx;
		/**
		 * This is the latest result; until modify runs it equals d_start, so end without a move
		 * returns the starting geometry.
		 */
		private SchematicModelGeom d_geom;

		VertexHandle(SchematicModelGeom geom, int vertIx) {
			d_start = d_geom = geom;
			d_vertIx = vertIx;
		}

		private Point3d loc() {
			// The location is read from the starting model, so it is the vertex's position before
			// the drag.
			return new ArrayList<>(d_start.model.getVerts()).get(d_vertIx).loc;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new thunderheadeng.geometry.objs.Point(loc()));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// The plane 0x+0y+1z-z0=0 is horizontal at the vertex height; a vertex at z=3 is held
			// to z=3.
			return new PlanarConstraint(new Plane3d(0, 0, 1, -loc().z));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
			// Each call works on a fresh clone of the starting model rather than on the last
			// result.
			Model m = d_start.model.clone();
			// Only x and y come from newLoc; z is kept. For example, newLoc (4,5,0.2) with the
			// vertex at z=3 gives (4,5,3).
			new ArrayList<>(m.getVerts()).get(d_vertIx).loc = new Point3d(newLoc.x, newLoc.y, loc().z);
			d_geom = new SchematicModelGeom(m, d_start.d_inUseEdges, d_start.d_faces, d_start.d_boundaryEdges, d_start.d_options);
			return d_geom;
		}

		@Override
		public Object end() {
			return d_geom;
		}

		@Override
		public boolean equals(Object obj) {
			// Handles are equal for the same index on the same model instance (compared by ==);
			// hashCode uses the index only, which keeps it consistent with equals.
			return obj instanceof VertexHandle h && h.d_vertIx == d_vertIx && h.d_start.model == d_start.model;
		}

		@Override
		public int hashCode() {
			return d_vertIx;
		}
	}
}
