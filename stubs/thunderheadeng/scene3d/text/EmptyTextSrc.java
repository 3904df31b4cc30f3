/* Stand-in for the 3D scene framework's text source without labels (thunderheadeng.scene3d.text). */
package thunderheadeng.scene3d.text;

import java.util.List;

public class EmptyTextSrc implements IDisplayableTextSrc
	{
	public static final EmptyTextSrc INSTANCE = new EmptyTextSrc();

	@Override public List<Label> getLabels() { return List.of(); }
	}
