/*
 * Pairs one model scene with a set of scene options and a provider for its render properties. It
 * also caches the wireframe setting from the scene's current draw properties. The clip-caps
 * factory adds NO_CLIP and EXCLUDE_FLOOR_CLIP to whatever options are passed, while the normal
 * factory uses the given options as they are.
 */
package evdator.mv.displays;

import java.util.EnumSet;
import java.util.List;

import thunderheadeng.scene3d.nativebuffered.CachedRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class SceneInfo {
	public final ModelScene scene = new ModelScene();
	public final EnumSet<SO> options;
	public final GlobalDisplayMgr.IScenePropsProvider createSceneProps;
	public CachedRenderOptions currProps;

	public enum SO {
		EXCLUDE_BOUNDS,
		EXCLUDE_BOUNDS_ALWAYS,
		EXCLUDE_FLOOR_CLIP,
		NO_CLIP
	}

	private SceneInfo(GlobalDisplayMgr.IScenePropsProvider createSceneProps, EnumSet<SO> options) {
		this.createSceneProps = createSceneProps;
		this.options = options;
		this.currProps = initOptions(scene.getDrawProps());
	}

	public static SceneInfo normalRenderTarget(GlobalDisplayMgr.IScenePropsProvider createSceneProps, SO...options) {
		return new SceneInfo(createSceneProps, theUtil.toEnumSet(SO.class, options));
	}

	public static SceneInfo clipCapsRenderTarget(GlobalDisplayMgr.IScenePropsProvider createSceneProps, SO...options) {
		EnumSet<SO> opts = EnumSet.of(SO.NO_CLIP, SO.EXCLUDE_FLOOR_CLIP);
		opts.addAll(List.of(options));
		return new SceneInfo(createSceneProps, opts);
	}

	public boolean isWireframe() {
		return (Boolean) currProps.get(ISceneRenderOptions.DRAW_WIREFRAME);
	}

	public boolean get(SO opt) {
		return options.contains(opt);
	}

	/**
	 * The native draw props and the cached copy are replaced together, which keeps isWireframe in
	 * step with what the scene draws.
	 */
	public void setProps(ISceneRenderOptions opts) {
		scene.setDrawProps(opts.getNativeProps());
		this.currProps = initOptions(opts);
	}

	public CachedRenderOptions initOptions(ISceneRenderOptions opts) {
		// Only the wireframe option passes the filter, so the cache holds just that setting.
		return new CachedRenderOptions(opts, Filters.accept(ISceneRenderOptions.DRAW_WIREFRAME));
	}

}
