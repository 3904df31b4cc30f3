/*
 * Converts between mesh, face and curve geometry and the non-manifold Model, and between model
 * faces, polygons and 2D areas, alongside small point and vector helpers. It also locates
 * schematic rooms at a point, along a ray, or straight below a location: a spatial locator first
 * narrows the candidate rooms, then the room's face geometry is tested exactly and the hits are
 * reported as FindResult values. Circle-shaped geometry groups and their radius and location drag
 * handles rely on that room lookup to follow the surface under the cursor. The display-property
 * builders expose material, color and opacity as single values over per-primitive property runs,
 * and finalizeTexCoords supplies default UV mapping whenever a material needs textures.
 */
package evdator.geom;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.IOpacity;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.material.TexMappers;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;
import evdator.util.MerlinUtil;

public class GeomUtil {
	/**
	 * Planar texture-coordinate mapper with its origin at (0,0,0); finalizeTexCoords uses it for
	 * any UV set that has no mapping of its own.
	 */
	public static final IElemSource<Point2d> DEFUV = TexMappers.newPlanarCoordMapper(new Point3d(0,0,0));

	public static final UnitDouble GEOM_LEN_ZERO=new UnitDouble(0,Geometry.LENGTH_UNIT);

	/**
	 * Plain Euclidean distance computed in double precision, for example (0,0,0) to (1,2,2) gives
	 * sqrt(1+4+4)=3.
	 */
	public static double dist(Tuple3d a, Tuple3d b) {
		double dx=b.x-a.x, dy=b.y-a.y, dz=b.z-a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * The float tuples are widened to double before squaring, so the result keeps double
	 * precision.
	 */
	public static double dist(Tuple3f a, Tuple3f b) {
		double dx=b.x-a.x, dy=b.y-a.y, dz=b.z-a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * The tolerance is inclusive: with tol 0.5, points exactly 0.5 apart still count as the same
	 * point.
	 */
	public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol) {
		return dist(pt1,pt2)<=tol;
	}

	public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol) {
		return dist(pt1,pt2)<=tol;
	}

	/**
	 * Each component is drawn from [-0.5, 0.5). The direction is neither unit length nor uniformly
	 * spread, and it is only guaranteed to be non-zero.
	 */
	public static Vector2d randomVec(Random rand) {
		double x=0,y=0;
		while(x==0 && y==0) { //never use the zero vector
			x=rand.nextDouble()-0.5;
			y=rand.nextDouble()-0.5;
		}
		return new Vector2d(x,y);
	}

	/**
	 * Returns null for an empty boundary. The search starts at parameter 0.5 of the first boundary
	 * curve, so the starting point lies on the boundary itself.
	 */
	public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
		if(poly.isEmpty()) return null;
		Point2d startPoint = poly.get(0).get(0.5);

		// A fixed seed of 0 makes the ten tried directions, and therefore the returned point, the
		// same on every call for the same polygon.
		Random rand=new Random(0);
		for(int m=0; m<10; ++m) {
			Vector2d rvec = randomVec(rand);
			// The result is a list of parameter intervals along startPoint + t*rvec that fall
			// inside the polygon.
			List<double[]> trimmed = Inter2D.trimLineToPoly(poly,startPoint,rvec,tol);
			for(double[] seg : trimmed) {
				if(theUtil.eq(seg[0], seg[1], tol))
					continue; //Ignore tangential segments
				// The middle of the first interval with non-zero length is used. For an interval
				// [0.2, 0.6] that is t=0.4, which lies strictly inside the polygon.
				double midt=(seg[0]+seg[1])*0.5;
				return Util2D.linePoint(startPoint,rvec,midt);
			}
		}
		//Resort to the starting point. Not reliable, but it's our only choice
		return startPoint; //This is unlikely to be right
	}

	/** Add the geometry to an existing model.*/
	public static boolean addToModel(Model model, int groupid, Mesh mesh) {
		// The result is the AND of every polygon insertion, so a single rejected face makes the
		// whole call return false while the remaining faces are still added. Edge insertions in
		// the line case do not affect the result.
		boolean result=true;
		// The primtype codes are 1 for line pairs, 2 for triangles and 3 for quads. The index
		// array must have a length that is a multiple of 2, 3 or 4 respectively, because each loop
		// pass reads a whole group of indices.
		switch(mesh.primtype) {
		case 2: { //triangles
			int m=0;
			while(m<mesh.indices.length) {
				Point3d p1=mesh.vertices[mesh.indices[m++]];
				Point3d p2=mesh.vertices[mesh.indices[m++]];
				Point3d p3=mesh.vertices[mesh.indices[m++]];

				// Each triangle's plane is built from its own three vertices, so the face
				// orientation follows the winding order stored in the mesh.
				result&=model.addPolygonFace(groupid,new Plane3d(true, new Point3d[] {p1,p2,p3}), new Point3d[] {p1,p2,p3});
			}
			break; }
		case 1: { //lines
			int m=0;
			while(m<mesh.indices.length) {
				Point3d p1=mesh.vertices[mesh.indices[m++]];
				Point3d p2=mesh.vertices[mesh.indices[m++]];
				model.addEdge(groupid,new LineSeg3D(p1,p2));
			}
			break; }
		case 3: { //quads
			int m=0;
			while(m<mesh.indices.length) {
				Point3d p1=mesh.vertices[mesh.indices[m++]];
				Point3d p2=mesh.vertices[mesh.indices[m++]];
				Point3d p3=mesh.vertices[mesh.indices[m++]];
				Point3d p4=mesh.vertices[mesh.indices[m++]];
				result&=model.addPolygonFace(groupid,new Plane3d(true, new Point3d[] {p1,p2,p3,p4}), new Point3d[] {p1,p2,p3,p4});
			}
			break; }
		default:
			// Any other primitive type adds nothing to the model.
			return false;
		}
		return result;
	}

	public static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
		return model.addFace(groupid, plane, boundary);
	}

	public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError) {
		return addFaceToModel(face, true, model, groupid, edgeError, faceError);
	}

	public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid, double edgeError, double faceError) {
		// Triangles and planar faces go straight into the model, with ccw=false reversing the
		// vertex order. Any other face is triangulated first.
		if(face instanceof Triangle) {
			Triangle tri=(Triangle)face;
			Plane3d plane=new Plane3d(ccw, new Point3d[] {tri.p1,tri.p2,tri.p3});
			if(ccw)
				return model.addPolygonFace(groupid,plane,new Point3d[] {tri.p1,tri.p2,tri.p3});
			else
				return model.addPolygonFace(groupid,plane,new Point3d[] {tri.p3,tri.p2,tri.p1});
		} else if(face instanceof IPlanarFace) {
			// The planar face is flattened into a polygon within edgeError, and each of its loops
			// becomes a ring of line segments.
			IPolygon poly = ((IPlanarFace)face).toPoly(edgeError);

			Plane3d plane=poly.getPlane(ccw);
			Point3d[][] loops = PolyUtil.getLoops(poly, false);

			List<LineSeg3D> curves=new ArrayList<>();
			for(Point3d[] loop : loops) {
				if(loop.length==0)
					continue;

				if(ccw) {
					for(int m=0; m<loop.length; ++m) {
						Point3d p1=loop[m];
						Point3d p2=loop[(m+1)%loop.length];
						// Consecutive duplicate points are skipped so that no zero-length edge
						// reaches the model.
						if(!p1.equals(p2))
							curves.add(new LineSeg3D(p1,p2));
					}
				} else {
					// Walks the loop backwards while starting from loop[0]. For a loop A,B,C this
					// produces A->C, C->B, B->A, which is the same closed ring with its direction
					// reversed.
					Point3d p1=loop[0];
					for(int m=loop.length-1; m>=0; --m) {
						Point3d p2=loop[m];
						if(!p1.equals(p2))
							curves.add(new LineSeg3D(p1,p2));
						p1=p2;
					}
				}
			}
			return model.addFace(groupid,plane,curves);
		} else { //Don't know how to do this; triangulate
			boolean result=true;
			//Tesselate and get triangles
			Pair<Mesh,Boolean> triResult=face.triangulate(faceError, ccw);
			Mesh triangles=triResult.v1;
			boolean tccw=triResult.v2.booleanValue();
			//Create the triangles
			TriFunction<Point3d,Point3d,Point3d,Boolean> addTri;
			if(tccw) {
				addTri=(p1,p2,p3) -> {
					Plane3d plane=new Plane3d(true, new Point3d[] {p1,p2,p3});
					return model.addPolygonFace(groupid,plane,new Point3d[] {p1,p2,p3});
				};
			} else { //!tccw
				// The parameters are named in reverse, so a triangle delivered as (a,b,c) is added
				// as (c,b,a). This flips triangles that came back clockwise into counter-clockwise
				// order before the plane is built.
				addTri=(p3,p2,p1) -> {
					Plane3d plane=new Plane3d(true, new Point3d[] {p1,p2,p3});
					return model.addPolygonFace(groupid,plane,new Point3d[] {p1,p2,p3});
				};
			}

			int m=0;
			while(m<triangles.indices.length) {
				Point3d p1=triangles.vertices[triangles.indices[m++]];
				Point3d p2=triangles.vertices[triangles.indices[m++]];
				Point3d p3=triangles.vertices[triangles.indices[m++]];
				result&=addTri.apply(p1,p2,p3);
			}
			return result;
		}
	}

	public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError) {
		// Straight segments are added exactly. Any other curve is turned into line pairs within
		// edgeError and each pair is added as its own edge.
		if(curve instanceof LineSeg) {
			LineSeg ls=(LineSeg)curve;
			model.addEdge(groupid,new LineSeg3D(ls.p1,ls.p2));
		} else {
			Mesh mesh=curve.getSegments(edgeError);
			int m=0;
			while(m<mesh.indices.length) {
				Point3d p1=mesh.vertices[mesh.indices[m++]];
				Point3d p2=mesh.vertices[mesh.indices[m++]];
				model.addEdge(groupid,new LineSeg3D(p1,p2));
			}
		}
	}

	/** If groupid==null, return all faces */
	public static List<IFace> extractFaces(Model model, Integer groupid) {
		// Faces that cannot become a polygon, because toGeomFace returns null for them, are left
		// out silently, so the returned list can be shorter than the model's face count.
		List<IFace> faces=new ArrayList<>();
		for(Face face : model.getFaces()) {
			if(groupid!=null && !face.partOfGroup(groupid)) continue;
			IFace gface = toGeomFace(face);
			if(gface!=null)
				faces.add(gface);
		}
		return faces;
	}

	public static IFace toGeomFace(Face face) {
		// Each loop contributes the start vertex of each of its edge uses, in loop order. Loops
		// with fewer than three edges cannot enclose area and are skipped.
		List<Point3d[]> loops=new ArrayList<>(face.edgeLoops.size());
		for(FaceLoop loop : face.edgeLoops) {
			if(loop.edges.size()<3) continue;
			Point3d[] points=new Point3d[loop.edges.size()];
			for(int m=0; m<loop.edges.size(); ++m) {
				EdgeUse eu=loop.edges.get(m);
				points[m]=eu.v1().loc;
			}
			loops.add(points);
		}

		// Returns null when every loop was skipped, which callers such as extractFaces rely on.
		if(loops.isEmpty()) return null;

		return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
	}

	public static ICurve toGeomCurve(EdgeUse eu) {
		return toGeomCurve(eu.curve());
	}

	public static ICurve toGeomCurve(IParametric3D curve) {
		if(curve.isLinear()) {
			return new LineSeg(curve.get(0), curve.get(1));
		}
		assert false;
		return null;
	}

	public static Model transform(Model model, ITransform xform, Matrix4d matrix) {
		// The model is cloned, so the caller's model is never changed. Face orientation is
		// re-established after the transform because a transform that mirrors geometry would
		// otherwise turn faces inside out.
		Model mclone = model.clone();
		mclone.transform(xform, matrix);

		RoomUtil.ensureProperFaceOrient(mclone);
		return mclone;
	}

	public static List<? extends IPolygon> toPolys(IFace face, double error) {
		// A polygon face is returned as a one-element list. Any other face is split into triangles
		// within the given error.
		if(face instanceof IPolygon) {
			return Arrays.asList((IPolygon)face);
		}
		return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
	}

	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}


	/** Converts a face to an area given a projection plane to use.*/
	public static Area toArea(Face face, Plane3d projPlane) {
		// Every edge is mapped into the projection plane's local 2D coordinates with the same
		// world-to-local matrix, so all loops share a single frame.
		Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);

		// The even-odd rule makes inner loops, which are appended as separate subpaths, cut holes
		// out of the outer loop.
		Path2D.Double path=new Path2D.Double(Path2D.WIND_EVEN_ODD);

		for(FaceLoop loop : face.edgeLoops) {
			List<IParametric2D> subPath = new ArrayList<>();
			for(EdgeUse eu : loop.edges) {
				subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
			}
			ShapeUtil.appendAsSubPath(path, subPath);
		}

		return new Area(path);
	}

	public static Vector3d to3d(Vector2d v, boolean normalize) {
		// The vector is placed in the z=0 plane. A zero vector is returned unchanged even when
		// normalize is set, which avoids dividing by zero.
		Vector3d result=new Vector3d(v.x, v.y, 0);
		if(normalize) {
			double d=result.lengthSquared();
			if(d>0) result.scale(1.0/Math.sqrt(d));
		}
		return result;
	}

	public static Vector2d to2d(Vector3d v, boolean normalize) {
		// The z component is dropped. Normalizing then rescales only the x and y components, for
		// example (3,4,7) becomes (0.6,0.8).
		Vector2d result=new Vector2d(v.x, v.y);
		if(normalize) {
			double d=result.lengthSquared();
			if(d>0) result.scale(1.0/Math.sqrt(d));
		}
		return result;
	}

	public static FindResult findRoom(EvdatorData md, Point3d loc, int options, Runnable validateProgress) {
		//Keep only the result nearest to the given location
		FindResult[] closestResult={null};
		double[] closestDistSq={Double.MAX_VALUE};

		findRooms(md, loc, options, false, validateProgress,
				(isect) -> {
					double distsq = isect.p.distanceSquared(loc);
					if(distsq<closestDistSq[0]) {
						closestDistSq[0]=distsq;
						closestResult[0]=isect;
					}
				});

		return closestResult[0];
	}
	public static void findRooms(EvdatorData md, Point3d loc, int options, boolean includeCeilingComp, Runnable validateProgress, Consumer<? super FindResult> result) {
		// The search sphere has a radius of 1e-6, so only faces passing essentially through loc
		// are reported, and no zone or component filtering is applied.
		double tol=1e-6;
		findRooms(md, validateProgress, loc, tol, options, includeCeilingComp, Predicates.alwaysTrue(), Predicates.alwaysTrue(), result);
	}

	/** Find room and return all rooms with data.*/
	public static void findRooms(EvdatorData vd, Runnable validate, Point3d p, double dist, int searchOptions,
			boolean includeCeilingComp, Predicate<? super ISchematicRoom> zoneFilter, Predicate<? super ISchematicRoom.IComponent> compFilter,
			Consumer<? super FindResult> result) {

		// A zone can report any number of hits through the consumer, one for each of its faces
		// that passes every check below, and validate is run before each zone and each primitive
		// so that cancellation can interrupt the search.
		double distSq=dist*dist;
		BoundingSphere sphereSearch=new BoundingSphere(p,dist);

		// The locator only narrows the search down to zones near the sphere. Each zone's face
		// primitives are then tested exactly.
		Collection<ISchematicRoom> nearbyZones=
				vd.geomLocation.getLocator().find(sphereSearch, ISchematicRoom.class,zoneFilter,searchOptions);
		nearbyZones.forEach((zone) -> {
			validate.run();
			IGeomNode geom=zone.getGeom(includeCeilingComp);
			geom.find(sphereSearch, (IGeomNode.FoundPrimitive prim, Containment containment) -> {
				validate.run();
				// then find collision result
				IPrimitive primitive = prim.prim;
				if(!(primitive instanceof IFace))
					return;

				IFace face=(IFace)primitive;
				// Primitives that have no room component element attached are ignored.
				ISchematicRoom.IComponent comp = prim.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null);
				if(comp==null) return;
				if(!compFilter.test(comp)) return;

				// This is a cheap bounding-box rejection performed before the more expensive
				// projection of the point onto the face.
				if(!sphereSearch.test(face.getBoundingBox(new AABox())).positive)
					return;

				// The point must project onto the face within dist, and the projection must land
				// inside the face's bounds, not just on its plane.
				IFace.IPointProjection projected=face.project(validate, p, 1e-9);
				if(projected==null || projected.get().distanceSquared(p)>distSq)
					return; //Invalid face or not correct point in plane

				if(!projected.isWithinBounds(1e-9))
					return; //Projects outside of face

				Vector3d normal=projected.getNormal(true);
				if(normal==null)
					return; //Invalid normal on face

				result.accept(new FindResult(zone, normal, projected.get(), prim.elements));
			});
		});
	}

	public static FindResult findRoom(EvdatorData md, Point3d rayBegin, Point3d rayEnd, int options,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// A no-op progress callback is supplied, so this variant can never be cancelled.
		return findRoom(md, () -> {},rayBegin, rayEnd, options, roomFilter);
	}

	/** Uses intersection logic to find the first room intersected and returns the result. @see findRooms(EvdatorData, Runnable, Point3d, Point3d, int, BiPredicate)*/
	public static FindResult findRoom(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// The collection holds only the hits tied for the shortest distance along the ray, so when
		// there is a tie the first one collected is returned, and null when there is none.
		Collection<FindResult> result=findRooms(md, validateProgress, rayBegin, rayEnd, options, roomFilter);
		return result.isEmpty() ? null : result.iterator().next();
	}

	/** Returns multiple zones that match the @param roomFilter and are in the given ray. This will return
	 * multiple intersections for rays touching design edges, shared edges, etc. and can be ambiguous.
	 * @param validateProgress a progress generating object that will throw when the operation should be cancelled.
	 * @param rayBegin where the ray begins
	 * @param rayEnd where the ray ends
	 * @param options used for getting data from the locator
	 * @param roomFilter a predicate filter for the zones in the level to find in the ray
	 * @return a list of rooms pierced by this ray
	 * @throws CancellationException if validateProgress signals cancellation*/
	public static Collection<FindResult> findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// The vector between the two points is used unnormalized with maxT 1, so the search covers
		// exactly that one vector length along the ray.
		Vector3d dir=Util3D.vector(rayBegin, rayEnd);
		return findRooms(md, validateProgress, rayBegin, dir, 1.0, options, false, roomFilter);
	}

	/** Returns multiple zones that match the @param roomFilter and are in the given ray. This will return
	 * multiple intersections for rays touching design edges, shared edges, etc. and can be ambiguous.
	 * @param validateProgress a progress generating object that will throw when the operation should be cancelled.
	 * @param rayBegin where the ray begins
	 * @param rayDir direction of the ray
	 * @param maxT largest ray parameter to search to
	 * @param options used for getting data from the locator
	 * @param roomFilter a predicate filter for the zones in the level to find in the ray
	 * @return a list of rooms pierced by this ray
	 * @throws CancellationException if validateProgress signals cancellation*/
	public static Collection<FindResult> findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, int options, boolean includeCeilingComp,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// A zero-length direction or a maxT of zero degenerates into a test of the single point
		// rayBegin.
		ITest test;
		if(rayDir.lengthSquared()==0.0 || maxT==0)
			test = new AABoxTest(new AABox(rayBegin), 1e-6);
		else
			test = new RayAABoxTest(rayBegin,rayDir,maxT,1e-6);
		// The locator gives a coarse candidate list. An empty list returns at once, before any
		// face geometry is built.
		Collection<ISchematicRoom> rooms=md.geomLocation.getLocator().find(test, ISchematicRoom.class, Predicates.alwaysTrue(),options);
		if(rooms.isEmpty())
			return Collections.emptyList();
		return findRoomIsects(rooms, validateProgress, rayBegin, rayDir, maxT, includeCeilingComp, roomFilter);
	}

	/** Returns all rooms to match in the ray out of the collection of rooms provided, no search is done.
	 * @return all valid rooms intersected by this ray*/
	public static Collection<FindResult> findRoomIsects(Collection<? extends ISchematicRoom> rooms, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, boolean includeCeilingComp,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		ITest test;
		// With no usable ray, a short vertical ray is used instead. It runs from 1e-6 above the
		// point down to 1e-6 below it, since maxT is 2e-6 along the unit -Z direction.
		if(rayDir.lengthSquared()==0.0 || maxT==0) {
			test = new AABoxTest(new AABox(rayBegin), 1e-6);

			//No usable ray; look straight down through the point from just above it
			double tol=1e-6;
			rayBegin=new Point3d(rayBegin);
			rayBegin.z+=tol;
			rayDir=GeomConstants.VEC3D_ZNEG;
			maxT=2.0*tol;
		} else {
			test = new RayAABoxTest(rayBegin,rayDir,maxT,1e-6);

			// The direction is copied before normalization so the caller's vector is left
			// untouched. maxT is scaled by the length returned, which keeps the same end point: a
			// direction of length 5 with maxT 1 becomes a unit direction with maxT 5.
			rayDir=new Vector3d(rayDir);
			double rayLen = Util3D.safeNormalize(rayDir, 0);
			maxT*=rayLen;
		}

		//Keeps the face hits nearest to the ray origin
		class ClosestFaceCollector implements IIsectCollector {
			/**
			 * The list holds every face hit tied for the nearest distance. The holder and the list
			 * both persist across all rooms, so the final list covers the nearest hits over the
			 * whole collection.
			 */
			private List<FindResult> closestResult=new ArrayList<>();
			private double[] closestDistSq={Double.MAX_VALUE};
			private Point3d rayOrigin;

			@Override
			public void validate() throws CancellationException {
				validateProgress.run();
			}

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements faceElements) {
				//Non-face data is ignored by this implementation
				return;
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
				//Non-face data is ignored by this implementation
				return;
			}

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
				// Hits without a normal supplier are dropped before they reach the room filter.
				if(getNormal==null) return;
				validateProgress.run();
				ISchematicRoom room = (ISchematicRoom) obj;
				// The room filter receives the component attached to the face, or null when the
				// face has none.
				if(!roomFilter.test(room, faceElements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null))) return;
				final double distSq=p.distanceSquared(rayOrigin);
				// Squared distances are compared with tolerance 1e-12. A strictly closer hit
				// clears the previous ties, and a hit equal within tolerance is appended to them.
				int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
				if(compare<0) {
					closestResult.clear();
					closestDistSq[0]=distSq;
				}
				if(compare<=0) {
					closestResult.add(new FindResult(room, getNormal.get(), p, faceElements));
				}
			}
		}

		ClosestFaceCollector isectCollector=new ClosestFaceCollector();
		IIsectFilter isectFilter=new DefaultFilter(ISchematicRoom.class,GeomType.FACE);
		for(ISchematicRoom room : rooms) {
			validateProgress.run();

			// The origin has to be set before picking, because addFace measures each hit's
			// distance from it.
			isectCollector.rayOrigin=rayBegin;
			// The room's pick geometry is built lazily, without display properties, and the build
			// checks for cancellation through the collector.
			IPickable.pickPoints(room, () ->
			room.getPickGeom(IMerlinGeomSrc.NO_DISP_PROPS, includeCeilingComp, isectCollector::validate),
			isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
		}
		return isectCollector.closestResult;
	}

	public static void findRoomsContaining(EvdatorData vd, Runnable validateProgress, Point3d p, int searchOptions,
			Predicate<? super ISchematicRoom> filter, Consumer<? super ISchematicRoom> result) {
		// A point-in-box test against the room bounds comes first, and the exact room.contains
		// check runs only on rooms that pass the filter.
		vd.geomLocation.getLocator().find(new PointInAABoxTest(p, 1e-6), ISchematicRoom.class, searchOptions, room -> {
			validateProgress.run();
			if(!filter.test(room)) return;
			if(room.contains(p))
				result.accept(room);
		});
	}

	private static Collection<? extends IPolygon> getPolys(IFace face, double faceError) {
		// A polygon is returned as is. Any other face is triangulated with faceError.
		if(face instanceof IPolygon)
			return Collections.singleton((IPolygon)face);
		return thunderheadeng.geometry.objs.GeomUtil.getTriangles(faceError, new IFace[] {face});
	}

	/** Represents the closest room or face found in an intersection search.*/
	public static class FindResult {
		/**
		 * The room whose face was hit.
		 */
		public final ISchematicRoom room;
		/**
		 * The normal of the face at the hit point, as returned by the face projection or the pick.
		 */
		public final Vector3d faceNormal;
		/**
		 * The hit point lying on that face.
		 */
		public final Point3d p;
		/**
		 * The elements attached to the hit face primitive, from which the wall, ceiling, floor or
		 * other component is looked up.
		 */
		public final IPrimElements elements;
		public FindResult(ISchematicRoom room, Vector3d faceNormal, Point3d p, IPrimElements elements) {
			this.room=room;
			this.faceNormal=faceNormal;
			this.p=p;
			this.elements = elements;
		}

		public Optional<ISchematicRoom.IWallComponent> getWall() {
			return RoomUtil.getWall(elements);
		}

		public Optional<ISchematicRoom.ICeilingComponent> getCeiling() {
			return RoomUtil.getComponent(elements, ISchematicRoom.ICeilingComponent.class);
		}


		public Optional<ISchematicRoom.IFloorComponent> getFloor() {
			return RoomUtil.getComponent(elements, ISchematicRoom.IFloorComponent.class);
		}

		public Optional<ISchematicRoom.IComponent> getComponent() {
			return getComponent(ISchematicRoom.IComponent.class);
		}

		public <T extends ISchematicRoom.IComponent> Optional<T> getComponent(Class<T> type) {
			return RoomUtil.getComponent(elements,type);
		}

		public Plane3d getPlane() {
			// The plane passes through the hit point and has the face normal as its normal.
			return new Plane3d(faceNormal,p);
		}
	}

	/** Geometry group of a circle around a location on the plane given by the normal.*/
	public static abstract class ACircleGeometry extends GeomGroup {
		/**
		 * All four public fields are final, so moving or resizing yields a new instance through
		 * getConstructedTransform.
		 */
		private static final long serialVersionUID = 6462995199370786383L;
		public final ISchematicRoom room;
		public final Vector3d normal;
		public final Point3d location;
		/** Radius of the circle.*/
		public final double radius;



		public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius, IGeom...additionalGeoms) {
			this(room, normal, location, radius, true, additionalGeoms);
		}

		public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius, boolean solid, IGeom...additionalGeoms) {
			// The geometry list is built before the fields are assigned, because the superclass
			// constructor needs it.
			super(generateGeoms(location, radius, normal, solid, additionalGeoms));

			this.room=room;
			this.location=location;
			this.normal=normal;
			this.radius=radius;
		}


		private static List<IGeom> generateGeoms(Point3d location, double radius, Vector3d normal, boolean solid, IGeom...additionalGeom) {
			// The order is the circle outline, then a filled area when solid is set, then a point
			// at the centre, then any extra geometry.
			List<IGeom> geoms = new ArrayList<IGeom>();

			ShapeGeom cgeom = generateCircle(location, radius, normal);
			geoms.add(cgeom);

			if (solid) {
			// The filled area reuses the circle's local-to-world matrix so that it lines up
			// exactly with the outline.
			Area area = new Area(cgeom.shape);

			ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
			geoms.add(ageom);
			}

			Point pgeom = new Point(location);
			geoms.add(pgeom);

			geoms.addAll(Arrays.asList(additionalGeom));

			return geoms;
		}

		public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal) {
			// The plane passes through the origin, so the local frame only sets the orientation.
			// The translation is applied afterwards: the combined matrix translate*localToWorld
			// first lays the circle into the plane, then moves it to location.
			Plane3d plane = new Plane3d(normal, new Point3d(0,0,0));
			Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new ShapeGeom(circle, xform);
		}

		public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal) {
			Plane3d plane = new Plane3d(normal, new Point3d(0,0,0));
			// A full arc sweeping 2π in place of an ellipse, with the same plane-then-translate
			// matrix as generateCircle.
			Arc2D.Double circle = ShapeUtil.newCircularArc(0, 0, arriveRadius, 0, Math.PI*2, true);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new ShapeGeom(circle, xform);
		}

		@Override
		public IGeom transform(TransformInfo ti, int options) {
			// The identity transform returns this same instance, with no room lookup.
			if(ti.isIdentity()) return this;
			Matrix4d xform=ti.getMatrix();
			// The new radius is the transformed length of a radius-long x vector. Under a uniform
			// scale of 2, radius 1 becomes 2. Under a non-uniform scale only the x-axis scale
			// factor counts.
			Vector3d scaleVec=Util3D.xform(xform, new Vector3d(radius,0,0));
			double newRadius=scaleVec.length();
			Point3d newLoc=Util3D.xform(xform, location);
			// The transformed centre is matched to a room surface. The result is null when no room
			// face lies within 1e-6 of it, and the subclass must handle that case.
			FindResult result=findRoom(EvdatorApp.getApp().getData(), newLoc, 1, () -> {});
			return constructTransformedGeom(result,newLoc,newRadius);
		}

		protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double newRadius);
		public abstract void generateManipHandles(Consumer<? super IHandle> handles);
		public abstract ACircleGeometry getConstructedTransform(ISchematicRoom room, Vector3d normal, Point3d location, double radius);

	}

	/** Handle for changing the radius of a circle shaped geometry.*/
	public static class RadiusHandle implements IHandle {
		/**
		 * The handle swaps in a new geometry instance on each modify call, so end returns the most
		 * recently rebuilt circle.
		 */
		private ACircleGeometry d_geom;

		public RadiusHandle(ACircleGeometry geom) { d_geom=geom; }

		@Override
		public boolean equals(Object obj) { return obj instanceof RadiusHandle; }

		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
		}

		public Pair<SnapMode,IIsectFilter> getPickFilter() {
			return null;
		}

		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// Dragging is confined to the circle's own plane, which keeps the handle in the same
			// plane as the circle.
			return new PlanarConstraint(new Plane3d(d_geom.normal,d_geom.location));
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			//No-op
		}

		@Override
		public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) {
			// The new radius is the distance from the centre to the dragged point, for example a
			// drag to 3 units from the centre gives radius 3. The room, normal and centre stay the
			// same.
			double newRadius = newLoc.distance(d_geom.location);
			d_geom=d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() { return d_geom; }
	}

	/** Handle for updating the room, location and plane of a circle shape.*/
	public static class LocationHandle implements IHandle {
		private ACircleGeometry d_geom;
		/**
		 * Decides whether getGeom shows the handle as the centre point or as the whole circle
		 * geometry.
		 */
		private final GEOM_TYPE d_geomType;

		public enum GEOM_TYPE {
			POINT,
			AREA
		}

		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}

		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom=geom;
			d_geomType = type;
		}

		@Override
		public boolean equals(Object obj) { return obj instanceof LocationHandle; }

		public IGeomNode getGeom() {
			if (d_geomType.equals(GEOM_TYPE.POINT)) {
				return GeomNodeUtil.newNode(new Point(d_geom.location));
			} else if (d_geomType.equals(GEOM_TYPE.AREA)) {
				return GeomNodeUtil.newNode(d_geom);
			}

			//Should never end up here
			assert(false);
			return null;
		}

		public Pair<SnapMode,IIsectFilter> getPickFilter() {
			// Picking is restricted to room faces, so newLoc in modify lands on a room surface.
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(ISchematicRoom.class, GeomType.FACE));
		}

		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			//No-op
		}

		@Override
		public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			// The centre is snapped to the nearest room face through newLoc. When there is none
			// the drag is rejected with ManipException, and otherwise the circle takes over that
			// face's room, normal and point while keeping its radius.
			FindResult result=findRoom(EvdatorApp.getApp().getData(), newLoc,0,() -> {});
			if(result==null) throw new ManipException();
			d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() { return d_geom; }
	}

	/** A color that keeps the original per-primitive properties.*/
	private static class NonUniformColor extends Color {
		/**
		 * The RGBA values are those of the first property run. originalProps lets the color setter
		 * put back the mixed colors unchanged.
		 */
		private static final long serialVersionUID = -4143879041991746149L;
		public final IPropsSrc originalProps;

		public NonUniformColor(Color subColor, IPropsSrc originalProps) {
			super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
			this.originalProps = originalProps;
		}
	}

	private static class NonUniformOpacity implements IOpacity {
		/**
		 * The reported value is the alpha of primitive 0 alone, while originalProps keeps the
		 * mixed alphas for the opacity setter.
		 */
		public final IPropsSrc originalProps;

		public NonUniformOpacity(IPropsSrc originalProps) {
			this.originalProps = originalProps;
		}

		@Override
		public float getValue() {
			return originalProps.get(0).getColor().getAlpha()/255.0f;
		}
	}

	public static <ObjT extends IMerlinObj> DisplayProp<IMaterial[]> defineMaterialProp(PropertyDefs<ObjT> defs, Function<? super ObjT, IGeomNode> getGeom,
			Function<? super ObjT, IPropsSrc> getPropsSrc, TriConsumer<? super ObjT,? super IGeomNode,IPropsSrc> setDisplayGeom,
			PropertyDefsFramework.IRestoreProp<EvdatorData,ObjT,IMaterial[],DisplayProp<IMaterial[]>> restoreDisplayGeom) {
	// The getter reports one material per primitive. The setter rebuilds the properties, adds
	// texture coordinates when a material needs them, stores the display geometry and then fires
	// the change event. The dependency lets a replaced material be swapped out of the array.
	@SuppressWarnings("unchecked")
	DisplayProp<IMaterial[]> objProp=(DisplayProp<IMaterial[]>)defs.storeAsWrapper(EvdatorData.MATERIAL)
			.attrGetter((prop,src) -> {
				IGeomNode geom = getGeom.apply(src);
				IPropsSrc propsSrc=getPropsSrc.apply(src);
				return extractMaterials(geom,propsSrc);
			}, Stream.empty())
			.attrSetter((TriConsumer<DisplayProp<IMaterial[]>,ObjT,IMaterial[]>) (prop,src,mats) -> {
				IGeomNode geom = getGeom.apply(src);
				IPropsSrc propsSrc=getPropsSrc.apply(src);

				IPropsSrc finalProps=applyMaterials(geom,propsSrc,mats);
				IGeomNode finalGeom=finalizeTexCoords(geom,finalProps);
				setDisplayGeom.accept(src, finalGeom, finalProps);
				src.changedEvt(prop);
			},null)
			.attrDependency((prop) -> newMatDependency())
			.attrUndoPropRestore(restoreDisplayGeom)
			.attrSurrogateEquals(null)
			.attrFinish();
	return objProp;
	}

	public static<SrcT extends IMerlinObj> DepCallback<EvdatorData,SrcT,IMaterial[],IMaterial> newMatDependency() {
		return Dependencies.newDependency(EvdatorData.MATERIAL, DLink.WEAK, IMaterial.class,
				(md,src,mats) -> Stream.of(mats), Predicates.alwaysTrue(),
				(md,src,mats,old,repl) -> {
					// The original array is copied and never edited in place. After old is
					// replaced with repl, an array whose entries are all the same instance is
					// shortened to one: [A,B] with B replaced by A becomes [A,A], and then [A].
					if(mats==null) {
						assert false;
						return null;
					}
					assert(Sets.fromArrayIHS(mats).contains(old));
					mats=Arrays.copyOf(mats, mats.length);
					Arrays.asList(mats).replaceAll(m -> m==old ? repl : m);
					//Optimize for single material if appropriate
					if(mats.length>1 && MerlinUtil.isUniform(mats,(m1,m2) -> m1==m2))
						mats=Arrays.copyOf(mats, 1);
					return mats;
				});
	}

	public static IPropsSrc applyMaterials(IGeomNode geom, IPropsSrc propsSrc, IMaterial[] mats) {
		// A single material applies to every primitive in the geometry. Otherwise there must be
		// exactly one material per primitive, in primitive order.
		PropsBuilder propsBuilder=new PropsBuilder();
		int numPrims=mats.length!=1 ? mats.length : geom.getNumPrims(7);
		assert numPrims==geom.getNumPrims(7);

		for(int offset=0; offset<numPrims; ) {
			IPrimProps pprops=propsSrc.get(offset);
			// Work proceeds over runs of identical properties. With one material a whole run is
			// added at once, while with several materials each primitive in the run gets its own
			// entry.
			int ucount=propsSrc.getUniformCount(offset, numPrims-offset);

			if(mats.length==1) {
				// setMaterial is called only when the material actually differs, so unchanged runs
				// keep their existing property objects.
				if(pprops.getMaterial()!=mats[0])
					pprops=pprops.setMaterial(mats[0]);
				propsBuilder.add(pprops, ucount);
			} else {
				for(int m=offset, end=offset+ucount; m<end; ++m) {
					IPrimProps newPProps = pprops.getMaterial()!=mats[m] ?
							pprops.setMaterial(mats[m]) :
								pprops;
					propsBuilder.add(newPProps);
				}
			}
			offset+=ucount;
		}

		assert propsBuilder.size()==numPrims;
		return propsBuilder.finalizeProps();
	}

	public static IMaterial[] extractMaterials(IGeomNode geom, IPropsSrc propsSrc) {
		// Uniform runs are expanded into one array slot per primitive, so a run of 4 primitives
		// that share material A fills 4 slots with A.
		int numPrims=geom.getNumPrims(7);
		IMaterial[] mats = new IMaterial[numPrims];
		for(int offset=0, ucount; offset<numPrims; offset+=ucount) {
			IMaterial pmat=propsSrc.get(offset).getMaterial();
			ucount=propsSrc.getUniformCount(offset, numPrims-offset);

			Arrays.fill(mats,offset,offset+ucount,pmat);
		}
		return mats;
	}

	public static<ObjT extends IMerlinObj> DisplayProp<Color> defineColorProp(PropertyDefs<ObjT> defs, Function<? super ObjT, IGeomNode> getGeom,
			Function<? super ObjT, IPropsSrc> getPropsSrc, TriConsumer<? super ObjT, ? super IGeomNode, IPropsSrc> setDisplayGeom,
			PropertyDefsFramework.IRestoreProp<EvdatorData,ObjT,Color,DisplayProp<Color>> restoreDisplayProps) {
		// The getter compares only RGB, because alpha is forced to 255, so different opacities do
		// not make the color non-uniform. A setter value that is a NonUniformColor puts back the
		// original properties unchanged.
		@SuppressWarnings("unchecked")
		DisplayProp<Color> colorProp=(DisplayProp<Color>)defs.storeAsWrapper(EvdatorData.COLOR)
		.attrGetter((prop,src) -> {
			IGeomNode geom = getGeom.apply(src);
			IPropsSrc propsSrc=getPropsSrc.apply(src);

			final int numPrims=geom.getNumPrims(7);
			// A geometry with no primitives reports white.
			if(numPrims==0) return Color.WHITE;

			Color c=null;
			for(int offset=0; offset<numPrims; offset+=propsSrc.getUniformCount(offset, numPrims-offset)) {
				Color pc=propsSrc.get(offset).getColor();
				pc=new Color(pc.getRed(),pc.getGreen(),pc.getBlue(),255);
				if(c==null)
					c=pc;
				else if(!c.equals(pc))
					return new NonUniformColor(c, propsSrc);
			}
			return c;
		}, Stream.empty())
		.attrSetter((TriConsumer<DisplayProp<Color>,ObjT,Color>) (prop,src,c) -> {
			IGeomNode geom = getGeom.apply(src);
			IPropsSrc propsSrc=getPropsSrc.apply(src);

			if(c instanceof NonUniformColor) {
				NonUniformColor nc=(NonUniformColor)c;
				setDisplayGeom.accept(src,geom,nc.originalProps);
				return;
			}

			PropsBuilder props=new PropsBuilder();
			final int numPrims=geom.getNumPrims(7);
			for(int offset=0, uniformCount; offset<numPrims; offset+=uniformCount) {
				IPrimProps pprops=propsSrc.get(offset);
				uniformCount=propsSrc.getUniformCount(offset, numPrims-offset);

				Color oldColor=pprops.getColor();
				int alpha = oldColor.getAlpha();
				// Each run keeps its own alpha and only its RGB changes. A null color means white.
				Color newColor = c==null ? new Color(255,255,255,alpha) : new Color(c.getRed(),c.getGreen(),c.getBlue(),alpha);
				if(!newColor.equals(oldColor))
					pprops=pprops.setColor(ColorPool.get(newColor));
				props.add(pprops,uniformCount);
			}
			setDisplayGeom.accept(src,geom,props.finalizeProps());

			src.changedEvt(prop);
		},null)
		.attrSurrogateEquals(null)
		.attrUndoPropRestore(restoreDisplayProps)
		.attrFinish();
		// A read-only copy of the color is registered, recomputed from COLOR whenever that
		// property changes.
		defs.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
		.attrGetter((obj) -> obj.get(EvdatorData.COLOR),EvdatorData.COLOR)
		.attrFinish();
		return colorProp;
	}

	@SuppressWarnings("unchecked")
	public static<ObjT extends IMerlinObj> DisplayProp<IOpacity> defineOpacityProp(PropertyDefs<ObjT> defs, 
			Function<? super ObjT, IGeomNode> getGeom,
            Function<? super ObjT, IPropsSrc> getPropsSrc, TriConsumer<? super ObjT, ? super IGeomNode, IPropsSrc> setDisplayGeom,
            PropertyDefsFramework.IRestoreProp<EvdatorData,ObjT,IOpacity,DisplayProp<IOpacity>> restoreDisplayProps) {
		return (DisplayProp<IOpacity>)defs.storeAsWrapper(EvdatorData.OPACITY)
		.attrGetter((prop,src) -> {
			IGeomNode geom = getGeom.apply(src);
			IPropsSrc propsSrc=getPropsSrc.apply(src);

			// A geometry with no primitives reports an opacity of 0.
			final int numPrims=geom.getNumPrims(7);
			if(numPrims==0) return new Opacity(0);

			Float alpha=null;
			// Alphas are compared exactly, with zero tolerance. The first differing run returns a
			// NonUniformOpacity in place of a single value.
			for(int offset=0; offset<numPrims; offset+=propsSrc.getUniformCount(offset, numPrims-offset)) {
				Color c=propsSrc.get(offset).getColor();
				float pAlpha=c.getAlpha()/255.0f;
				if(alpha==null)
					alpha=pAlpha;
				else if(!theUtil.eq(alpha.floatValue(),pAlpha,0))
					return new NonUniformOpacity(propsSrc);
			}
			return new Opacity(alpha);
		}, Stream.empty())
		.attrSetter((TriConsumer<DisplayProp<IOpacity>,ObjT,IOpacity>) (prop,src,value) -> {
			IGeomNode geom = getGeom.apply(src);
			IPropsSrc propsSrc=getPropsSrc.apply(src);
			if(value instanceof NonUniformOpacity) {
				NonUniformOpacity nuo=(NonUniformOpacity)value;
				setDisplayGeom.accept(src,geom,nuo.originalProps);
				return;
			}
			float val=value.getValue();
			// The float is truncated rather than rounded, so 0.5 maps to alpha 127, not 128.
			int alpha=(int)(val*255.0f);

			PropsBuilder props=new PropsBuilder();
			final int numPrims=geom.getNumPrims(7);
			for(int offset=0, uniformCount; offset<numPrims; offset+=uniformCount) {
				IPrimProps pprops=propsSrc.get(offset);
				uniformCount=propsSrc.getUniformCount(offset, numPrims-offset);

				Color c=pprops.getColor();
				// Only alpha changes, and a run whose alpha already matches keeps its existing
				// properties.
				if(alpha!=c.getAlpha()) {
					c=new Color(c.getRed(),c.getGreen(),c.getBlue(),alpha);
					pprops=pprops.setColor(ColorPool.get(c));
				}
				props.add(pprops,uniformCount);
			}
			setDisplayGeom.accept(src,geom,props.finalizeProps());

			src.changedEvt(prop);
		},null)
		.attrUndoPropRestore(restoreDisplayProps)
		.attrSurrogateEquals(null)
		.attrFinish();
	}

	/** Manipulates the geometry as necessary to produce tex coords for textures if they are defined.*/
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props) {
		int numPrims=geom.getNumPrims(7);
		// Texture coordinates are needed as soon as any primitive's non-null material has a
		// texture.
		boolean needsTexCoords=IntStream.range(0, numPrims)
			.mapToObj(i -> props.get(i).getMaterial())
			.filter(m -> m!=null)
			.anyMatch(m -> m.getAttributes().hasTexture());

		return finalizeTexCoords(geom,needsTexCoords);
	}

	
	/** Uniform material variant**/
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat) {
		return finalizeTexCoords(geom, mat != null && mat.getAttributes().hasTexture());
	}
	
	/** Generalized from material.*/
	public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords) {
		// Without textures the geometry is returned unchanged. Otherwise UV sets that carry the
		// NO_UV element are switched to DEFUV, and any missing UV elements are filled with DEFUV.
		if(!needsTexCoords) return geom;

		//Add mapping elements to uvs without them
		geom=geom.applyUVElements((uvset,ix,oldEl) -> oldEl==Elements.NO_UV ? DEFUV : oldEl);

		//Fill in elements if missing
		geom=geom.applyDefaultUVElements(DEFUV);
		return geom;
	}

	/** Height of the given location above the working elevation of the provided level.*/
	public static UnitDouble getRelativeElevation(Floor level, Point3d loc) {
		// When the level or location is null the result is zero. Otherwise the working Z is
		// subtracted, so z 3.5 over a working Z of 3.0 gives 0.5.
		Point3d startLocation=loc;
		if(level!=null && startLocation!=null) {
			double projZ = level.getWorkingZ().get(Geometry.LENGTH_UNIT);

			double startElevation = startLocation.z - projZ;
			return new UnitDouble(startElevation, Geometry.LENGTH_UNIT);
		} else
			return new UnitDouble(0, Geometry.LENGTH_UNIT);
	}

	/** get Z value for projected location on the given zone, independent of level.*/
	public static double getZProjectedLoc(ISchematicRoom room, Point3d loc) {
		// The room's own projection is preferred. Without one the level's working Z is used, and
		// without a level the location's own z.
		Point3d proj = room.getZProjectedLoc(loc);
		if(proj!=null)
			return proj.z;
		//Fall back to level if needed
		Floor level=room.getLevel();
		return level!=null ? level.getWorkingZ().get(Geometry.LENGTH_UNIT) : loc.z;
	}

	/** Result of the findZone method.*/
	public static record ZoneLocation(ISchematicRoom zone, boolean ambiguous) {}
	
	/** Uses ray trace to find a zone that contains the given world location. May return null if no zone contains the location.
	 * @param domain the domain to search in
	 * @param validateProgress a method to throw exception when progress should stop
	 * @param zoneFilter a filter for zones in domain
	 * @param location the world location to search for
	 * @return a result containing the found zone, if any
	 * @throws java.util.concurrent.CancellationException if validateProgress signals cancellation during the intersection test*/
	public static ZoneLocation findZone(EvdatorData domain, Runnable validateProgress, BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> zoneFilter, Point3d location) {
		//Ray-trace straight down from just above the location
		Collection<FindResult> rooms;
		// Casts a ray straight down from 1e-6 above the location, with no length limit. Only hits
		// tied for the nearest distance come back.
		rooms=findRooms(domain, validateProgress,
				new Point3d(location.x,location.y,location.z+1e-6), GeomConstants.VEC3D_ZNEG, Double.MAX_VALUE,
				1, false, zoneFilter);
										
		List<FindResult> filtered = rooms.stream()
				.filter(fr -> {
					Point3d projLoc = fr.p;

					// A hit is kept only when the location lies no higher than the hit point plus
					// the room's final height, within 0.001, meaning the location is not above the
					// room's top.
					return theUtil.le(location.z, projLoc.z + fr.room.getFinalHeight().get(Geometry.LENGTH_UNIT), 0.001);
				})
				.toList();
		// Ambiguous means more than one room survived that height filter, even though one of them
		// is still chosen.
		boolean ambiguous = (filtered.size()>1);

	
		return filtered.stream()
				.min((fr1,fr2) -> {
					//First prefer larger zones
					int comp=-fr1.room.getVolume().compareTo(fr2.room.getVolume(), 1e-6);
					if(comp!=0) return comp;
					
					//Use room name to deterministically select them if the volume is the same
					comp = fr1.room.getName().compareTo(fr2.room.getName());
					if(comp!=0) return comp;
					
					//Use the bottom left corner as the a last last resort
					AABox bounds1 = fr1.room.getBounds();
					AABox bounds2 = fr2.room.getBounds();
					comp = Double.compare(bounds1.getMinX(), bounds2.getMinX());
					if(comp!=0) return comp;
					
					comp = Double.compare(bounds1.getMinY(), bounds2.getMinY());
					if(comp!=0) return comp;
					
					comp = Double.compare(bounds1.getMinZ(), bounds2.getMinZ());
					if(comp!=0) return comp;
					
					//If I get this far, they are identical and therefore don't need to be compared
					return 0;
				})
				.map(fr -> new ZoneLocation(fr.room, ambiguous))
				.orElse(null);
		
	}
}
