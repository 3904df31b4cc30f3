/* Stand-in for the 3D renderer's view (thunderheadeng.scene3d.nativebuffered): a camera seen through a component's area.
   Screen points are pixels (x right, y down) with z the depth from 0 (near plane) to 1 (far plane). Picks the objects on a
   cursor ray through its pick root. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.IsectInfo;

public class View
	{
	private Camera d_camera;
	private final Component d_surface;
	private IPickRoot d_pickRoot;

	public View (Camera camera, Component surface)
		{
		d_camera = camera;
		d_surface = surface;
		}

	public Camera getCamera() { return d_camera; }
	public void setCamera (Camera camera) { d_camera = camera; }
	public Component getSurface() { return d_surface; }
	public void setPickRoot (IPickRoot root) { d_pickRoot = root; }

	private int width() { return Math.max (1, d_surface != null ? d_surface.getWidth() : 1); }
	private int height() { return Math.max (1, d_surface != null ? d_surface.getHeight() : 1); }

	private Matrix4d worldToClip()
		{
		Matrix4d m = d_camera.getProjectionMatrix ((double) width() / height());
		m.mul (d_camera.getViewMatrix());
		return m;
		}

	public Point3d worldToScreen (Point3d p)
		{
		Point4d c = new Point4d (p.x, p.y, p.z, 1);
		worldToClip().transform (c);
		double w = c.w != 0 ? c.w : 1e-300;
		return new Point3d ((c.x / w + 1) / 2 * width(), (1 - c.y / w) / 2 * height(), (c.z / w + 1) / 2);
		}

	public Point3d screenToWorld (Point3d s)
		{
		Matrix4d inv = worldToClip();
		inv.invert();
		Point4d c = new Point4d (2 * s.x / width() - 1, 1 - 2 * s.y / height(), 2 * s.z - 1, 1);
		inv.transform (c);
		return new Point3d (c.x / c.w, c.y / c.w, c.z / c.w);
		}
	
	/** Each visible object's nearest hit on the ray through the screen point (x, y), nearest first (pick preference breaks ties). */
	public List<IsectInfo> pick (int x, int y)
		{
		Point3d near = screenToWorld (new Point3d (x, y, 0)), far = screenToWorld (new Point3d (x, y, 1));
		Vector3d dir = new Vector3d();
		dir.sub (far, near);
		double maxDist = dir.length();
		if (d_pickRoot == null || !(maxDist > 0))
			return List.of();
		dir.scale (1 / maxDist);
		ITest<AABox> onRay = box -> Inter3D.rayAABox (near, dir, maxDist, box, 1e-6) != null ? Containment.INTERSECTS : Containment.OUTSIDE;
		Map<Object, IsectInfo> hits = new IdentityHashMap<>();
		IPickSession session = d_pickRoot.beginPicking();
		session.begin();
		try
			{
			for (IPickConfig config : session.getPickConfigs())
				{
				List<IPickable> found = new ArrayList<>();
				config.find (onRay, (obj, ctmt) -> found.add (obj), false);
				for (IPickable obj : found)
					if (session.isVisible (config, obj))
						session.pickPoints (obj, new HitCollector (near, config.getClippingRegion(), hits), new DefaultFilter(), near, dir, maxDist, onRay);
				}
			List<IsectInfo> sorted = new ArrayList<>(hits.values());
			sorted.sort ((a, b) -> a.prox.zDist() < b.prox.zDist() - 1e-6 ? -1 : b.prox.zDist() < a.prox.zDist() - 1e-6 ? 1 : session.compare (a.obj, b.obj));
			return sorted;
			}
		finally
			{
			session.end();
			}
		}

	/** Keeps each object's nearest hit inside the clipping region. */
	private record HitCollector (Point3d from, ConvexHull clip, Map<Object, IsectInfo> hits) implements IIsectCollector
		{
		private void hit (GeomType type, Object obj, Point3d p, Supplier<?> getPrim, Supplier<Vector3d> getNormal, IPrimElements elements, IPrimProps props)
			{
			if (clip == null || clip.contains (p))
				hits.merge (obj, new IsectInfo (type, obj, new Point3d (p), getPrim, getNormal, elements, props, new IsectInfo.Proximity (from.distance (p), 0)),
					(a, b) -> a.prox.zDist() <= b.prox.zDist() ? a : b);
			}

		@Override public void validate() { }

		@Override
		public void addNonFace (Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) { hit (type, obj, p, null, null, primElements, null); }

		@Override
		public void addInfinite (Object obj, Point3d p, GeomType type, IPrimitive prim) { hit (type, obj, p, () -> prim, null, null, null); }

		@Override
		public void addFace (Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements,
			IPrimProps faceProps)
			{
			hit (GeomType.FACE, obj, p, getPrim, getNormal, faceElements, faceProps);
			}
		}
	}
