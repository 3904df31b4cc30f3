package evdator.mv.displays;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;

import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.data.material.TexMappers;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.ISceneProvider;

/**
 * A DisplayMgr which displays instances of {@link IMerlinGeomSrc} belonging to merlin data.
 */
public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.CapDisplay> {
	private final ModelView d_mv;
	private final boolean d_capsEnabled;
	private final Map<ISceneProvider.IScene<T>, CapType> d_capTypes = new HashMap<>();

	/**
	 * Creates a new GeomDispMgr. Basically just sets up the sceneinfo->cap types map.
	 * 
	 * @param data
	 * @param mv
	 * @param type
	 * @param sceneFinder
	 * @param visInfo
	 */
	public GeomDispMgr(EvdatorData data, ModelView mv, Class<T> type, ISceneProvider<T> sceneFinder, VisInfo<T> visInfo) {
		super(data, type, sceneFinder, visInfo);
		d_mv = mv;
		// Every possible scene gets an entry. Scenes without a clip-caps scene get NONE; otherwise
		// NO_CLIP gives NONE, EXCLUDE_FLOOR_CLIP gives SECTION_ONLY and anything else gives FULL.
		for(ISceneProvider.IScene<T> scene : sceneFinder.getPossibleScenes()) {
			/* See if the scene has cap data: if not then generate none */
			CapType capType = CapType.NONE;
			Optional<SceneInfo> capScene = scene.getModelScene(RenderTarget.CLIP_CAPS);
			if(capScene.isPresent()) {
				/* We have a caps scene: figure out what caps to use for the main model */
				/* A bit ghetto way to do this but will get the job done... */
				capType = scene.getModelScene(RenderTarget.NORMAL).map(si -> {
					if(si.options.contains(SceneInfo.SO.NO_CLIP)) { return CapType.NONE; }
					if(si.options.contains(SceneInfo.SO.EXCLUDE_FLOOR_CLIP)) { return CapType.SECTION_ONLY; }
					return CapType.FULL;
				}).orElse(CapType.FULL); /* No main model for the scene: use full caps */
			}
			d_capTypes.put(scene, capType);
		}
		// This is false when there are no scenes. When it is false, createDisplay and
		// updateClipping skip all cap work.
		d_capsEnabled = d_capTypes.values().stream().anyMatch(cap -> cap.enabled);
	}
	
	/**
	 * Each type pairs whether a capped display is built with how its clip regions are fetched from
	 * the clipping manager.
	 */
	private enum CapType {
		NONE(false, clipMgr -> List.of()),
		SECTION_ONLY(true, clipMgr -> List.of(clipMgr.getSectionBoxHull())),
		FLOOR_ONLY(true, clipMgr -> clipMgr.getFloorClipRegions()),
		FULL(true, clipMgr -> clipMgr.getFullClipRegion());
		public final boolean enabled;
		public final Function<ClippingDisplayMgr, ? extends List<ConvexHull>> getClipRegions;
		private CapType(boolean enabled, Function<ClippingDisplayMgr, ? extends List<ConvexHull>> getClipRegions) { this.enabled = enabled; this.getClipRegions = getClipRegions; }
	}
	public ModelView getMV() { return d_mv; }
	
	/* ************************************************************************************************
	 * DISPLAY CREATION
	 **************************************************************************************************/
	@Override
	protected CapDisplay createDisplay(T obj, boolean visible, boolean selected) {
		// A scene that is missing from d_capTypes maps to null, which Optional.map turns into
		// empty, so such objects fall back to NONE. When no scene has caps the lookup is skipped
		// entirely.
		CapType capType = d_capsEnabled ? getSceneProvider().getScene(obj).map(d_capTypes::get).orElse(CapType.NONE) : CapType.NONE;
		CapDisplay disp = new CapDisplay(d_mv, d_mv.getDisplayProps(), obj, capType, false);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}

	@Override
	public void update(Events events) {
		super.update(events);
		boolean updateAll = false;
		IEventRecord<EvdatorData> mdevts = events.getEvents(EvdatorData.class);
		// A change to either error-display preference changes how every element is drawn, so all
		// displays are refreshed.
		if(mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) || mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)) {
			updateAll = true;
		}
		if(updateAll) { updateAll(); } /* Rather overkill but simpler than finding specific elements that got updated and updating accordingly */
	}
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode) {
		/* Only generate a transform preview if copying to another Geom mgr: otherwise we do
		 * not know enough about the underlying scene type to do the transform preview properly */
		if(!(copyMgr instanceof GeomDispMgr)) {
			return super.getTransformPreview(copyMgr, objs, copyMode);
		}
		/* Has to be cast here but it is certainly safe to do so */
		@SuppressWarnings("unchecked")
		IDisplayMgr<IMerlinGeomSrc> tmpMgr = (IDisplayMgr<IMerlinGeomSrc>) copyMgr;
		return new GeomDispTransformPreview(this, tmpMgr, objs, copyMode, new GeomDispTransformPreview.IAppHook<T, CapDisplay>() {
			public void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends CapDisplay> displays, Function<CapDisplay, PrimTransformAnim> anims) {
				for(CapDisplay disp : displays) {
					disp.setTransformAnim(anims.apply(disp));
				}
			}
			
			public void transformUpdated(IDisplayMgr<T> mgr) { /* We could do something on the basis of which direction the arrows point in if showing axes... */ }
			
			public void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<CapDisplay, CapDisplay>> displays) {
				for(Pair<CapDisplay,CapDisplay> entry : displays) {
					// Visibility and selection are copied from the source display (v1) to its copy
					// (v2).
					entry.v2.setVisible(entry.v1.isVisible());
					entry.v2.setSelected(entry.v1.isSelected());
				}
			}
			
			public void hide(IDisplayMgr<T> mgr, Collection<? extends CapDisplay> cdisps) {
				for(CapDisplay cdisp : cdisps) {
					// Hidden displays are also deselected, so no invisible display stays selected.
					cdisp.setVisible(false);
					cdisp.setSelected(false);
				}
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public CapDisplay getDisplay(IDisplayMgr<T> mgr, T displayable) { return ((GeomDispMgr<T>) mgr).getDisplay(displayable); }
		});
	}
	
	/* ************************************************************************************************
	 * CLIPPING
	 **************************************************************************************************/
	@SuppressWarnings("unchecked")
	@Override
	public void updateClipping(ClippingDisplayMgr clipMgr) {
		// Nothing is capped for this manager, so clip changes need no display updates.
		if(!d_capsEnabled) { return; } /* Caps are not enabled for this fixture set: do not bother generating them */
		// Displays that held caps last time are always refreshed, even if no region intersects
		// them now, so stale caps get cleared. The set also removes duplicates when several
		// regions hit the same display.
		Set<CapDisplay> displays = getDisplays().stream().filter(d -> d.containsCaps).collect(Collectors.toSet());
		IResult<? super IDisplayableGeomSrc> result = (src, cont) -> {
			// Only sources this manager displays can be mapped back to a CapDisplay; getDisplay
			// yields null for ones it does not hold.
			if(cont == Containment.INTERSECTS && src instanceof IMerlinGeomSrc) {
				CapDisplay disp = getDisplay((T)src);
				if(disp != null) {
					displays.add(disp);
				}
			}
		};
		for(ConvexHull region : clipMgr.getFullClipRegion()) {
			// The third argument is passed to the locator unchanged.
			d_mv.getData().geomLocation.getLocator().find(region, result, 1);
		}
		for(CapDisplay disp : displays) {
			disp.update();
		}
	}
	
	/* ************************************************************************************************
	 * CLASSES
	 **************************************************************************************************/

	/**
	 * A {@link IMerlinDisplay} which displays Merlin data i.e. geometry sources
	 * 
	 * <p>May be superceded if values are to be extracted from the display later.
	 */
	public static class BasicDisplay extends GeomDisplay implements IMerlinDisplay {
		private static final long serialVersionUID = 1L;
		/**
		 * Creates a new BasicDisplay for the given source
		 * @param source
		 */
		public BasicDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source) { this(dispProps, source, EmptyTextSrc.INSTANCE); }
		
		/**
		 * Creates a new BasicDisplay for the given source and text src
		 */
		public BasicDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source, IDisplayableTextSrc textSrc) {
			super(dispProps, source, GeomDispTransformPreview.IDENTITY_ANIM, textSrc, null);
		}
		
		@Override
		public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
			switch(target) {
			// A BasicDisplay only contributes to the normal target and never to caps.
			case NORMAL: displays.accept(this); break;
			default: break;
			}
		}
	}
	
	/* ************************************************************************************************
	 * DISPLAY CLASSES
	 **************************************************************************************************/
	
	/**
	 * A display which may display one or two geometry sources, used as its base.
	 */
	public static class CapDisplay implements IMerlinDisplay { 
		private final ModelView d_mv;
		private IDisplayableGeomSrc d_src; /* This source is sampled automatically */
		private final GeomDisplay d_uncappedDisp;
		private final CapType d_capType;
		private final GeomDisplay d_cappedDisp;
		public boolean containsCaps = false; /* By default display uncapped model until we are requested to cap it */
		private boolean d_retainCache = false; /* By default we do not retain any cached data (to save memory) */
		private DisplayGeom d_cachedUncapped;
		private DisplayGeom d_cachedCapped;
		
		/** Creates a new CapDisplay for the given source */
		public CapDisplay(ModelView mv, INativeDisplayProps dispProps, IDisplayableGeomSrc source, CapType capType, boolean cachingEnabled) { this(mv, dispProps, source, EmptyTextSrc.INSTANCE, capType, cachingEnabled); }
		/** Creates a new CapDisplay for the given source and text source */
		public CapDisplay(ModelView mv, INativeDisplayProps dispProps, IDisplayableGeomSrc source, IDisplayableTextSrc textSrc, CapType capType, boolean cachingEnabled) {
			d_mv = mv;
			d_retainCache = cachingEnabled;
			// The two-argument overload is needed here because d_capType is still unassigned at
			// this point, so the one-argument form would pass a null cap type.
			d_src = source; updateCache(dispProps, capType); /* Prepare cached base model geom for properties */
			/* Create the uncapped and capped display for it */
			GeomSource uncappedSrc = new GeomSource(true);
			// This is null exactly when d_cappedDisp is null, so no capped source exists without a
			// display.
			GeomSource cappedSrc = capType.enabled ? new GeomSource(false) : null;
			d_capType = capType;
			d_uncappedDisp = new GeomDisplay(dispProps, uncappedSrc, GeomDispTransformPreview.IDENTITY_ANIM);
			// Without caps there is no capped display, so CLIP_CAPS contributes nothing and apply
			// only touches the uncapped one.
			d_cappedDisp = capType.enabled ? new GeomDisplay(dispProps, cappedSrc, GeomDispTransformPreview.IDENTITY_ANIM) : null;
		}
		/** Sets the geometry displayed by this display to a new value: updates caps with this new value */
		public void setSource(IDisplayableGeomSrc newSrc) { d_src = newSrc; update(); }
		/** Set to false to disable caching; true to re-enable it: disabling clears existing cached data */
		public void setCacheEnabled(boolean enabled) {
			// Disabling drops both cached geometries right away rather than waiting for the next
			// read.
			d_retainCache = enabled;
			if(!enabled) {
				d_cachedUncapped = null;
				d_cachedCapped = null;
			}
		}
		@Override public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
			switch(target) {
			case NORMAL: displays.accept(d_uncappedDisp); break;
			case CLIP_CAPS: if(d_cappedDisp != null) { displays.accept(d_cappedDisp); } break;
			default: break;
			}
		}
		private void apply(Consumer<GeomDisplay> disp) {
			disp.accept(d_uncappedDisp);
			if(d_cappedDisp != null) { disp.accept(d_cappedDisp); }
		}
		
		/* Note the cap and uncapped displays are synchronised for all these functions */
		@Override public void setSelected(boolean selected) { apply(disp -> disp.setSelected(selected)); }
		/**
		 * The capped display is kept in step with this one by apply, so the uncapped display alone
		 * answers the query.
		 */
		public boolean isSelected() { return d_uncappedDisp.isSelected(); }
		@Override public void setVisible(boolean visible) { apply(disp -> disp.setVisible(visible)); }
		@Override public boolean isVisible() { return d_uncappedDisp.isVisible(); }
		public void setTransformAnim(IPrimTransformAnim anim) { apply(disp -> disp.setTransformAnim(anim)); }

		/** Updates the cached uncapped and capped model we use internally as our sources */
		private void updateCache(IDisplayProps props) {
			updateCache(props, d_capType);
		}
		
		/** Updates the cached uncapped and capped model */
		@SuppressWarnings("unchecked")
		private void updateCache(IDisplayProps props, CapType capType) {
			DisplayGeom uncapped = d_src.getDisplayGeom(props);
			/* Cache capped props if needed */
			DisplayGeom caps = DisplayGeom.EMPTY;
			if(capType.enabled && props instanceof MerlinDispProps) {
				ClippingDisplayMgr clipMgr = d_mv.getDisplayManager().getClippingManager();
				if(clipMgr != null) { /* May be absent */
					/* We should pass in mappers for primary and secondary texture UV's */
					IElemSource<Point2d> defPrimUV = (IElemSource) TexMappers.newPlanarCoordMapper(GeomConstants.PNT3D_ORIGIN); /* for getting cap UVs */
					boolean autoOpacity = true; /* hardcode */
					List<ConvexHull> regions = capType.getClipRegions.apply(clipMgr);
					caps = GeomUtil.generateClipCaps((MerlinDispProps)props, uncapped, regions, clipMgr.getClipCapProps(), autoOpacity, defPrimUV);
					// This flag is only recomputed when caps are actually generated. With caps
					// disabled, non-Merlin props or no clipping manager it keeps its previous
					// value.
					containsCaps = caps.node.getNumPrims(7) != 0;
				}
			}
			d_cachedUncapped = uncapped;
			d_cachedCapped = caps;
		}
		
		@Override
		public void update() {
			// The cache must be rebuilt before the displays update, otherwise they would sample
			// geometry from the old source.
			updateCache(d_uncappedDisp.getDisplayProps()); /* Model has been updated so we updated cached model too */
			apply(disp -> disp.update()); /* Update GeomDispllays to reflect */
		}
		/** Gets cached geometry depending on whether we want uncapped or not */
		private synchronized DisplayGeom getGeom(IDisplayProps props, boolean uncapped) {
			/* We need to get geom: if it is null then generate it */
			if((uncapped && d_cachedUncapped == null) || (!uncapped && d_cachedCapped == null)) {
				updateCache(props);
			}
			/* Return for the relevant geometry */
			if(uncapped) { /* Return uncapped */
				DisplayGeom result = d_cachedUncapped;
				// Without caching each read hands its geometry over and drops the reference, so
				// the next read of the same kind regenerates it.
				if(!d_retainCache) { d_cachedUncapped = null; } /* Clear if we don't cache */
				return result;
			} else { /* Return capped */
				DisplayGeom result = d_cachedCapped;
				if(!d_retainCache) { d_cachedCapped = null; } /* Clear if we don't cache */
				return result;
			}
		}
		
		private class GeomSource implements IDisplayableGeomSrc {
			private boolean d_uncapped;
			public GeomSource(boolean uncapped) { d_uncapped = uncapped; }
			/**
			 * Null bounds here; the display is covered by the base source's bounds instead.
			 */
			@Override public AABox getBounds() { return null; } /* Guaranteed to be covered by base model source bounds */
			@Override public boolean isVisible() { return true; } /* Visibility handled by GeomDisplay */
			public void setVisible(boolean visible) { /* Visibility handled by GeomDisplay */ }
			@Override public DisplayGeom getDisplayGeom(IDisplayProps props) { return getGeom(props, d_uncapped); }
		}
	}
}
