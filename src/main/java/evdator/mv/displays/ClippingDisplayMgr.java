/*
 * Computes clip regions for the 3D model view from the visible floors and the active view's
 * section box, and applies them as cull boxes to two groups of model scenes. Floor clip hulls that
 * touch in Z order are merged. Each merged hull then gets section-box planes up to eight planes in
 * total and is optimized, with cap drawing properties kept for each plane. The results live in
 * four cached fields, which the public getters fill lazily through updateCache. When relevant
 * floor, view or section-box events arrive, update and updateAll clear the cache, rebuild it, and
 * push the hulls to the scenes and to the model view's display manager. The per-object display
 * methods of IMerlinDispMgr are empty or return null or fixed values.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.feature.views.SectionBox;
import evdator.feature.views.View;
import evdator.feature.views.ViewFeature;
import evdator.feature.views.ViewRoot;
import evdator.mv.ModelView;
import evdator.util.MerlinUtil;

public class ClippingDisplayMgr implements IMerlinDispMgr<SectionBox>
 {
    


    /* ======================================= DATA =========================================  */
    
    /** The data to get clipping information from */
    private final EvdatorData d_vd;
    
    /** The {@link ModelView}. nullable. */
    private final ModelView d_mv;
    
    
    /** The model scenes whose geometry needs to be clipped by both the section box and floor plates */
    private final Set<ModelScene> d_sectionBoxClipScenes;
    
    /** The model scenes whose geometry needs to be clipped ONLY by floor plates */
    private final Set<ModelScene> d_floorClipScenes;
    
        
    
    
    /** Cache for the clip hulls derived from floor plates */
    private List<ConvexHull> d_cachedFloorHulls = null;

    /** Cache for the section box clip hull */
    private ConvexHull d_cachedSectionBoxHull = null;

    /** Cache for the intersection of floor plates and the section box (nullable)*/
    private List<ConvexHull> d_cachedCombinedHulls = null;
    
    /** The properties for the clip hull cap functions, or null if not cached. */
    private List<IPropsSrc> d_cachedCombinedHullProps = null;
    


    /* ===================================== METHODS ======================================= */

    public ClippingDisplayMgr(EvdatorData vd, ModelView mv,  Collection<ModelScene> sbScenes,  
            Collection<ModelScene> floorScenes)
     {
        d_vd = vd;
        d_mv = mv;
        d_sectionBoxClipScenes = new LinkedIdentityHashSet<>(sbScenes);
        d_floorClipScenes = new LinkedIdentityHashSet<>(floorScenes);
        // A scene passed in both collections stays only in the floor set. addHulls then gives it
        // the combined hulls, which hold section-box planes when section boxes are enabled, but
        // not the separate section-box hull.
        d_sectionBoxClipScenes.removeAll(d_floorClipScenes);
     }
    
    @Override
    public Floor getFloorLinkedToVisibility(SectionBox o)
     {
        // Section boxes are not linked to any floor.
        return null;
     }
    
    
    /**
     * Get the regions to clip floors and geometry.
     * @return the combined section box and floor-groups. Never null.
     */
    public List<ConvexHull> getFullClipRegion()
     {
        // After calcClipRegion this holds one hull per contiguous floor group, each also cut by
        // section-box planes when section boxes are enabled.
        updateCache();
        return d_cachedCombinedHulls;
     }
    
    
    /** Get the drawing properties for the display of the cap polygons */
    public List<IPropsSrc> getClipCapProps()
     {
        // Parallel to getFullClipRegion: entry i gives the face properties for the cap planes of
        // hull i.
        updateCache();
        return d_cachedCombinedHullProps;
     }
    
    
    /** Get the hulls that represent only the floor plate clipping regions */
    public List<ConvexHull> getFloorClipRegions()
     {
        updateCache();
        return d_cachedFloorHulls;
     }
    
    /** Get the hull representing only the section box clipping faces. */
    public ConvexHull getSectionBoxHull()
     {
        updateCache();
        return d_cachedSectionBoxHull;
     }

    
    
    private void updateCache()
     {
        // update and updateAll clear d_cachedCombinedHulls, and that alone is enough to force all
        // four fields to be rebuilt together here.
        if(d_cachedCombinedHulls == null || d_cachedCombinedHullProps == null)
         {
            boolean sbEnabled = d_vd.getComponentData(ViewFeature.GUID).get(ViewRoot.SECTION_BOXES_ENABLED).booleanValue();
            ClipResults result = calcClipRegion(sbEnabled);
            d_cachedCombinedHulls = result.capHull;
            d_cachedCombinedHullProps = result.capHullProps;
            d_cachedSectionBoxHull = result.sbHull;
            d_cachedFloorHulls = result.floorHulls;
         }
     }
    
    private static record ClipResults(List<ConvexHull> capHull, List<IPropsSrc> capHullProps, 
            ConvexHull sbHull, List<ConvexHull> floorHulls)
     {}
    
    /** Compute the four clip regions */
    private ClipResults calcClipRegion(boolean sectionEnabled)
     {
        List<ConvexHull> capHulls = new ArrayList<>();
        List<IPropsSrc> capHullProps = new ArrayList<>();
        
        List<ConvexHull> contiguousFloorHulls = generateContiguousFloorHulls();
        
        Optional<SectionBox> activeSB = d_vd.getComponentData(ViewFeature.GUID).getActiveView().getOptionalSectionBox();
        
        ConvexHull sbHull;
        if(sectionEnabled && activeSB.isPresent())
         {
            List<Plane3d> sbPlanes = new ArrayList<>();
            // The section-box-only hull takes at most six faces; only its planes are used, so the
            // PropsBuilder filled here is dropped.
            getSectionBoxClipPlanes(sbPlanes, new PropsBuilder(), 6);
            sbHull = new ConvexHull(sbPlanes);
         }
         else
         {
           sbHull =  new ConvexHull(new Plane3d[0]);
         }
        
        // Each contiguous floor group yields one cap hull and one property source, at the same
        // index in both lists.
        for(ConvexHull hull : contiguousFloorHulls)
         {
            PropsBuilder pbuilder = new PropsBuilder();

            List<Plane3d> capPlanes = new ArrayList<>();
            for(Plane3d plane : hull.getPlanes())
             {
              //this color is used exclusively as the CAP for the floor, not the whole bounds
                final Color clipColor = (Color) MerlinPrefs.get(MerlinPrefs.FLOOR_CULL_COLOR);
                // capPlanes and pbuilder grow in step, so entry i of pbuilder describes plane i;
                // the map built below depends on this.
                capPlanes.add(plane);
                pbuilder.add( new IPrimProps.Face(clipColor, null, 0));
             }

            // maxCount 8 counts the floor planes already in the list, so a floor hull with 6
            // planes leaves room for only 2 section-box planes.
            if(sectionEnabled)
                getSectionBoxClipPlanes(capPlanes, pbuilder, 8);
            
            // Keyed by plane so properties can be found again after optimize, which may return a
            // different set of planes; this relies on Plane3d equality and hashing.
            HashMap<Plane3d, IPrimProps> m = new HashMap<>();
            for(int i = 0; i < capPlanes.size(); i++)
                m.put(capPlanes.get(i), pbuilder.get(i));
            

            ConvexHull capHull = new ConvexHull(capPlanes);
            capHull = capHull.optimize();
            
            HashSet<IPrimProps> uniqueProps = new HashSet<>();
            for(Plane3d plane : capHull.getPlanes())
                //TODO figure out why some planes have no mapping
                uniqueProps.add(m.get(plane));
                
            IPropsSrc prsc;
            // If every surviving plane has the same property (for example a hull built only from
            // floor planes), it collapses to UniformProps; otherwise a builder lists the
            // properties in the optimized hull's plane order.
            if(uniqueProps.size() == 1)
                prsc = new UniformProps(uniqueProps.iterator().next());
            else if(uniqueProps.isEmpty())
                prsc = DisplayGeom.EMPTY.props;
            else
             {
                PropsBuilder optimizedProps = new PropsBuilder();
                for(Plane3d plane : capHull.getPlanes())
                    optimizedProps.add(m.get(plane));
                prsc = optimizedProps;
             }
            
            capHulls.add(capHull);
            capHullProps.add(prsc);
         }
        
        return new ClipResults(capHulls, capHullProps, sbHull, contiguousFloorHulls);
     }
    
    
    /** Merge the clip regions of visible floors, in Z order, into touching groups */
    private List<ConvexHull> generateContiguousFloorHulls()
     {
        List<ConvexHull> resultHulls = new ArrayList<>();
        
        // Sorting ascending by working Z makes each floor's neighbours in the list the candidates
        // for merging.
        List<Floor> sortedVisibleFloors = d_vd.floors.flatten(Floor.class).stream()
                .filter(f -> f.isVisible())
                .sorted( (f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()))
                .collect(Collectors.toList());
        if(sortedVisibleFloors.isEmpty())
         {
            // With no visible floor the result is a single ACCEPT_NONE hull, so the returned list
            // is never empty.
            resultHulls.add(ConvexHull.ACCEPT_NONE);
            return resultHulls;
         }
        
        // removeFirst seeds the running hull and leaves the remaining floors for the loop.
        ConvexHull priorHull = d_vd.floors.getClippingRegion(sortedVisibleFloors.removeFirst()).hull();
        for(Floor floor : sortedVisibleFloors)
         {
            ConvexHull curHull = d_vd.floors.getClippingRegion(floor).hull();
            // Example: for floors A, B, C by Z, where A touches B and C does not touch the merged
            // A and B, the result is [A∪B, C]. A null from mergeIfTouching closes the current
            // group.
            ConvexHull merge = priorHull.mergeIfTouching(curHull);
            if(merge == null)
             {
                resultHulls.add(priorHull);
                priorHull = curHull;
             }
             else
                 priorHull = merge;
         }
        // The last open group is never added inside the loop, so it is added here.
        resultHulls.add(priorHull);
        
        if(resultHulls.isEmpty())
            resultHulls.add(new ConvexHull(new Plane3d[0]));
        
        return resultHulls;
     }
    
    
    
    
    /** Add the planes of the active section box, up to maxCount planes in total */
    private void getSectionBoxClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder, int maxCount)
     {
        // Returns without adding anything when there is no active view or no section box, leaving
        // planes and pbuilder unchanged.
        View aview = d_vd.getComponentData(ViewFeature.GUID).getActiveView();
        if(aview == null)
            return;
        
        Optional<SectionBox> sbox = aview.getOptionalSectionBox();
        if(sbox.isEmpty())
            return;
        
        //TODO this stops after a certain count... but probably should instead fill only the first or 2nd axisaligned face that would otherwise be excluded.
        
        IGeomNode boxGeom = sbox.get().getGeom();
        List<IPolygon> faces = GeomUtil.explode(boxGeom.flatten().getLocalGeom(), IPolygon.class);
        
        IPrimProps fprops = new IPrimProps.Face(sbox.get().getColorSafe(), null, 0);
        // Every added plane gets the same face properties in the section box's color, and each add
        // keeps pbuilder the same length as planes.
        Consumer<IPolygon> addPlane = p -> 
            { 
                planes.add(p.getPlane(true)); 
                pbuilder.add(fprops); 
            };
        
        // If every face fits under maxCount, all faces are added in face order; the branches below
        // run only when some faces must be left out.
        if(faces.size() +  planes.size() <= maxCount)
         {
            faces.stream().forEach(addPlane);
            return;
         }
        
	    // Searches the node tree, unwrapping proxies, for an axis-aligned box, so that faces can
	    // be chosen through its face-name order instead of polygon order.
	    AABoxGeom aageom = findGeomType(boxGeom, AABoxGeom.class);
	    if(aageom != null)
	     {
	        int[] preferredFaces = new int[] {0, 1, 2, 3, 4, 5};
	        // preferredFaces lists face names, and nameIxMap turns each name into its index in
	        // faces; the loop stops once planes reaches maxCount.
	        int[] nameIxMap = aageom.getNameToIndexFaceOrder();
	        
	        for (int m = 0; m < preferredFaces.length && planes.size() < maxCount; m++)
	         {
	            IPolygon poly = faces.get(nameIxMap[preferredFaces[m]]);
	            addPlane.accept(poly);
	         }
	        return;
	     }
	    
	    ExtrudedPoly epoly = findGeomType(boxGeom, ExtrudedPoly.class);
	    // Both loops stop as soon as planes reaches maxCount. With room for 3 planes and 6 faces,
	    // only faces 2, 3 and 4 are added.
	    if(epoly != null)
	     {
	        //faces after the first two come first, then the first two
	        for(int m = 0; m < faces.size()-2 && planes.size() < maxCount; m++)
	         {
	            IPolygon poly = faces.get(m+2);
	            addPlane.accept(poly);
	         }
	        
	        for(int m = 0; m < 2 && planes.size() < maxCount; m++)
	         {
	            IPolygon poly = faces.get(m);
	            addPlane.accept(poly);
	         }
	        return;
	     }
	    
	    
	    
	    //otherwise take faces in order until the limit is reached
	    int toAdd = maxCount - planes.size();
	    // toAdd is smaller than faces.size() here, because the check above found faces.size() +
	    // planes.size() > maxCount, so faces.get stays in range.
	    for(int m = 0; m < toAdd; m++)
	     {
	        IPolygon poly = faces.get(m);
            addPlane.accept(poly);
	     }
     }
    
    
    
    
    
    /**
     * Depth-first: the node's own local geometry is checked before its children, and the first
     * match is returned, or null if none matches.
     */
    private static <T extends IGeom> T  findGeomType(IGeomNode node, Class<T> type)
     {
        T result = findGeomType(node.getLocalGeom(), type);
        if(result != null)
            return result;
        
        for(var child : node.getChildren())
         {
            result = findGeomType(child, type);
            if(result != null)
                return result;
         }
        return null;
     }
    
    
    
    private static <T extends IGeom> T  findGeomType(IGeom g, Class<T> type)
     {
        // Proxy chains are followed through getBase until a non-proxy geometry is reached, so a
        // wrapped box or extrusion still matches.
        while(g instanceof IProxyGeom)
            g = ((IProxyGeom) g).getBase();
        
        return type.isInstance(g) ? type.cast(g) : null;
     }
    

    /* ------------------------------ IMerlinDispMgr ---------------------------------- */


    @Override
    public Predicate<SectionBox> getFilter()
     {
        // Every section box is accepted.
        return Filters.acceptAll();
     }

    @Override
    public IMerlinDisplay getDisplay(SectionBox obj)
     {
        // This manager creates no display for a section box.
        return null;
     }

    @Override
    public void updateClipping(ClippingDisplayMgr clip)
     {
         
     }

    @Override
    public Class<SectionBox> getType()
     {
        return SectionBox.class;
     }

    @Override
    public void getScenes(Consumer<ModelScene> scenes)
     {
        
     }

    @Override
    public void getScenes(SectionBox obj, Consumer<ModelScene> scenes)
     {
        
     }

    @Override
    public void update(Events events)
     {
              IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
              IEventRecord<Floor> floorEvts = events.getEvents(Floor.class);
              
              // Floor changes count only for the active floor, Z minimum, Z maximum or working Z
              // properties, or for visibility events.
              Predicate<Object> relevantChanges = Filters.accept(FloorComposite.ACTIVE_FLOOR, Floor.ZMIN_FILTER, Floor.ZMAX_FILTER, Floor.WORKING_Z).or(MerlinUtil::isVisibilityEvent);
              
              ViewRoot viewRoot = d_vd.getComponentData(ViewFeature.GUID);
              
              // Any one of these triggers a rebuild: a model reset or load, floors added or
              // removed, relevant floor changes, a change of active view or of the section-box
              // toggle, a change in a view's children, or a section box's bounds or color
              // changing. Color matters because cap planes carry the section box color.
              if(changelog.containsChange(EvdatorData.MODEL_RESET)
                      || changelog.containsChange(EvdatorData.MODEL_LOADED)
                      || floorEvts.hasAddedObjs()
                      || floorEvts.hasRemovedObjs()
                      || floorEvts.anyChangesMatch(relevantChanges)
                      || events.isChanged(viewRoot, ViewRoot.ACTIVE_VIEW) 
                      || events.isChanged(viewRoot, ViewRoot.SECTION_BOXES_ENABLED)
                      || events.getEvents(View.class).anyChangesMatch(Filters.accept(EvdatorData.CHILDREN_CHANGED, EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED))
                      || events.getEvents(SectionBox.class).anyChangesMatch(Filters.accept(SectionBox.BOUNDS, SectionBox.COLOR)))
               {
                    
                    d_cachedCombinedHulls = null;
                    d_cachedSectionBoxHull = null;
                    updateSceneClipping();
               }
     }

    @Override
    public void updateVisibility(Collection<? extends SectionBox> objs)
     {
     }

    @Override
    public void updateAll()
     {
        // Same invalidation and reapplication as update, without checking events.
        d_cachedCombinedHulls = null;
        d_cachedSectionBoxHull = null;
        updateSceneClipping();
     }

    
    /** Get the bounds of the scenes without clipping, then restore the clip hulls */
    public AABox getUnclippedBounds(Collection<? extends ModelScene> scenes)
     {
        BoundsCalculator bc = new BoundsCalculator();
        // Cull boxes are removed first so that getBounds measures the full geometry; the cached
        // hulls are added back afterward.
        scenes.forEach(ModelScene::removeAllCullBoxes);
        for(ModelScene scene : scenes)
            scene.getBounds(bc);
        AABox bounds = bc.getBounds();

        // addHulls reads the cached fields directly, so the cache must already be filled, for
        // example by updateAll or a getter, or d_cachedCombinedHulls is still null.
        addHulls(scenes);
        
        return bounds;
     }
    
    private void addHulls(Collection<? extends ModelScene> scenes)
     {
        for(ConvexHull hull : d_cachedCombinedHulls)
         {
            // Hulls reporting acceptsAll are not added. Combined hulls go only to scenes in the
            // floor set, and the section-box hull only to scenes in the section-box set.
            if(!hull.acceptsAll())
                scenes.stream().filter(Filters.accept(d_floorClipScenes)).forEach(scene -> scene.addCullBox(hull));
         }
        
        if(!d_cachedSectionBoxHull.acceptsAll())
            scenes.stream().filter(Filters.accept(d_sectionBoxClipScenes))
                .forEach(scene -> scene.addCullBox(d_cachedSectionBoxHull));
     }
    
    
    private void updateSceneClipping()
     {
        updateCache();
        // The constructor made the two sets disjoint, so no scene appears twice in this list.
        List<ModelScene> allScenes =  Stream.concat(d_floorClipScenes.stream(), d_sectionBoxClipScenes.stream()).toList();
        // addHulls only appends, so old cull boxes must be removed first or hulls would pile up on
        // each rebuild.
        allScenes.forEach(ModelScene::removeAllCullBoxes);
        addHulls(allScenes);
        
        // The model view may be null; when it is present, its display manager receives this
        // manager through updateClipping.
        if(d_mv != null)
            d_mv.getDisplayManager().updateClipping(this);
     }
    
    
    
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super SectionBox> copyMgr, Collection<? extends SectionBox> objs, boolean copyMode)
     {
        // No transform preview is given for section boxes.
        return EmptyTransformPreview.INSTANCE;
     }


    /**
     * Section boxes have no displays here, so this and the display and scene methods below do
     * nothing.
     */
    @Override
    public void removeAll()
     {
        
     }

    @Override
    public void addDisplays(Collection<? extends SectionBox> objs)
     {
        
     }

    @Override
    public void updateDisplays(Collection<? extends SectionBox> objs)
     {
        
     }

    @Override
    public void removeDisplays(Collection<? extends SectionBox> objs)
     {
        
     }

    @Override
    public void removeFromScene(Collection<? extends SectionBox> obj)
     {
        
     }

    @Override
    public void addToScene(Collection<? extends SectionBox> obj)
     {
        
     }
 }
