/*
 * Provides the picking system with one session per pick, bound to the model view. While active, a
 * session holds a read lock on the data. It decides which objects count as visible, wireframe,
 * occluding or occluded, ranks hits by object type, and builds the pick configurations. Each
 * configuration sends its search back to the session's find, which queries the data's geometry
 * locator and passes on only pickables whose floor-clipping state matches a flag. The schematic
 * configuration searches objects not clipped by a floor and adds extra snaps, while import
 * configurations search floor-clipped objects. begin and end calls must pair, and most methods
 * assert that the session is active.
 */
package evdator.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.theUtil;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.feature.views.ViewFeature;
import evdator.feature.views.ViewRoot;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.snappers.GridSnapper;

public class MerlinPickRoot implements IPickRoot {
	/**
	 * Array order sets pick priority: handles get 0, schematic components get 1, and anything else
	 * gets the array length, 2.
	 */
	private static final Class<?>[] PICK_PREFS = new Class<?>[] {
		IHandle.class,
		ISchematicComp.class,
	};
	
	private final EvdatorData d_data;
	private final ModelView d_mv;

	public MerlinPickRoot(EvdatorData md, ModelView mv) {
		d_data = md;
		d_mv = mv;
	}

	@Override
	public IPickSession beginPicking() {
		return new Session();
	}

	/**
	 * The camera and wireframe tester are captured when the session is built, so later changes to
	 * the view are not seen by this session.
	 */
	private class Session implements IPickSession {
		private final Camera d_camera;
		private final Predicate<Object> d_isWireframe;
		/**
		 * This is the nesting depth of begin/end. The read lock is taken when the depth goes from
		 * 0 to 1 and released when it goes from 1 to 0, so nested begins share one lock.
		 */
		private int d_active;
		private EvdatorData.ReadLock d_lock;

		public Session() {
			d_camera = d_mv.getMainView().getCamera();
			d_isWireframe = d_mv.getDisplayManager().getWireframeTester();
			d_active = 0;
			d_lock = null;
		}

		@Override
		public boolean isActive() {
			return d_active > 0;
		}

		@Override
		public void begin() {
			// Post-increment means only the call that raises the depth from zero acquires the
			// lock.
			if(d_active++ == 0) {
				assert d_lock == null;
				d_lock = d_data.lockRead();
			}
		}

		@Override
		public void end() {
			// Pre-decrement means only the call that brings the depth back to zero releases the
			// lock.
			if(--d_active == 0) {
				assert d_lock != null;
				d_lock.close();
				d_lock = null;
			}
			assert d_active >= 0;
		}

		@Override
		public IPickConfig[] getPickConfigs() {
			assert isActive();
			final var configs = new ArrayList<IPickConfig>();
			// The schematic configuration always comes first and is clipped only by the section
			// box hull.
			configs.add(new SchematicConfig(d_mv.getDisplayManager().getClippingManager().getSectionBoxHull()));
			// With section boxes enabled, the full clip region is used; otherwise the per-floor
			// regions are used.
			final var clippingRegions = 
					d_data.getComponentData(ViewFeature.GUID).get(ViewRoot.SECTION_BOXES_ENABLED) ? 
							d_mv.getDisplayManager().getClippingManager().getFullClipRegion() :
								d_mv.getDisplayManager().getClippingManager().getFloorClipRegions();
			// If every region accepts all points, a single import configuration with a plane-less
			// hull replaces them: three all-accepting floor regions yield one configuration, not
			// three. If any region rejects points, each region gets its own configuration. With
			// zero regions, allVisible stays true and one plane-less configuration is added.
			boolean allVisible = true;
			final List<IPickConfig> floorConfigs = new ArrayList<>();
			for(final var hull : clippingRegions) {
				floorConfigs.add(new ImportConfig(hull));
				allVisible &= hull.acceptsAll();
			}
			if(allVisible) {
				configs.add(new ImportConfig(new ConvexHull(new Plane3d[] {})));
			} else {
				configs.addAll(floorConfigs);
			}
			return theUtil.toArray(configs, IPickConfig.class);
		}

		@Override
		public boolean isVisible(IPickConfig config, Object o) {
			assert isActive();
			// During a handle manipulation, every handle and every object under modification is
			// reported invisible so it cannot be hit again; otherwise visibility follows the model
			// view.
			if(d_mv.getHandleMgr().isModifying() && (o instanceof IHandle || d_mv.getHandleMgr().isModifying(o))) {
				return false; // don't let handles showing only for this handle's operation be marked visible and cause re-hit
			} else {
				return d_mv.isVisible(o);
			}
		}

		@Override
		public boolean isWireframe(IPickConfig config, Object o) {
			assert isActive();
			return d_isWireframe.test(o);
		}

		@Override
		public boolean isOcclusionTarget(Object o, boolean occludeGuides) {
			assert isActive();
			// When occludeGuides is set, everything is a target. Otherwise grid snappers are
			// targets only under a perspective camera, and other snap constraints are never
			// targets.
			if(occludeGuides) {
				return true; // occlude guides on ALL passes
			} else if(o instanceof GridSnapper) {
				return d_camera instanceof PerspectiveCamera; // occlude infinite-extent guides in perspective
			} else {
				return !(o instanceof ISnapConstraint); // don't occlude selectively-drawn guides
			}
		}

		@Override
		public boolean isOcclusionSource(Object o) {
			assert isActive();
			// Handles can be hidden by other objects (see isOcclusionTarget) but never hide
			// anything themselves.
			return !(o instanceof IHandle);
		}

		@Override
		public int compare(Object o1, Object o2) {
			assert isActive();
			// first pick handles, schematics, and finally geometry from the model
			return getClassPreference(o1) - getClassPreference(o2);
		}

		private int getClassPreference(Object obj) {
			for(int m = 0; m < PICK_PREFS.length; ++m) {
				if(PICK_PREFS[m].isInstance(obj)) {
					return m;
				}
			}
			return PICK_PREFS.length;
		}
		
		private double getVolume(Object o) {
			if(o instanceof IMerlinGeomSrc) {
				final var bounds = ((IMerlinGeomSrc)o).getBounds();
				// Objects without bounds, or of other types, report the largest double so they
				// rank as biggest.
				return bounds != null ? bounds.volume(2.220446049250313e-16) : Double.MAX_VALUE;
			}
			return Double.MAX_VALUE;
		}

		public boolean isFloorFilteredGeom(EvdatorData md, Object object) {
			// Only the display manager's floor clipping decides this; the data argument is not
			// read.
			return d_mv.getDisplayManager().isClippedByFloor(object);
		}

		public boolean isClipFilteredGeom(EvdatorData md, Object object) {
			return d_mv.getDisplayManager().isClippedBySomething(object);
		}

		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> isAtScreenPos) {
			assert isActive();
			// The model view's display properties are forwarded so the pickable tests against what
			// is actually drawn.
			obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, isAtScreenPos, d_mv.getDisplayProps());
		}

		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter predicate, ConvexHull sres) {
			assert isActive();
			obj.pickBox(result, predicate, sres, d_mv.getDisplayProps());
		}

		private void findAdditionalSnaps(ITest<AABox> bounds, IResult<IPickable> result) {
			// The angled snap basis is supplied lazily from the current tool, and is null when
			// that tool is not an IAdvancedTool.
			IPickSession.findAdditionalSnaps(bounds, result, d_camera, d_mv.getHandleMgr().isModifying(), () -> {
				final var tool = d_mv.getTools().getCurrentTool();
				if(tool instanceof IAdvancedTool) {
					return ((IAdvancedTool)tool).getAngledSnapBasis();
				} else {
					return null;
				}
			});
		}

		@Override
		public void find(ITest<AABox> bounds, IResult<IPickable> result, boolean quick, boolean filterByFloor) {
			assert isActive();
			final var locator = d_data.geomLocation.getLocator();
			final var baseResult = result;
			// This wrapper passes an object on only if it is pickable and its floor-clipped state
			// equals filterByFloor. For example, with filterByFloor true, only floor-clipped
			// objects reach the caller's result.
			final IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) -> {
				if(obj instanceof IPickable && filterByFloor == isFloorFilteredGeom(d_data, obj)) {
					baseResult.mark((IPickable)obj, ctmt);
				}
			};
			// In quick mode, option bit 4 is set for the locator; no other bits are set here.
			int options = 0;
			if(quick) {
				options |= 4;
			}
			locator.find(bounds, fresult, options);
		}

		private class ImportConfig implements IPickConfig {
			private final ConvexHull d_clip;
			public ImportConfig(ConvexHull ch) {
				d_clip = ch; // TODO LOD max distance for snap config
			}
			@Override
			public ConvexHull getClippingRegion() {
				return d_clip;
			}
			@Override
			public void find(ITest<AABox> bounds, IResult<IPickable> result, boolean quick) {
				// Import configurations search floor-clipped geometry only.
				Session.this.find(bounds, result, quick, true);
			}
		}
		private class SchematicConfig implements IPickConfig {
			private final ConvexHull d_clip;
			public SchematicConfig(ConvexHull ch) {
				d_clip = ch;
			}
			@Override
			public ConvexHull getClippingRegion() {
				return d_clip;
			}
			@Override
			public void find(ITest<AABox> bounds, IResult<IPickable> result, boolean quick) {
				// Extra snaps are added to the same result before the ordinary search, which then
				// covers objects not clipped by a floor.
				Session.this.findAdditionalSnaps(bounds, result);
				Session.this.find(bounds, result, quick, false);
			}
		}
	}
}
