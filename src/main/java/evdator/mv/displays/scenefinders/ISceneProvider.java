package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import evdator.mv.displays.RenderTarget;
import evdator.mv.displays.SceneInfo;

/** Interface for determining how Merlin objects are displayed */
public interface ISceneProvider<MerlinT>
{
  /** A possible scene for Merlin objects */
  public interface IScene<MerlinT> {
    /**
     * Decides which objects belong to this scene.
     */
    public Predicate<MerlinT> getFilter();
    
    /** Return the appropriate SceneInfo for the given render target (possibly missing, however) */
    public Optional<SceneInfo> getModelScene(RenderTarget target);
    
    /** Retrieve all possible SceneInfos */
    public default void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
      // Visits every render target in turn and skips targets that have no scene.
      for (RenderTarget target : RenderTarget.values()) {
        this.getModelScene(target).ifPresent(infos);
      }
    }
  }
  
  /** Return a list of possible scenes */
  public Collection<? extends IScene<MerlinT>> getPossibleScenes();
  
  /**
   * Get the appropriate {@link IScene} corresponding to a given Merlin
   * @return scene -- The corresponding {@link IScene}, if it exists.
   */
  default public Optional<? extends IScene<MerlinT>> getScene(MerlinT obj) {
    // Returns the first scene, in collection order, whose filter accepts the object, or empty if
    // none does. When filters overlap, order decides.
    return this.getPossibleScenes()
              .stream()
              .filter(scene -> scene.getFilter().test(obj))
              .findFirst();
  }
  
  /**
   * Retrieve all possible model {@link SceneInfo}s of all possible scenes.
   * @param infos -- Receives each {@link SceneInfo}.
   */
  public default void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
    // A SceneInfo shared by several scenes is passed to the consumer once per scene.
    this.getPossibleScenes().stream().forEach(scene -> scene.getAllSceneInfo(infos));
  }
}
