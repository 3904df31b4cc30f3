/* Stand-in for the framework's indexed mesh (thunderheadeng.geometry.objs): primitives of one
 * type (primtype 0 points, 1 lines, 2 triangles, 3 quads) indexing shared vertices. Flag 4 marks
 * a closed shell. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

public class Mesh extends AGeom
	{
	private static final long serialVersionUID = 1L;
	public static final int SHELL = 4;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;
	public final int flags;

	public Mesh (Point3d[] vertices, int[] indices, byte primtype)
		{
		this (vertices, indices, primtype, 0);
		}

	public Mesh (Point3d[] vertices, int[] indices, byte primtype, int flags)
		{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
		this.flags = flags;
		}

	/** Indices per primitive. */
	public int getPrimSize ()
		{
		return primtype == 0 ? 1 : primtype == 1 ? 2 : primtype == 2 ? 3 : 4;
		}

	private byte primBit ()
		{
		return (byte) (primtype == 0 ? 4 : primtype == 1 ? 2 : 1);
		}

	@Override
	public int getNumPrims (int types)
		{
		return (types & primBit ()) != 0 ? indices.length / getPrimSize () : 0;
		}

	@Override
	public Iterator<Byte> iteratePrimTypes (int offset)
		{
		return Collections.nCopies (Math.max (0, indices.length / getPrimSize () - offset), primBit ()).iterator ();
		}

	@Override
	public boolean isShell ()
		{
		return (flags & SHELL) != 0;
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		int n = getPrimSize ();
		for (int m = 0; m + n <= indices.length; m += n)
			{
			Point3d a = vertices[indices[m]];
			IPrimitive prim = switch (primtype)
				{
				case 0 -> new Point (a);
				case 1 -> new LineSeg (a, vertices[indices[m + 1]]);
				case 2 -> new Triangle (a, vertices[indices[m + 1]], vertices[indices[m + 2]]);
				default -> new Quad (a, vertices[indices[m + 1]], vertices[indices[m + 2]], vertices[indices[m + 3]]);
				};
			result.mark (prim, Containment.INSIDE);
			}
		}

	@Override
	public AABox getBoundingBox (AABox aabb)
		{
		for (int i : indices)
			aabb.add (vertices[i]);
		return aabb;
		}

	@Override
	public Mesh transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++)
			{
			v[i] = new Point3d (vertices[i]);
			ti.getMatrix ().transform (v[i]);
			}
		int[] ix = indices;
		if (primtype >= 2 && ti.getMatrix ().determinant () < 0)
			{
			// a mirror turns the winding over; reverse each face to keep it facing out
			int n = getPrimSize ();
			ix = new int[indices.length];
			for (int m = 0; m + n <= indices.length; m += n)
				for (int k = 0; k < n; k++)
					ix[m + k] = indices[m + (n - k) % n];
			}
		return new Mesh (v, ix, primtype, flags);
		}

	@Override
	public Mesh optimize (IPointOptimizer pointOptimizer)
		{
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++)
			v[i] = pointOptimizer.optimize (vertices[i]);
		return new Mesh (v, indices, primtype, flags);
		}

	/** A line mesh of the face edges, each shared edge once. */
	public Mesh generateOutlines ()
		{
		int n = getPrimSize ();
		List<Integer> lines = new ArrayList<> ();
		if (primtype >= 2)
			{
			Set<Long> seen = new HashSet<> ();
			for (int m = 0; m + n <= indices.length; m += n)
				for (int k = 0; k < n; k++)
					{
					int a = indices[m + k], b = indices[m + (k + 1) % n];
					if (seen.add ((long) Math.min (a, b) << 32 | Math.max (a, b)))
						{
						lines.add (a);
						lines.add (b);
						}
					}
			}
		return new Mesh (vertices, lines.stream ().mapToInt (Integer::intValue).toArray (), (byte) 1);
		}
	}
