/* Stand-in for the 3D scene framework's single-props source (thunderheadeng.scene3d.geom): every primitive shares one IPrimProps. */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

public final class UniformProps implements IPropsSrc, Serializable
	{
	private static final long serialVersionUID = 1L;
	private final IPrimProps d_props;

	public UniformProps (IPrimProps props) { d_props = props; }

	@Override public IPrimProps get (int offset) { return d_props; }
	@Override public int getUniformCount (int offset, int maxCount) { return maxCount; }
	@Override public boolean equals (Object o) { return o instanceof UniformProps u && u.d_props.equals (d_props); }
	@Override public int hashCode() { return d_props.hashCode(); }
	}
