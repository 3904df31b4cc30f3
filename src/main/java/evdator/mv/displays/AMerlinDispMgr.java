package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.data.DisplayFilter;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.mv.displays.scenefinders.ISceneProvider;

/** A barebones abstract implementation of an IMerlinDispMgr */
public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay>
    implements IMerlinDispMgr<MerlinT> {

  private final EvdatorData d_md;
  /** The type this manager needs to support */
  private final Class<MerlinT> d_type;
  /** A filter to determine if an object of the 
   * proper type should really be considered */
  private final Predicate<MerlinT> d_filter;
  /** Finds the scenes that the objects need to be
   * added to and removed from */
  private final ISceneProvider<MerlinT> d_sceneFinder;
  /** The map of merlin types to display */
  private final Map<MerlinT, DispT> d_dispMap = new LinkedIdentityHashMap<>();
  /** The information about how an object is visible */
  private final VisInfo<MerlinT> d_visInfo;
  
  /**
   * Create the display manager, accepting all objects of the type
   * @param md - the data that is being managed
   * @param type - the type to support
   * @param sceneFinder - provides the scenes the objects are placed in
   * @param visInfo - information on how an object can be displayed
   */
  public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, 
      ISceneProvider<MerlinT> sceneFinder, VisInfo<MerlinT> visInfo) {
    this(md, type, Filters.acceptAll(), sceneFinder, visInfo);
  }
  
  /**
   * Create the display manager
   * @param md - the data that is being managed
   * @param type - the type to support
   * @param filter - filter out otherwise accepted types
   * @param sceneFinder - provides the scenes the objects are placed in
   * @param visInfo - information on how an object can be displayed
   */
  public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, Predicate<MerlinT> filter, 
      ISceneProvider<MerlinT> sceneFinder, VisInfo<MerlinT> visInfo) {
    d_md = md;
    d_sceneFinder = sceneFinder;
    d_type = type;
    d_filter = filter;
    d_visInfo = visInfo;
  }

  /** The provider of scenes for this instance */
  public ISceneProvider<MerlinT> getSceneProvider() {
    return d_sceneFinder;
  }
  
  /**
   * Get all the scenes available to this system
   */
  @Override
  public void getScenes(Consumer<ModelScene> scenes) {
    d_sceneFinder.getAllSceneInfo(info -> scenes.accept(info.scene));
  }

  /**
   * Get the scenes that obj is found in
   * @param scenes - the scenes to provide
   */
  @Override
  public void getScenes(MerlinT obj, Consumer<ModelScene> scenes) {
    d_sceneFinder.getScene(obj)
      .ifPresent(scene -> scene.getAllSceneInfo(info -> scenes.accept(info.scene)));
  }

  public EvdatorData getData() {
    return d_md;
  }
  
  @Override
  public Class<MerlinT> getType() {
    return d_type;
  }

  @Override
  public Floor getFloorLinkedToVisibility(MerlinT o) {
    return (Floor) d_visInfo.getLinkedLevel().apply(d_md, o);
  }
  
  /**
   * Create a new display for obj. 
   * @param visible - true if it should be visible in the current view
   * @param selected - true if it should be selected in the current view
   * @return the display created
   */
  protected abstract DispT createDisplay(MerlinT obj, boolean visible, boolean selected);
  
  @Override
  public Predicate<MerlinT> getFilter() {
    return d_filter;
  }

  /**
   * Get the display list for objs
   */
  protected List<DispT> getDisplays(Collection<? extends MerlinT> objs) {
    // Objects without a display are dropped, so the result can be shorter than objs.
    return objs.stream().map(d_dispMap::get).filter(d -> d != null).toList();
  }
  
  /**
   * Retrieve the Displayable objects associated with the displays
   */
  protected List<IDisplayable> getDisplays(RenderTarget target, 
      Collection<DispT> disps) {
    List<IDisplayable> displays = new ArrayList<>(disps.size());
    Consumer<IDisplayable> addDisplays = displays::add;
    for (DispT obj : disps)
      obj.getDisplayObjs(target, addDisplays);
    
    return displays;
  }
  
  /**
   * Add the displays to the scene under their specified targets
   */
  protected void addDisplays(ISceneProvider.IScene<MerlinT> scene, 
      Collection<DispT> disps) {
    // A display may supply different objects per render target. Targets this scene has no model
    // scene for are skipped.
    for (RenderTarget target : RenderTarget.values())
      scene.getModelScene(target).ifPresent(modelScene -> {
        modelScene.scene.addObjects(getDisplays(target, disps));
      });
  }
  
  /**
   * Remove the displays from the scene under their specified targets
   */
  protected void removeDisplays(ISceneProvider.IScene<MerlinT> scene, 
      Collection<DispT> disps) {
    for (RenderTarget target : RenderTarget.values())
      scene.getModelScene(target).ifPresent(modelScene -> {
        modelScene.scene.removeObjects(getDisplays(target, disps));
      });
  }
  
  @Override
  public void updateAll() {
    updateDisplays(getObjs());
  }
  
  @Override
  public void updateClipping(ClippingDisplayMgr clipMgr) {
    // Default implementation is a no-op
  }
  
  @Override
  public DispT getDisplay(MerlinT obj) {
    return d_dispMap.get(obj);
  }
  
  /**
   * Get all the displays
   */
  public Collection<DispT> getDisplays() {
    // This is a live view of the map. Callers that add or remove displays while iterating must
    // copy it first.
    return d_dispMap.values();
  }
  
  /**
   * Get all the objects
   */
  public Collection<MerlinT> getObjs() {
    return d_dispMap.keySet();
  }
  
  @Override
  public void update(Events events) {
    IEventRecord<MerlinT> oevts = 
        events.getEvents(getType()).filter(d_filter);
    // Added objects get displays built with their current visibility and selection. Removed
    // objects then lose theirs, so the change updates below skip them because getDisplay returns
    // null.
    addDisplays(oevts.getAddedObjs());
    removeDisplays(oevts.getRemovedObjs());
    updateDisplays(oevts);
    // Runs after the per-object updates because a filter or global change may re-evaluate every
    // object, including ones just added.
    updateVisIfModified(events);
  }
  
  /**
   * Test if the display filter changes in events affect getType(),
   * or if the visibility information requires a global update
   */
  private boolean testUpdateVis(Events events) {
    for (EventChannel<? extends DisplayFilter> channel : 
        events.getAffectedChannels(DisplayFilter.class)) {
      Set<Object> changedTypes = channel.getChanges();
      for (Object type : changedTypes) {
        // Also matches when the changed type is a supertype of getType(). For example, a change
        // recorded for Object.class triggers an update for every manager.
        if (type instanceof Class<?> && ((Class<?>)type).isAssignableFrom(getType()))
          return true;
      }
    }
    
    // Returns true when no display filter change applies but the visibility info still asks for a
    // full re-evaluation.
    if (d_visInfo.requiresGlobalUpdate().test(d_md, events))
      return true;
    
    return false;
  }
  
  /**
   * Update the visibility of the objects, if necessary
   */
  public void updateVisIfModified(Events events) {
    if (testUpdateVis(events))
      updateVisibility(getObjs());
  }
  
  @Override
  public void addDisplays(Collection<? extends MerlinT> objs) {
    if (objs.isEmpty())
      return;
    
    for (ISceneProvider.IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes()) {
      // Each object must pass at most one scene's filter. A second match would create a second
      // display and trip the assert below. Objects that match no scene get no display, and later
      // updates skip them.
      Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), 
        scene.getFilter());
      
      List<DispT> displays = new ArrayList<>(sobjs.size());
      for (MerlinT obj : sobjs) {
        // An object must not already have a display. Putting it again would replace the map entry
        // and leave the earlier display in its scene, where removeDisplays can no longer reach it.
        assert(!d_dispMap.containsKey(obj));
        DispT disp = createDisplay(obj, isVisible(obj), isSelected(obj));
        d_dispMap.put(obj, disp);
        displays.add(disp);
      }
  
      addDisplays(scene, displays);
    }
  }

  @Override
  public void removeDisplays(Collection<? extends MerlinT> objs) {
    if (objs.isEmpty())
      return;
    
    List<DispT> disps = new ArrayList<>(objs.size());
    for (MerlinT obj : objs) {
      DispT disp = d_dispMap.remove(obj);
      // Objects that matched no scene never got a display and are skipped.
      if (disp != null)
        disps.add(disp);
    }
    
    // No record is kept of which scene a display went to, so removal is issued against every
    // possible scene.
    for (ISceneProvider.IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes())
      removeDisplays(scene, disps);
  }

  /** Update the changed events for the objects */
  protected void updateDisplays(IEventRecord<? extends MerlinT> events) {
    Predicate<Object> visFilter = d_visInfo.getVisEventFilter().apply(d_md);
    Set<? extends MerlinT> visObjs = events.filterChanges(visFilter);
    Set<? extends MerlinT> selObjs = events.getChangedObjs(EvdatorData.SELECTION_CHANGED);
    // These are objects with any change other than selection or a visibility-relevant one. For
    // example, an object with both a selection change and another change lands in selObjs and
    // genObjs, and only its full update runs.
    Set<? extends MerlinT> genObjs = events.filterChanges(
      Filters.accept(EvdatorData.SELECTION_CHANGED)
        .or(visFilter).negate()
      );
    
    // objects with general changes get a full update, so drop them from the partial updates
    if (!genObjs.isEmpty()) {
      Set<MerlinT> tobjs = new LinkedIdentityHashSet<>(visObjs);
      tobjs.removeAll(genObjs);
      visObjs = tobjs;
      tobjs = new LinkedIdentityHashSet<>(selObjs);
      tobjs.removeAll(genObjs);
      selObjs = tobjs;
      
    }
    
    // Each set now holds only objects that are not in genObjs, so no object is updated twice.
    updateVisibility(visObjs);
    updateSelection(selObjs);
    updateDisplays(genObjs);
  }
  
  
  /**
   * Update the displays for objs. This is called when the objects may be changed.
   * It will update all states to be the same as the corresponding object
   */
  @Override
  public void updateDisplays(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT disp = getDisplay(obj);
      if (disp != null)
        updateDisplay(obj, disp);
    }
  }
  
  /**
   * Update the disp to reflect obj. 
   * This method assumes obj and disp have a valid binding 
   */
  protected void updateDisplay(MerlinT obj, DispT disp) {
    // Selection and visibility are re-applied after disp.update(), so the display ends up matching
    // obj in every state.
    disp.update();
    updateSelection(obj, disp);
    updateVisibility(obj, disp);
  }
  
  /** Update the visibility for the objects */
  @Override
  public void updateVisibility(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT display = getDisplay(obj);
      if (display != null)
        updateVisibility(obj, display);
    }
  }
  
  /** Update the visibility for the object obj drawn by display */
  protected void updateVisibility(MerlinT obj, DispT display) {
    display.setVisible(isVisible(obj));
  }
  
  /**
   * Test if the obj is visible
   */
  private boolean isVisible(MerlinT obj) {
    // An object is visible only when the display filter does not reject it and the visibility info
    // accepts it.
    return !d_md.displayFilter.filter(obj) && d_visInfo.isVisible().test(d_md, obj);
  }
  
  /** Update the selection for each object */
  protected void updateSelection(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT display = getDisplay(obj);
      if (display != null)
        updateSelection(obj, display);
    }
  }
  
  /** Update the selection for obj in display */
  protected void updateSelection(MerlinT obj, DispT display) {
    display.setSelected(isSelected(obj));
  }
  
  /** Test if obj is selected */
  protected boolean isSelected(MerlinT obj) {
    return d_md.selection.isSelected(obj) ||
           d_md.selection.isProxySelected(obj);
  }

  @Override
  public void removeAll() {
    // The keys are copied because removeDisplays deletes entries from the map whose key view would
    // otherwise be iterated.
    removeDisplays(new ArrayList<>(getObjs()));
  }

  protected List<DispT> getDisplays(ISceneProvider.IScene<MerlinT> scene, 
      Collection<? extends MerlinT> objs) {
    Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), scene.getFilter());
    List<DispT> displays = new ArrayList<>(sobjs.size());
    for (MerlinT obj : sobjs) {
      DispT disp = d_dispMap.get(obj);
      if (disp != null)
        displays.add(disp);
    }
    
    return displays;
  }
  
  @Override
  public void removeFromScene(Collection<? extends MerlinT> objs) {
    // Displays stay in d_dispMap, so addToScene can put them back without recreating them. Only
    // objects that already have a display are affected.
    for (ISceneProvider.IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes())
      removeDisplays(scene, getDisplays(scene, objs));
  }

  @Override
  public void addToScene(Collection<? extends MerlinT> objs) {
    for (ISceneProvider.IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes())
      addDisplays(scene, getDisplays(scene, objs));
  }
}
