/*
 * Serves as both the scene provider and its single scene. getPossibleScenes returns a one-element
 * list holding this object, and getScene returns this object only when the filter accepts the
 * given object. The normal scene is always present and the cap scene may be empty. getModelScene
 * picks one of them by render target, and getAllSceneInfo sends the normal scene and then the cap
 * scene if present.
 */
package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;

import evdator.mv.displays.RenderTarget;
import evdator.mv.displays.SceneInfo;

/**
 * The default {@link ISceneProvider}.
 */
public class DefSceneProvider<T extends IDisplayableGeomSrc> implements
				ISceneProvider<T>,
				ISceneProvider.IScene<T>
{
  private final Optional<SceneInfo> d_normalScene;
  private final Optional<SceneInfo> d_capScene;
  private final Predicate<T> d_filter;
  
  /** Accept all Merlin objects */
  public DefSceneProvider(SceneInfo normalScene,
                          Optional<SceneInfo> capScene)
  {
    // Delegates to the full constructor with the predicate from Filters.acceptAll as the filter.
    this(normalScene, capScene, Filters.acceptAll());
  }
  
  /** Accept only the Merlin objects passing the filter */
  public DefSceneProvider(SceneInfo normalScene,
                          Optional<SceneInfo> capScene,
                          Predicate<T> filter)
  {
    // Optional.of throws NullPointerException for a null normal scene, so the NORMAL target always
    // yields a present value.
    d_normalScene = Optional.of(normalScene);
    d_capScene = capScene;
    d_filter = filter;
  }

  @Override
  public Collection<? extends IScene<T>> getPossibleScenes() {
    return List.of(this);
  }

  @Override
    public Optional<? extends IScene<T>> getScene(T obj)
  {
    return d_filter.test(obj) ? Optional.of(this) : Optional.empty();
  }

  @Override
    public void getAllSceneInfo(Consumer<? super SceneInfo> infos)
  {
    // Overrides the interface default, which would walk every RenderTarget; here the normal scene
    // always goes first and the cap scene follows only when present.
    infos.accept(d_normalScene.get());
    d_capScene.ifPresent(infos);
  }
  
  @Override
    public Predicate<T> getFilter() {
    return d_filter;
  }
  
  /** Return the appropriate SceneInfo for the given render target (possibly missing, however) */
  @Override
    public Optional<SceneInfo> getModelScene(RenderTarget target)
  {
    switch (target) {
    case NORMAL: return d_normalScene;
    case CLIP_CAPS: return d_capScene;
    // Reached only for a target other than NORMAL or CLIP_CAPS; with assertions disabled the
    // caller gets an empty Optional.
    default: assert(false); return Optional.ofNullable(null);
    }
  }
}
