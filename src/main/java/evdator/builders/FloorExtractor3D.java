/*
 * Finds the walkable floor around a picked point on an imported object and turns it into zones.
 * The settings (pick point and its object, maximum slope, head height, gap tolerance) are held
 * here, and each setter fires its own change key. extractFloor converts the settings to model
 * units and runs a model operation. That operation calls extract() for an X-Y area and the floor
 * height, splits the area with toFaces(), makes one room per polygon with newRoom() and adds the
 * rooms in one undo step. The loop helpers rebuild polygons with holes from java.awt.geom.Area
 * paths.
 */
package evdator.builders;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolygonGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MerlinOpImpl;
import evdator.actions.SubtractAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

/**
 * Makes a zone from the walkable floor of imported geometry: starting at a picked point, the
 * connected faces no steeper than the maximum slope form the floor; the footprints of objects
 * between the floor and the head height are cut out, and openings narrower than the gap tolerance
 * are closed. The zone covers the part of that area around the picked point.
 */
public class FloorExtractor3D extends MerlinProps
	{
	/**
	 * Change keys, each fired by the setter of the matching setting.
	 */
	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";

	/**
	 * Shared tolerance for the slope test margin, the minimum grid cell size, the bounding-box
	 * margin against the floor and the duplicate-point test in loops.
	 */
	private static final double EPS = 1e-6;

	private UnitPoint3D d_pickPoint;
	/**
	 * Only this object's faces can become floor; the other imported objects act only as obstacles.
	 */
	private ImportedGeom d_pickGeom;
	/**
	 * With 30 degrees, a triangle is walkable when the absolute Z part of its unit normal is at
	 * least cos 30°, about 0.866.
	 */
	private UnitDouble d_maxSlope = new UnitDouble(30.0, NonSI.DEGREE_ANGLE);
	private UnitDouble d_maxHeadHeight = new UnitDouble(2.0, SI.METER);
	private UnitDouble d_gapTolerance = new UnitDouble(0.1, SI.METER);

	public UnitPoint3D getPickPoint() { return d_pickPoint; }

	/** The picked point and the imported object it lies on (null if none). */
	public void setPickPoint(UnitPoint3D p, ImportedGeom geom)
		{
		d_pickPoint = p;
		d_pickGeom = geom;
		firePropChanged(PICK_POINT_CHANGED);
		}

	public UnitDouble getMaxSlope() { return d_maxSlope; }

	public void setMaxSlope(UnitDouble slope)
		{
		d_maxSlope = slope;
		firePropChanged(SLOPE_CHANGED);
		}

	public UnitDouble getMaxHeadHeight() { return d_maxHeadHeight; }

	public void setMaxHeadHeight(UnitDouble height)
		{
		d_maxHeadHeight = height;
		firePropChanged(HEAD_HEIGHT_CHANGED);
		}

	public UnitDouble getGapTolerance() { return d_gapTolerance; }

	public void setGapTolerance(UnitDouble tol)
		{
		d_gapTolerance = tol;
		firePropChanged(GAP_TOLERANCE);
		}

	public boolean canExtractFloor()
		{
		// Both must be set; setPickPoint with a null object disables extraction.
		return d_pickPoint != null && d_pickGeom != null;
		}

	/** Makes the zone(s) as one model operation; c is the component that asked. */
	public void extractFloor(Component c)
		{
		if(!canExtractFloor())
			return;
		// The settings are read here, outside the operation, so the lambda uses the values current
		// at the time of the call.
		Point3d p = d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
		ImportedGeom floor = d_pickGeom;
		double cosSlope = Math.cos(Math.toRadians(d_maxSlope.getValue(NonSI.DEGREE_ANGLE)));
		double head = d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT);
		double gap = d_gapTolerance.getValue(Geometry.LENGTH_UNIT);
		UIHook.run(c, "FloorExtractor3D.extractFloor", new MerlinOpImpl((app, md) ->
			{
			// A one-element array lets extract() hand back the floor height along with the area.
			double[] floorZ = new double[1];
			Area area = extract(md, floor, p, cosSlope, head, gap, floorZ);
			List<PolygonGeom> faces = toFaces(area, floorZ[0]);
			if(faces.isEmpty())
				{
				JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No walkable floor was found at the picked point."),
					Intl.intl("Extract Floor"), JOptionPane.INFORMATION_MESSAGE);
				return;
				}
			try(EvdatorData.WriteLock lock = md.lockWrite())
				{
				Undo.begin(Intl.intl("Extract Floor"));
				List<SchematicRoom> toClean = new ArrayList<>();
				List<ISchematicComp> rooms = new ArrayList<>();
				// Room height is the active level's default height, or the head height when there
				// is no active level.
				UnitDouble height = md.activeFloor() != null ? md.activeFloor().getDefaultHeight() : new UnitDouble(head, Geometry.LENGTH_UNIT);
				for(PolygonGeom face : faces)
					{
					SchematicRoom room = newRoom(md.roomNameGen.nextName(), face, height);
					// The consumer passed to SubtractAction collects the rooms it reports, so they
					// are cleaned up together with the new rooms.
					SubtractAction.subtract(app, md, 0, toClean::add, room);
					toClean.add(room);
					rooms.add(room);
					}
				// Rooms are added only after all subtractions, and every collected room is then
				// cleaned in one pass.
				NewCompUtil.addSchematicComps(md, true, rooms);
				SchematicRoom.cleanup(md, toClean);
				Undo.end(md);
				}
			}), 0);
		}

	/** The floor area (X-Y plane) around p; floorZ[0] gets the floor's height at p. */
	private static Area extract(EvdatorData md, ImportedGeom floor, Point3d p, double cosSlope, double head, double gap, double[] floorZ)
		{
		List<Point3d[]> walkable = new ArrayList<>();
		for(Point3d[] t : triangles(floor))
			{
			Vector3d n = normal(t);
			// After normalising, the absolute Z part of the normal is the cosine of the tilt, so
			// either winding passes. Degenerate triangles give a null normal and are dropped, and
			// the EPS margin keeps a triangle that lies exactly at the limit.
			if(n != null && Math.abs(n.z) >= cosSlope - EPS)
				walkable.add(t);
			}
		// the walkable triangle under (or over) p that is nearest to it in Z
		int seed = -1;
		double best = Double.POSITIVE_INFINITY;
		for(int i = 0; i < walkable.size(); i++)
			{
			Point3d[] t = walkable.get(i);
			// Only triangles whose plan view contains p are candidates, and the nearest in Z wins:
			// a pick at z 3.1 chooses a floor at 3.0 over one at 0.0 below it.
			if(!projection(t).contains(p.x, p.y))
				continue;
			double z = zAt(t, p.x, p.y);
			if(Math.abs(z - p.z) < best)
				{
				best = Math.abs(z - p.z);
				seed = i;
				floorZ[0] = z;
				}
			}
		// With no walkable triangle under the point, the empty area yields no faces, and the
		// caller reports that.
		if(seed < 0)
			return new Area();
		Area region = new Area();
		// The tolerance is at least EPS so grid cells never have zero size, which would make
		// cell() divide by zero.
		for(int i : connected(walkable, seed, Math.max(gap, EPS)))
			region.add(new Area(projection(walkable.get(i))));
		// footprints of the objects between the floor and head height
		Area obstacles = new Area();
		for(ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class))
			{
			// The floor object itself, objects set to be ignored in model generation and hidden
			// objects never obstruct.
			if(ig == floor || ig.isIgnoredInModelGeneration() || !ig.isVisible())
				continue;
			var b = ig.getBounds();
			// Only objects overlapping the band from the floor to the head height count. With the
			// floor at 0 and a head height of 2, an object spanning 2.0 to 3.0 is skipped, but one
			// spanning 1.5 to 3.0 counts with all of its triangles.
			if(!b.isValid() || b.getMaxZ() <= floorZ[0] + EPS || b.getMinZ() >= floorZ[0] + head)
				continue;
			for(Point3d[] t : triangles(ig))
				obstacles.add(new Area(projection(t)));
			}
		Area free = new Area(region);
		free.subtract(obstacles);
		// openings narrower than the gap close: shrink the free area by half the gap, keep the
		// piece around p, and grow it back within the free area
		Area grown = new Area(obstacles);
		if(gap > 0 && !obstacles.isEmpty())
			grown.add(new Area(new BasicStroke((float) gap).createStrokedShape(obstacles)));
		Area eroded = new Area(region);
		eroded.subtract(grown);
		Area piece = pieceAt(eroded, p.x, p.y);
		// If erosion removed the spot at p itself, for instance when p lies within half the gap of
		// an obstacle, the uneroded free area is used and no opening is closed.
		if(piece == null)
			piece = pieceAt(free, p.x, p.y);
		if(piece == null)
			return new Area();
		// Growing back by gap/2 and clipping to the free area restores the edges next to obstacles
		// without covering them. The growth can spill into neighbouring free space, which is why
		// the last pieceAt keeps only the part around p.
		if(gap > 0)
			piece.add(new Area(new BasicStroke((float) gap).createStrokedShape(piece)));
		piece.intersect(free);
		Area result = pieceAt(piece, p.x, p.y);
		// When no single piece contains p, the whole clipped area is returned.
		return result != null ? result : piece;
		}

	/** World-space triangles of an imported object's faces. */
	private static List<Point3d[]> triangles(ImportedGeom ig)
		{
		List<Point3d[]> tris = new ArrayList<>();
		// Without a running app, the triangulation tolerance falls back to 0.1.
		double err = EvdatorApp.getApp() != null ? evdator.MerlinPrefs.get(evdator.MerlinPrefs.DISPLAY_FACE_ERROR) : 0.1;
		for(IFace face : GeomUtil.explode(ig.getGeom().flatten().getLocalGeom(), IFace.class))
			{
			Mesh m = face.triangulate(err, true).v1;
			for(int i = 0; i + 2 < m.indices.length; i += 3)
				tris.add(new Point3d[] { m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]] });
			}
		return tris;
		}

	private static Vector3d normal(Point3d[] t)
		{
		Vector3d a = new Vector3d(), b = new Vector3d(), n = new Vector3d();
		a.sub(t[1], t[0]);
		b.sub(t[2], t[0]);
		n.cross(a, b);
		// The cross product's length is twice the triangle's area, so near-zero-area triangles are
		// rejected.
		if(n.length() < EPS * EPS)
			return null;
		n.normalize();
		return n;
		}

	private static Path2D projection(Point3d[] t)
		{
		Path2D.Double path = new Path2D.Double();
		path.moveTo(t[0].x, t[0].y);
		path.lineTo(t[1].x, t[1].y);
		path.lineTo(t[2].x, t[2].y);
		path.closePath();
		return path;
		}

	/** Height of the triangle's plane at (x, y). */
	private static double zAt(Point3d[] t, double x, double y)
		{
		Vector3d n = normal(t);
		// A vertical or degenerate triangle has no single height at (x, y), so the first corner's
		// z is returned.
		if(n == null || Math.abs(n.z) < EPS)
			return t[0].z;
		// Solves n·(q − t0) = 0 for z: with n = (0, 0.6, 0.8) and t0 at the origin, z = −0.75·y.
		return t[0].z - (n.x * (x - t[0].x) + n.y * (y - t[0].y)) / n.z;
		}

	/** Indices of the triangles reached from seed through corners closer than tol. */
	private static List<Integer> connected(List<Point3d[]> tris, int seed, double tol)
		{
		// Spatial hash with cells of size tol. Corners within tol of each other lie in the same or
		// adjacent cells, so only the 27 cells around a corner are searched.
		Map<List<Long>, List<Integer>> grid = new HashMap<>();
		for(int i = 0; i < tris.size(); i++)
			for(Point3d v : tris.get(i))
				grid.computeIfAbsent(cell(v, tol), k -> new ArrayList<>()).add(i);
		boolean[] seen = new boolean[tris.size()];
		List<Integer> result = new ArrayList<>();
		Deque<Integer> open = new ArrayDeque<>();
		open.add(seed);
		seen[seed] = true;
		while(!open.isEmpty())
			{
			// Breadth-first search; each triangle is queued at most once because seen is set
			// before queuing.
			int i = open.poll();
			result.add(i);
			for(Point3d v : tris.get(i))
				{
				List<Long> c = cell(v, tol);
				for(long dx = -1; dx <= 1; dx++)
					for(long dy = -1; dy <= 1; dy++)
						for(long dz = -1; dz <= 1; dz++)
							for(int j : grid.getOrDefault(List.of(c.get(0) + dx, c.get(1) + dy, c.get(2) + dz), List.of()))
								if(!seen[j] && near(v, tris.get(j), tol))
									{
									seen[j] = true;
									open.add(j);
									}
				}
			}
		return result;
		}

	private static List<Long> cell(Point3d v, double size)
		{
		// With a size of 0.1, the point (0.25, -0.05, 0.55) falls in cell (2, -1, 5); floor keeps
		// negative coordinates in the correct cell.
		return List.of((long) Math.floor(v.x / size), (long) Math.floor(v.y / size), (long) Math.floor(v.z / size));
		}

	private static boolean near(Point3d v, Point3d[] t, double tol)
		{
		for(Point3d w : t)
			if(v.distance(w) <= tol)
				return true;
		return false;
		}

	/** The loops of an area, as point lists. */
	private static List<List<double[]>> loops(Area area)
		{
		List<List<double[]>> loops = new ArrayList<>();
		List<double[]> cur = null;
		double[] c = new double[6];
		// The flattening iterator with tolerance 1e-3 turns the curves from stroked shapes into
		// line segments, so only move, line and close segments occur.
		for(PathIterator it = area.getPathIterator(null, 1e-3); !it.isDone(); it.next())
			{
			int type = it.currentSegment(c);
			if(type == PathIterator.SEG_MOVETO)
				{
				cur = new ArrayList<>();
				loops.add(cur);
				cur.add(new double[] { c[0], c[1] });
				}
			else if(type == PathIterator.SEG_LINETO && cur != null)
				{
				double[] last = cur.get(cur.size() - 1);
				// Consecutive points closer than EPS are merged.
				if(Math.abs(last[0] - c[0]) > EPS || Math.abs(last[1] - c[1]) > EPS)
					cur.add(new double[] { c[0], c[1] });
				}
			}
		// A closing point equal to the first one is removed, so each loop lists every corner once.
		for(List<double[]> loop : loops)
			if(loop.size() > 1 && Math.abs(loop.get(0)[0] - loop.get(loop.size() - 1)[0]) <= EPS && Math.abs(loop.get(0)[1] - loop.get(loop.size() - 1)[1]) <= EPS)
				loop.remove(loop.size() - 1);
		// Fewer than three corners enclose nothing, and regions() reads the first two points of
		// every loop.
		loops.removeIf(l -> l.size() < 3);
		return loops;
		}

	private static Path2D path(List<double[]> loop)
		{
		Path2D.Double p = new Path2D.Double();
		p.moveTo(loop.get(0)[0], loop.get(0)[1]);
		for(double[] q : loop.subList(1, loop.size()))
			p.lineTo(q[0], q[1]);
		p.closePath();
		return p;
		}

	/** Each outer loop of the area with the holes inside it. */
	private static List<List<List<double[]>>> regions(Area area)
		{
		List<List<double[]>> all = loops(area);
		List<List<List<double[]>>> regions = new ArrayList<>();
		List<List<double[]>> holes = new ArrayList<>();
		for(List<double[]> loop : all)
			{
			// a loop is a hole when the area does not hold points just inside it
			double[] a = loop.get(0), b = loop.get(1);
			double mx = (a[0] + b[0]) / 2, my = (a[1] + b[1]) / 2;
			// (nx, ny) is the left normal of the first edge. For a counter-clockwise loop, left is
			// the loop's interior, so the sample point lies 1e-4 inside whatever the loop encloses
			// either way.
			double nx = -(b[1] - a[1]), ny = b[0] - a[0];
			double len = Math.hypot(nx, ny);
			double d = 1e-4;
			boolean ccw = signedArea(loop) > 0;
			double sx = mx + (ccw ? nx : -nx) / len * d, sy = my + (ccw ? ny : -ny) / len * d;
			if(area.contains(sx, sy))
				{
				List<List<double[]>> region = new ArrayList<>();
				region.add(loop);
				regions.add(region);
				}
			else
				holes.add(loop);
			}
		// Each hole goes to the first outer loop whose polygon contains the hole's first point; a
		// hole inside no outer loop is not kept.
		for(List<double[]> hole : holes)
			for(List<List<double[]>> region : regions)
				if(path(region.get(0)).contains(hole.get(0)[0], hole.get(0)[1]))
					{
					region.add(hole);
					break;
					}
		return regions;
		}

	private static double signedArea(List<double[]> loop)
		{
		double s = 0;
		for(int i = 0; i < loop.size(); i++)
			{
			double[] a = loop.get(i), b = loop.get((i + 1) % loop.size());
			// Shoelace sum, positive for counter-clockwise loops: the unit square (0,0), (1,0),
			// (1,1), (0,1) gives 2, halved to 1.
			s += a[0] * b[1] - b[0] * a[1];
			}
		return s / 2;
		}

	/** The connected piece of the area that holds (x, y), or null. */
	private static Area pieceAt(Area area, double x, double y)
		{
		for(List<List<double[]>> region : regions(area))
			{
			// Each region is rebuilt on its own, so the returned piece leaves out the area's other
			// parts.
			Area piece = new Area(path(region.get(0)));
			for(List<double[]> hole : region.subList(1, region.size()))
				piece.subtract(new Area(path(hole)));
			if(piece.contains(x, y))
				return piece;
			}
		return null;
		}

	/** The area as horizontal polygons (outer loop and holes each) at height z. */
	public static List<PolygonGeom> toFaces(Area area, double z)
		{
		List<PolygonGeom> faces = new ArrayList<>();
		for(List<List<double[]>> region : regions(area))
			{
			Point3d[][] loops = new Point3d[region.size()][];
			for(int i = 0; i < region.size(); i++)
				{
				// outer loop counter-clockwise seen from above, holes clockwise
				List<double[]> loop = new ArrayList<>(region.get(i));
				// Reversed when a loop's orientation does not fit its role: a clockwise outer loop
				// (negative area, i == 0) is flipped, as is a counter-clockwise hole.
				if((signedArea(loop) > 0) != (i == 0))
					java.util.Collections.reverse(loop);
				loops[i] = loop.stream().map(q -> new Point3d(q[0], q[1], z)).toArray(Point3d[]::new);
				}
			// One polygon per outer loop, with its holes as further loops.
			faces.add(new PolygonGeom(loops));
			}
		return faces;
		}

	/** A zone of the given height whose floor is face. */
	public static SchematicRoom newRoom(String name, PolygonGeom face, UnitDouble height)
		{
		List<ICurve> boundary = new ArrayList<>();
		face.getBoundary(boundary);
		Collection<IParametric3D> segs = new ArrayList<>();
		// The boundary curves are reduced to straight segments and rebuilt as 3D segments for the
		// model.
		for(LineSeg ls : GeomUtil.getLineSegs(0.0, boundary))
			segs.add(new LineSeg3D(ls.p1, ls.p2));
		Model model = new Model();
		evdator.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), segs);
		// All edges of the new model share this one array as their groups.
		int[] boundaryId = { 1 };
		for(Edge edge : model.getEdges())
			edge.groups = boundaryId;
		SchematicRoom room = new SchematicRoom(name, model);
		// The height is stored as a property of the room; the model holds only the floor face.
		room.set(ISchematicRoom.HEIGHT, height);
		return room;
		}
	}
