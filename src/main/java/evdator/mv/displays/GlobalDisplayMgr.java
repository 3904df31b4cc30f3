/*
 * Collects every display manager in the application behind one display-manager interface and owns
 * the fixed scenes their content is drawn into. The constructor registers the managers in a fixed
 * order, with the clipping manager last, and records each scene's options so clipping, bounds and
 * draw-property updates can be derived per scene. Bulk operations fan out to every manager in
 * registration order, each receiving only the objects its type and filter accept. Per-object
 * queries are routed through a type-keyed cache of managers. The static layout builders then stack
 * the scenes of one or more instances into renderers, in a draw order that differs for 2D and 3D
 * views.
 */
package evdator.mv.displays;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptionsCopier;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.transformpreview.CompositeTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.DisplayManagerInfo;
import evdator.feature.comps.ILabelItem;
import evdator.feature.comps.ISceneItem;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/**
 * Aggregates other display managers.
 */
public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
    private static final float Z_RESOLVE_DIST = 1;

    /**
     * Create ISceneRenderOptions that mirror the given SceneRenderOptions,
     * aside from the properties in the reject filter.
     */
    private static ISceneRenderOptions mirrorProps(SceneRenderOptions props, Predicate<IPropertySet.Prop<?>> reject) {
        return new SceneRenderOptionsCopier(props, reject);
    }

    /**
     * Create an IScenePropsProvider that mirrors the base properties, aside from
     * prop1 and the additionally specified properties, which are set to the given values.
     * <p>
     * Additional value overrides can be specified in additionalOverrides.
     *
     * @param prop1               the first property to override
     * @param overrideVal1        the first override value to apply
     * @param additionalOverrides additional override values to apply, must be an even number, alternating prop1, val1, prop2, val2, ... propN, valN
     * @return IScenePropsProvider
     */
    @SuppressWarnings("unchecked")
    public static <T> IScenePropsProvider overrideProps(IPropertySet.Prop<T> prop1, T overrideVal1,
                                                        Object... additionalOverrides) {
        // Builds a fresh options object on every call, so later changes to the base options show
        // through everywhere except in the overridden properties.
        return (mainCamera, base, scene) -> {
            // One slot for prop1 plus one per property/value pair; with MAIN_PROPS' four extra
            // arguments this is 4/2+1 = 3 slots.
            IPropertySet.Prop<?>[] overrideProps = new IPropertySet.Prop[(additionalOverrides.length / 2) + 1];
            overrideProps[0] = prop1;
            // Only the even indices hold properties, so this step collects the keys and skips the
            // values.
            for (var m = 0; m < additionalOverrides.length; m += 2) {
                var prop = (IPropertySet.Prop<Object>) additionalOverrides[m];
                overrideProps[(m / 2) + 1] = prop;
            }
            // The overridden properties are rejected from mirroring first and then set explicitly
            // below, so the base value can never show through for them.
            var opts = mirrorProps(base, Filters.reject(overrideProps));

            opts.set(prop1, overrideVal1);
            // The index is advanced twice per pass, once for the property and once for its value,
            // so it must reach exactly the array length.
            for (var m = 0; m < additionalOverrides.length; ) {
                @SuppressWarnings("unchecked") var prop = (IPropertySet.Prop<Object>) additionalOverrides[m++];
                var val = additionalOverrides[m++];
                opts.set(prop, val);
            }

            return opts;
        };
    }

    /**
     * The main scene takes the main options but with a {2,2} polygon offset and with both outline
     * flags forced off.
     */
    private static final IScenePropsProvider MAIN_PROPS = overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET,
            new float[]{2, 2}, ISceneRenderOptions.DRAW_OUTLINES, false, ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
    /**
     * An orthographic main camera gets fresh default options with lighting disabled instead of a
     * copy of the main options. Any other camera gets a clone, so nothing set below leaks into the
     * main options.
     */
    private static final IScenePropsProvider BG_PROPS = (mainCamera, props, scene) -> {
        SceneRenderOptions bgprops;
        if (mainCamera instanceof OrthoCamera) {
            bgprops = new SceneRenderOptions();
            bgprops.setLightModel(ISceneRenderOptions.LightModel.DISABLED);
        } else {
            bgprops = props.clone();
        }
        bgprops.setDrawWireframe(false);
        bgprops.setDrawOutlines(false);
        bgprops.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{3, 3});
        return bgprops;
    };
    private static final IScenePropsProvider IMPORT_PROPS = overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET,
            new float[]{3, 3});
    /**
     * Returns the scene's own draw properties, so the settings the constructor puts on the handle,
     * tool, grid and origin scenes survive every updateDrawProps call.
     */
    private static final IScenePropsProvider SELF_PROPS = (camera, options, scene) -> scene.getDrawProps();

    /**
     * main scene
     */
    public final SceneInfo mainScene = SceneInfo.normalRenderTarget(MAIN_PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP);

    /**
     * background image scene
     */
    public final SceneInfo bgimageScene = SceneInfo.normalRenderTarget(BG_PROPS);

    /**
     * grid scene, rendered above background but below main scene
     */
    public final SceneInfo gridScene = SceneInfo.normalRenderTarget(SELF_PROPS, SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS_ALWAYS);

    /**
     * origin scene, rendered above background but below main scene
     */
    public final SceneInfo originScene = SceneInfo.normalRenderTarget(SELF_PROPS, SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS_ALWAYS);

    public final SceneInfo importedGeomScene = SceneInfo.normalRenderTarget(IMPORT_PROPS);
    public final SceneInfo importedGeomCapsScene = SceneInfo.clipCapsRenderTarget(IMPORT_PROPS);

    public final SceneInfo handleScene = SceneInfo.normalRenderTarget(SELF_PROPS, SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_FLOOR_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS_ALWAYS);

    public final SceneInfo toolScene = SceneInfo.normalRenderTarget(SELF_PROPS, SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS_ALWAYS);

    /**
     * Filled by the constructor from each feature component's scene provider. Identity-based, so a
     * scene shared by two providers is listed once.
     */
    public final Collection<SceneInfo> featureScenes = new LinkedIdentityHashSet<>();
    /**
     * Label scenes go into both clip sets in the constructor but are not entered into
     * d_sceneInfos. Scene lookups there therefore yield nothing for them.
     */
    public final Collection<SceneInfo> labelScenes = new LinkedIdentityHashSet<>();

    /**
     * Interface for a function that provides ISceneRenderOptions from a
     * main Camera, the default ISceneOptions  for that camera,
     * and a ModelScene.
     */
    public interface IScenePropsProvider extends TriFunction<Camera, SceneRenderOptions, ModelScene, ISceneRenderOptions> {
    }

    /**
     * Registration record pairing a manager with its slot in the ordered manager list and the type
     * index.
     */
    public static class ManagerEntry<T> {
        public final IMerlinDispMgr<T> mgr;

        public ManagerEntry(IMerlinDispMgr<T> mgr, boolean clipByFloor) {
            this.mgr = mgr;
        }
    }

    /**
     * Registration order matters: bulk calls, getDisplay and getTransformPreview all walk this
     * list front to back.
     */
    private final List<ManagerEntry<?>> d_managers;
    private final ClippingDisplayMgr d_clippingMgr;

    // Map of class to list of managers whose types are assignable to that class
    private final Map<Class<?>, List<ManagerEntry<?>>> d_typeEntries;

    /**
     * Maps each known scene to its options. Scene-based queries such as isClippedByFloor treat a
     * scene missing here as not clipped and not wireframe.
     */
    private final Map<ModelScene, SceneInfo> d_sceneInfos = new LinkedIdentityHashMap<>();

    public GlobalDisplayMgr(final EvdatorData md, final ModelView mv) {
        // Picks up every public final SceneInfo field of this instance, so a new fixed scene
        // declared as such a field is registered automatically.
        var allScenes = theUtil.getAllDeclaredMembers(GlobalDisplayMgr.class, this, SceneInfo.class, theUtil.PUBLIC_FINAL);
        for (var si : allScenes) {
            d_sceneInfos.put(si.scene, si);
        }

        // These settings live on the scenes' own draw properties, which SELF_PROPS hands back
        // unchanged. They therefore persist across updateDrawProps.
        handleScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
        handleScene.scene.getDrawProps().setDepthTestEnabled(false);
        handleScene.scene.getDrawProps().setAutoClip(false);

        toolScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
        toolScene.scene.getDrawProps().setDrawOutlines(false);
        toolScene.scene.getDrawProps().setDepthTestEnabled(false);
        toolScene.scene.getDrawProps().setAutoClip(false);

        gridScene.scene.getDrawProps().setDepthTestEnabled(false);
        gridScene.scene.getDrawProps().setAutoClip(false);

        originScene.scene.getDrawProps().setDepthTestEnabled(false);
        originScene.scene.getDrawProps().setAutoClip(false);

        d_managers = new ArrayList<>();
        d_typeEntries = new HashMap<>();

        // Indexes each manager under the exact type it reports. Queries for subtypes are resolved
        // and cached later by getManagers(Class).
        Consumer<IMerlinDispMgr<?>> add = mgr -> {
            var entry = new ManagerEntry<>(mgr, true);
            d_managers.add(entry);
            d_typeEntries.computeIfAbsent(mgr.getType(), c -> new ArrayList<>()).add(entry);
        };

        add.accept(new GeomDispMgr<>(md, mv, ImportedGeom.class, new DefSceneProvider<>(importedGeomScene, Optional.of(importedGeomCapsScene)),
                VisInfo.linkVisToPropOnly()));

        add.accept(new ImageDispMgr(md, mv, bgimageScene));

        add.accept(new GeomDispMgr<>(md, mv, ISchematicRoom.class, new DefSceneProvider<>(mainScene, Optional.empty()),
                VisInfo.linkVisToPropOnly()));

        // Each feature scene is registered in d_sceneInfos before the clip sets are computed
        // below, so the scene's own options decide whether it is clipped.
        EvdatorApp.getApp().getComponents(ISceneItem.class).forEach(i -> {
            var info = i.createDisplayManager(mv, md);
            info.sceneProvider().getAllSceneInfo((sceneInfo) -> {
                featureScenes.add(sceneInfo);
                d_sceneInfos.put(sceneInfo.scene, sceneInfo);
            });
            add.accept(info.mgr());
        });

        // Floor clipping applies only to scenes flagged neither EXCLUDE_FLOOR_CLIP nor NO_CLIP.
        // The main scene is excluded here, while imported geometry and the background image are
        // included.
        Set<ModelScene> floorClipScenes = d_sceneInfos.values().stream().filter(si -> !si.get(SceneInfo.SO.EXCLUDE_FLOOR_CLIP) && !si.get(SceneInfo.SO.NO_CLIP))
                .map(si -> si.scene).collect(Collectors.toCollection(LinkedIdentityHashSet::new));

        Set<ModelScene> sbClipScenes = d_sceneInfos.values().stream().filter(si -> !si.get(SceneInfo.SO.NO_CLIP)).map(si -> si.scene)
                .collect(Collectors.toCollection(LinkedIdentityHashSet::new));

        // Runs after the clip sets are computed, so label scenes are added to both sets
        // unconditionally rather than by their options.
        EvdatorApp.getApp().getComponents(ILabelItem.class).forEach(i -> {
            var info = i.createDisplayManager(mv, md);
            info.sceneProvider().getAllSceneInfo((sceneInfo) -> {
                labelScenes.add(sceneInfo);
                floorClipScenes.add(sceneInfo.scene);
                sbClipScenes.add(sceneInfo.scene);
            });
            add.accept(info.mgr());
        });

        // Built last so it receives the finished clip sets, and registered last so bulk operations
        // reach it after every other manager.
        d_clippingMgr = new ClippingDisplayMgr(md, mv, sbClipScenes, floorClipScenes);
        add.accept(d_clippingMgr);

        // Runs only with assertions enabled. It must run before any type lookup, because
        // getManagers(Class) later writes cached subtype keys into the same map.
        assert validateDisplayManagers();
    }

    /**
     * Pops one type at a time and compares it against all remaining types in both directions. For
     * example, a manager typed Object next to one typed ImportedGeom would fail, because a subtype
     * pair means one object could reach two managers.
     */
    private boolean validateDisplayManagers() {
        // confirm they all are unique types and don't intersect/overlap
        var clazzes = new ArrayDeque<Class<?>>(d_typeEntries.keySet());

        while (!clazzes.isEmpty()) {
            var t = clazzes.pop();
            for (var clazz : clazzes) {
                if (t.isAssignableFrom(clazz) || clazz.isAssignableFrom(t)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A single-element array stands in for a mutable local that the lambda can update. The result
     * is true if any scene holding the object allows clipping.
     */
    public boolean isClippedBySomething(Object o) {
        boolean[] result = new boolean[]{false};
        getScenes(o, scene -> result[0] = result[0] || Optional.ofNullable(d_sceneInfos.get(scene))
                .map(si -> !si.get(SceneInfo.SO.NO_CLIP)).orElse(false));
        return result[0];
    }

    public boolean isClippedByFloor(Object o) {
        boolean[] result = new boolean[]{false};
        getScenes(o, scene -> result[0] = result[0] || Optional.ofNullable(d_sceneInfos.get(scene))
                .map(si -> !si.get(SceneInfo.SO.NO_CLIP) && !si.get(SceneInfo.SO.EXCLUDE_FLOOR_CLIP)).orElse(false));
        return result[0];
    }

    /**
     * The tester resolves scenes anew on each call, so it reflects scenes added after it was
     * created.
     */
    public Predicate<Object> getWireframeTester() {
        return obj -> {
            boolean[] result = new boolean[]{false};
            getScenes(obj, scene -> result[0] = result[0] || Optional.ofNullable(d_sceneInfos.get(scene))
                    .map(si -> si.isWireframe()).orElse(false));
            return result[0];
        };
    }

    @Override
    public void getScenes(final Object obj, final Consumer<ModelScene> scenes) {
        // Needs a non-null object, since its runtime class selects the candidate managers.
        // Type-compatible managers are still asked whether they actually manage it.
        for (ManagerEntry entry : getManagers(obj.getClass())) {
            if (entry.mgr.isManaged(obj)) {
                entry.mgr.getScenes(obj, scenes);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Collection<ManagerEntry<?>> getManagers(final Class<?> type) {
        // Locks the map because cache misses write into it.
        synchronized (d_typeEntries) {
            var entries = d_typeEntries.get(type);
            if (entries != null) {
                return entries;
            }

            // The identity set removes a manager that is found under several matching type keys,
            // so it is reported once.
            Set<ManagerEntry<?>> entrySet = new LinkedIdentityHashSet<>();
            theUtil.findObjectsForClass(d_typeEntries, type, c -> {
                @SuppressWarnings("rawtypes") Collection temp = c;
                entrySet.addAll(temp);
            });
            // A miss that matches nothing still caches a shared empty list, so later lookups for
            // that class skip the search.
            var result = entrySet.isEmpty() ? Collections.<ManagerEntry<?>>emptyList() : new ArrayList<>(entrySet);
            d_typeEntries.put(type, result);
            return result;
        }
    }

    /**
     * Set up rendering layout for 3D render.  After calling this, the caller
     * can fill in additional renderer initialization operations.
     *
     * @param layout OverlayLayout to initialize
     * @param mgrs   Collection of GlobalDisplayMgr instances to render
     */
    public static void initLayout3D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> mgrs) {
        // Returning early also protects the camera lookup in getMultiSceneRenderer, which reads
        // the first element of mgrs.
        if (mgrs.isEmpty()) {
            return;
        }

        layout.add(new ClearableBackground(false, true));
        // main scenes
        layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene, mgr -> Stream.concat(Stream.of(mgr.importedGeomScene, mgr.importedGeomCapsScene, mgr.bgimageScene, mgr.mainScene, mgr.handleScene),
                Stream.concat(mgr.featureScenes.stream(), mgr.labelScenes.stream()))));

        // tool scene
        layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
    }

    /**
     * Set up rendering layout for 2D render.
     *
     * @param layout OverlayLayout to initialize
     * @param mgrs   Collection of GlobalDisplayMgr instances to render
     */
    public static void initLayout2D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> mgrs) {
        if (mgrs.isEmpty()) {
            return;
        }

        layout.add(new ClearableBackground(false, true));
        // bg image scenes
        layout.add(getSceneRenderer(mgrs, mgr -> mgr.bgimageScene));

        // grid and origin
        layout.add(getMultiSceneRenderer(mgrs, mgr -> Stream.of(mgr.gridScene, mgr.originScene)));

        // clear depth for main scene
        layout.add(new ClearableBackground(false, true));
        // main scenes
        layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene, mgr -> Stream.concat(Stream.of(mgr.importedGeomScene, mgr.importedGeomCapsScene, mgr.mainScene, mgr.handleScene),
                Stream.concat(mgr.featureScenes.stream(), mgr.labelScenes.stream()))));

        // tool scene
        layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
    }

    private static <T> List<T> toList(Stream<T> stream) {
        return stream.collect(Collectors.toList());
    }

    /**
     * Get a SceneRenderer that renders the IMerlinDispMgr scenes returned by the getScenes function.
     *
     * @param mgrs      Collection of GlobalDisplayMgr instances.
     * @param getScenes function that returns a list of modelscenes to render.
     * @return SceneRenderer
     */
    private static SceneRenderer getMultiSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
                                                       final Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes) {
        return new SceneRenderer(toList(mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
    }

    /**
     * Get a SceneRenderer that renders the IMerlinDispMgr scenes returned by the getScenes function,
     * using the provided camera.
     *
     * @param mgrs        Collection of GlobalDisplayMgr instances.
     * @param cameraScene function that returns a model scene that contains the camera.
     * @param getScenes   utility that returns a stream of model scenes to render.
     * @return SceneRenderer
     */
    private static SceneRenderer getMultiSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
                                                       final Function<GlobalDisplayMgr, SceneInfo> cameraScene,
                                                       final Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes) {
        // Uses only the first manager's camera. Callers must pass a non-empty collection, which
        // both layout builders guarantee.
        return new SceneRenderer(cameraScene.apply(mgrs.iterator().next()).scene.getCamera(),
                toList(mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
    }

    /**
     * Get a SceneRenderer that renders the IMerlinDispMgr scene returned by the getScene function.
     *
     * @param mgrs     Collection of GlobalDisplayMgr instances.
     * @param getScene function that returns a model scene to render.
     * @return SceneRenderer
     */
    private static SceneRenderer getSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
                                                  final Function<GlobalDisplayMgr, SceneInfo> getScene) {
        return new SceneRenderer(toList(mgrs.stream().map(mgr -> getScene.apply(mgr).scene)));
    }

    /**
     * Update draw properties on all scenes from main properties.
     * <p>
     * This should be called when the main draw properties are updated.
     *
     * @param mainCamera  the main camera
     * @param mainOptions main scene draw properties
     */
    public void updateDrawProps(final Camera mainCamera, final SceneRenderOptions mainOptions) {
        // Covers only scenes in d_sceneInfos. For example, the imported-geometry scene gets a
        // mirror of mainOptions with the polygon offset replaced by {3,3}.
        for (var si : d_sceneInfos.values()) {
            var sceneProps = si.createSceneProps.apply(mainCamera, mainOptions, si.scene);
            si.setProps(sceneProps);
        }
    }

    /**
     * Sets the main scene camera on all scenes.
     *
     * @param camera main camera
     */
    public void setMainCamera(final Camera camera) {
        // The main scene shares the camera instance itself. Every other fixed scene below gets its
        // own copy.
        mainScene.scene.setCamera(camera);
        // these scenes use unique copies of the camera
        importedGeomScene.scene.setCamera(camera.createCopyCam());
        importedGeomCapsScene.scene.setCamera(camera.createCopyCam());
        bgimageScene.scene.setCamera(camera.createCopyCam());
        gridScene.scene.setCamera(camera.createCopyCam());
        originScene.scene.setCamera(camera.createCopyCam());
        handleScene.scene.setCamera(camera.createCopyCam());
        toolScene.scene.setCamera(camera.createCopyCam());
    }

    public AABox getModelSceneBounds(boolean useExcluded, boolean includeClippedPortions) {
        // EXCLUDE_BOUNDS_ALWAYS drops a scene regardless of the flag, whereas EXCLUDE_BOUNDS drops
        // it only when useExcluded is false. The grid, origin, handle and tool scenes therefore
        // never count.
        var scenes = d_sceneInfos.values().stream().filter(si -> !si.get(SceneInfo.SO.EXCLUDE_BOUNDS_ALWAYS) && (useExcluded || !si.get(SceneInfo.SO.EXCLUDE_BOUNDS))).map(si -> si.scene).toList();
        if (includeClippedPortions) {
            // The clipping manager computes bounds that ignore clipping. The other branch measures
            // the scenes as they are.
            return d_clippingMgr.getUnclippedBounds(scenes);
        } else {
            var bc = new BoundsCalculator();
            scenes.forEach(scene -> bc.add(new Object3D[]{scene}));
            return bc.getBounds();
        }
    }

    public Collection<IMerlinDispMgr<?>> getManagers() {
        // Returns the managers in registration order, which getDisplay and
        // getFloorLinkedToVisibility rely on.
        return theUtil.map(d_managers, obj -> obj.mgr);
    }

    public ClippingDisplayMgr getClippingManager() {
        return d_clippingMgr;
    }

    public Collection<IDisplayable> getDisplayObjs(Collection<?> objs) {
        // collects the display objects of every render target for each object
        Collection<IDisplayable> displays = new ArrayList<>(objs.size());
        // Targets form the outer loop, so the result is grouped by render target first and object
        // order second. Objects without a display are skipped.
        for (var target : RenderTarget.values()) {
            for (var o : objs) {
                var disp = getDisplay(o);
                if (disp != null) {
                    disp.getDisplayObjs(target, displays::add);
                }
            }
        }
        return displays;
    }

    @Override
    public IMerlinDisplay getDisplay(final Object obj) {
        // Returns the first display found in registration order. A manager whose type matches but
        // has no display for the object is passed over.
        for (IMerlinDispMgr mgr : getManagers()) {
            IMerlinDisplay disp = mgr.getType().isInstance(obj) ? mgr.getDisplay(mgr.getType().cast(obj)) : null;
            if (disp != null) {
                return disp;
            }
        }
        return null;
    }

    public boolean isVisible(final EvdatorData vd, final Object obj) {
        var display = getDisplay(obj);
        // An existing display's visibility wins. Otherwise a geometry source must be visible
        // itself and must also not be filtered out, where a true filter result means hidden.
        if (display != null) {
            return display.isVisible();
        } else if (obj instanceof IDisplayableGeomSrc dgeom) {
            var basevis = dgeom.isVisible();
            return basevis && !vd.displayFilter.filter(obj);
        } else {
            return !vd.displayFilter.filter(obj);
        }
    }

    @Override
    public void updateClipping(ClippingDisplayMgr clipMgr) {
        for (var mgr : getManagers()) {
            mgr.updateClipping(clipMgr);
        }
    }

    @Override
    public Predicate<Object> getFilter() {
        // Accepting everything under the Object type lets this aggregate be driven like any other
        // manager, with each inner manager doing its own filtering.
        return Filters.acceptAll();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<Object> getType() {
        return Object.class;
    }

    @Override
    public void removeAll() {
        for (var mgr : d_managers) {
            mgr.mgr.removeAll();
        }
    }

    /**
     * Each manager is handed only the objects its type and filter accept, which is why the bulk
     * methods below can pass any mix of objects.
     */
    private static <T> Collection<T> filter(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        return theUtil.filter(objs, mgr.getType(), mgr.getFilter());
    }

    private static <T> void filterAddDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.addDisplays(filter(mgr, objs));
    }

    private static <T> void filterUpdateDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.updateDisplays(filter(mgr, objs));
    }

    private static <T> void filterRemoveDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.removeDisplays(filter(mgr, objs));
    }

    private static <T> void filterRemoveFromScene(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.removeFromScene(filter(mgr, objs));
    }

    private static <T> void filterAddToScene(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.addToScene(filter(mgr, objs));
    }

    private static <T> void filterUpdateVisibility(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
        mgr.updateVisibility(filter(mgr, objs));
    }

    @Override
    public void addDisplays(final Collection<?> objs) {
        // Registration order places the clipping manager after every display it clips.
        for (var mgr : d_managers) {
            filterAddDisplays(mgr.mgr, objs);
        }
    }

    @Override
    public void updateDisplays(final Collection<?> objs) {
        for (var mgr : d_managers) {
            filterUpdateDisplays(mgr.mgr, objs);
        }
    }

    @Override
    public void removeDisplays(final Collection<?> objs) {
        for (var mgr : d_managers) {
            filterRemoveDisplays(mgr.mgr, objs);
        }
    }

    @Override
    public void removeFromScene(final Collection<?> objs) {
        for (var mgr : d_managers) {
            filterRemoveFromScene(mgr.mgr, objs);
        }
    }

    @Override
    public void addToScene(final Collection<?> objs) {
        for (var mgr : d_managers) {
            filterAddToScene(mgr.mgr, objs);
        }
    }

    @Override
    public void updateVisibility(final Collection<?> objs) {
        for (var mgr : d_managers) {
            filterUpdateVisibility(mgr.mgr, objs);
        }
    }

    @Override
    public void update(Events events) {
        for (var mgr : d_managers) {
            mgr.mgr.update(events);
        }
    }

    @Override
    public void updateAll() {
        for (var mgr : d_managers) {
            mgr.mgr.updateAll();
        }
    }

    @Override
    public void getScenes(Consumer<ModelScene> scenes) {
        d_managers.forEach(mgr -> mgr.mgr.getScenes(scenes));
    }

    /**
     * Gets the Floor linked to the object's visibility from the first display manager
     * that manages the object.  Usually null.
     *
     * @param obj model object, i.e. Geometry, Field, SchematicBox. etc.
     * @return Floor or null
     */
    @Override
    public Floor getFloorLinkedToVisibility(Object obj) {
        // The first manager that claims the object answers. Later managers are not consulted even
        // if the answer is null.
        for (IMerlinDispMgr mgr : getManagers()) {
            if (mgr.isManaged(obj)) {
                assert mgr.getType().isInstance(obj);
                return mgr.getFloorLinkedToVisibility(mgr.getType().cast(obj));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ITransformPreview getTransformPreview(final IDisplayMgr<? super Object> copyMgr,
                                                 final Collection<?> objs,
                                                 final boolean copyMode) {
        // The check still throws when assertions are disabled.
        assert copyMgr instanceof GlobalDisplayMgr;
        if (!(copyMgr instanceof GlobalDisplayMgr)) {
            throw new UnsupportedOperationException();
        }

        var copyDispMgr = (GlobalDisplayMgr) copyMgr;
        List<ITransformPreview> transformers = new ArrayList<>();
        // Managers are paired by index, so both instances must have registered the same managers
        // in the same order.
        assert d_managers.size() == copyDispMgr.d_managers.size();
        for (var m = 0; m < d_managers.size(); ++m) {
            var entry = d_managers.get(m);
            var mgr = entry.mgr;
            // Managers that accept none of the objects contribute no preview.
            Collection fobjs = filter(mgr, objs);
            if (!fobjs.isEmpty()) {
                var xformer = mgr.getTransformPreview((IDisplayMgr) copyDispMgr.d_managers.get(m).mgr, fobjs, copyMode);
                transformers.add(xformer);
            }
        }

        // A single preview is returned unwrapped. No previews, or two or more, are wrapped in a
        // composite.
        if (transformers.size() == 1) {
            return transformers.get(0);
        } else {
            return new CompositeTransformPreview(transformers);
        }
    }
}
