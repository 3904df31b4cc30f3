/* Stand-in for the 3D scene framework's primitive display props (thunderheadeng.scene3d.geom): immutable face, edge and vertex props. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/** Props of one primitive; a single IPrimProps is also a uniform props source. */
public interface IPrimProps extends IPropsSrc, Serializable
	{
	int DEF_STIPPLE = Edge.makeStipple (1, (short) 0xFFFF);
	IPrimProps DEF = new Face (Color.WHITE, null, 0);

	Color getColor();
	IMaterial getMaterial();
	/** Line width of edges, point size of vertices, 1 for faces. */
	double getEdgeWidth();
	IPrimProps setColor (Color color);
	IPrimProps setMaterial (IMaterial material);

	@Override default IPrimProps get (int offset) { return this; }
	@Override default int getUniformCount (int offset, int maxCount) { return maxCount; }

	abstract class Base implements IPrimProps
		{
		private static final long serialVersionUID = 1L;
		public final Color color;
		public final int flags;

		protected Base (Color color, int flags)
			{
			this.color = color;
			this.flags = flags;
			}

		@Override public Color getColor() { return color; }
		@Override public IMaterial getMaterial() { return null; }
		@Override public double getEdgeWidth() { return 1; }
		@Override public IPrimProps setMaterial (IMaterial material) { return this; }

		@Override
		public boolean equals (Object o)
			{
			return o != null && o.getClass() == getClass() && Objects.equals (((Base) o).color, color)
				&& ((Base) o).flags == flags && ((Base) o).getMaterial() == getMaterial() && ((Base) o).getEdgeWidth() == getEdgeWidth();
			}

		@Override
		public int hashCode() { return Objects.hash (getClass(), color, flags, getEdgeWidth()) * 31 + System.identityHashCode (getMaterial()); }
		}

	final class Face extends Base
		{
		private static final long serialVersionUID = 1L;
		public final IMaterial material;

		public Face (Color color, IMaterial material, int flags)
			{
			super (color, flags);
			this.material = material;
			}

		@Override public IMaterial getMaterial() { return material; }
		@Override public IPrimProps setColor (Color c) { return new Face (c, material, flags); }
		@Override public IPrimProps setMaterial (IMaterial m) { return new Face (color, m, flags); }
		}

	final class Edge extends Base
		{
		private static final long serialVersionUID = 1L;
		public final double width;
		public final int stipple;

		public Edge (Color color, double width, int stipple, int flags)
			{
			super (color, flags);
			this.width = width;
			this.stipple = stipple;
			}

		/** Packs a line stipple: repeat factor in the high half, 16-bit pattern in the low half. */
		public static int makeStipple (int factor, short pattern) { return (factor << 16) | (pattern & 0xFFFF); }

		@Override public double getEdgeWidth() { return width; }
		@Override public IPrimProps setColor (Color c) { return new Edge (c, width, stipple, flags); }
		@Override public boolean equals (Object o) { return super.equals (o) && ((Edge) o).stipple == stipple; }
		@Override public int hashCode() { return super.hashCode() + stipple; }
		}

	final class Vertex extends Base
		{
		private static final long serialVersionUID = 1L;
		public final double size;

		public Vertex (Color color, double size)
			{
			super (color, 0);
			this.size = size;
			}

		@Override public double getEdgeWidth() { return size; }
		@Override public IPrimProps setColor (Color c) { return new Vertex (c, size); }
		}
	}
