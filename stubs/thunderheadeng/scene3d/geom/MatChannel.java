/* Stand-in for the 3D scene framework's material channels (thunderheadeng.scene3d.geom). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;

public enum MatChannel
	{
	DIFFUSE, SPECULAR, EMISSIVE;

	public IMatAttrs.Attr<Color> colorAttr()
		{
		return switch (this)
			{
			case DIFFUSE -> IMatAttrs.DIFFUSE_COLOR;
			case SPECULAR -> IMatAttrs.SPECULAR_COLOR;
			case EMISSIVE -> IMatAttrs.EMISSIVE_COLOR;
			};
		}

	public IMatAttrs.Attr<Texture> textureAttr()
		{
		return switch (this)
			{
			case DIFFUSE -> IMatAttrs.DIFFUSE_TEX;
			case SPECULAR -> IMatAttrs.SPECULAR_TEX;
			case EMISSIVE -> IMatAttrs.EMISSIVE_TEX;
			};
		}
	}
