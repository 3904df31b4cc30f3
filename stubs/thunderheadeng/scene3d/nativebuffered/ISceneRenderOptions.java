/* Stand-in for the 3D renderer's scene draw options (thunderheadeng.scene3d.nativebuffered): a property set of the known options. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public interface ISceneRenderOptions extends IPropertySet
	{
	enum LightModel { DISABLED, FLAT, SMOOTH }

	TypedProp<Boolean> DRAW_WIREFRAME = TypedProps.newProp ("SceneRenderOptions.drawWireframe", false);
	TypedProp<Boolean> DRAW_OUTLINES = TypedProps.newProp ("SceneRenderOptions.drawOutlines", true);
	TypedProp<Boolean> DRAW_SELECTED_FACES_OUTLINE = TypedProps.newProp ("SceneRenderOptions.drawSelectedFacesOutline", true);
	TypedProp<Boolean> DRAW_TEXTURES = TypedProps.newProp ("SceneRenderOptions.drawTextures", true);
	TypedProp<float[]> SOLID_POLYGON_OFFSET = TypedProps.newProp ("SceneRenderOptions.solidPolygonOffset", new float[] { 0, 0 });
	TypedProp<LightModel> LIGHTMODEL = TypedProps.newProp ("SceneRenderOptions.lightModel", LightModel.SMOOTH);
	TypedProp<Float> OPACITY_FACTOR = TypedProps.newProp ("SceneRenderOptions.opacityFactor", 1f);
	TypedProp<Boolean> DEPTHTEST_ENABLED = TypedProps.newProp ("SceneRenderOptions.depthTestEnabled", true);
	TypedProp<Boolean> AUTO_CLIP = TypedProps.newProp ("SceneRenderOptions.autoClip", true);

	/** Every option. */
	List<TypedProp<?>> PROPS = List.of (DRAW_WIREFRAME, DRAW_OUTLINES, DRAW_SELECTED_FACES_OUTLINE, DRAW_TEXTURES, SOLID_POLYGON_OFFSET,
		LIGHTMODEL, OPACITY_FACTOR, DEPTHTEST_ENABLED, AUTO_CLIP);

	/** The options as the renderer takes them. */
	SceneRenderOptions getNativeProps();
	}
