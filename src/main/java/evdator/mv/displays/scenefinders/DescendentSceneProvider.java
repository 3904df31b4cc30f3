/*
 * Maps each object to the first listed parent that it descends from in a hierarchy, and gives the
 * scenes registered for that parent. The constructor reads a flat argument list in groups of three
 * into ParentScene records, whose filters all query the same hierarchy. The inherited getScene
 * tests the records in list order, so an object under several listed parents gets the earliest
 * parent's scenes.
 */
package evdator.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

import evdator.data.MerlinHierarchy;
import evdator.mv.displays.RenderTarget;
import evdator.mv.displays.SceneInfo;

/**
 * Get descendents of a Merlin hierarchy.
 * 
 */
public class DescendentSceneProvider<T extends IDisplayableGeomSrc> implements ISceneProvider<T>
{
  private final List<ParentScene<T>> d_parentScenes;
  
  /**
   * Each record's filter accepts an object only when hierarchy.isDescendent(parent, object) is
   * true; NORMAL wraps the normal scene with Optional.of, and CLIP_CAPS returns the possibly empty
   * cap scene.
   */
  private static record ParentScene<T extends IDisplayableGeomSrc>(
    MerlinHierarchy hierarchy,
    Object parent,
    SceneInfo normalScene,
    Optional<SceneInfo> capScene
  ) implements ISceneProvider.IScene<T> {
    @Override
        public Predicate<T> getFilter() {
      return o -> hierarchy.isDescendent(parent, o);
    }

    @Override
        public Optional<SceneInfo> getModelScene(RenderTarget target) {
      switch (target) {
        case NORMAL: return Optional.of(normalScene);
        case CLIP_CAPS: return capScene;
        default: assert(false); return Optional.ofNullable(null);
      }
    } 
  }
  
  /**
   * Initial contructor.
   * @param parentAndScenes -- List of parent Merlins and their model Scenes of
   *          the form: Merlin, SceneInfo, (SceneInfo)
   */
  public DescendentSceneProvider(MerlinHierarchy hier, Object...parentAndScenes)
  {
    // Argument count must be a multiple of three; for example, six arguments give two parents,
    // read from indices 0 to 2 and 3 to 5. The check runs only with assertions enabled.
    assert(parentAndScenes.length % 3 == 0);
    d_parentScenes = new ArrayList<>(parentAndScenes.length / 3);
    
    for (int i = 0; i < parentAndScenes.length; i += 3) {
      // A null third element becomes an empty cap scene, while the second element is cast, so
      // anything other than a SceneInfo throws ClassCastException.
      d_parentScenes.add(new ParentScene<T>(hier,
                                            parentAndScenes[i],
                                            (SceneInfo) parentAndScenes[i+1],
                                            Optional.ofNullable((SceneInfo)parentAndScenes[i+2])));
    }
  }

  @Override
    public Collection<? extends IScene<T>> getPossibleScenes() {
    // Returns the internal list in construction order, and that order sets which parent wins in
    // getScene.
    return d_parentScenes;
  }
}
