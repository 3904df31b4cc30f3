/* Stand-in for the framework's CAD file reader (thunderheadeng.cad.in): reads the polygon geometry
 * of Wavefront OBJ files (v, vt, f, o and g records; polygons split into triangle fans) with the
 * texture coordinates of the face corners. */
package thunderheadeng.cad.in;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

public final class ObjReader
	{
	/**
	 * One named object of a file: its faces as a triangle mesh, and the texture coordinates of each
	 * triangle's three corners (Elements.NO_UV when its faces have none).
	 */
	public record Part (String name, Mesh mesh, IElemSource<Point2d> uvs) {}

	private ObjReader ()
		{
		}

	/** The objects of the file that have faces, in file order. */
	public static List<Part> read (File file) throws IOException
		{
		List<Point3d> verts = new ArrayList<> ();
		List<Point2d> uvs = new ArrayList<> (), triUV = new ArrayList<> ();
		List<Part> parts = new ArrayList<> ();
		String name = baseName (file);
		List<Integer> tris = new ArrayList<> ();
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader (file.toPath (), StandardCharsets.UTF_8))
			{
			for (String line; (line = in.readLine ()) != null; )
				{
				lineNo++;
				String[] t = line.trim ().split ("\\s+");
				try
					{
					switch (t[0])
						{
						case "v" -> verts.add (new Point3d (Double.parseDouble (t[1]), Double.parseDouble (t[2]), Double.parseDouble (t[3])));
						case "vt" -> uvs.add (new Point2d (Double.parseDouble (t[1]), t.length > 2 ? Double.parseDouble (t[2]) : 0));
						case "o", "g" ->
							{
							finish (parts, name, verts, tris, triUV);
							name = t.length > 1 ? line.trim ().substring (1).trim () : baseName (file);
							}
						case "f" ->
							{
							int[] ix = new int[t.length - 1];
							Point2d[] uv = new Point2d[ix.length];
							for (int i = 1; i < t.length; i++)
								{
								String[] c = t[i].split ("/");
								int v = Integer.parseInt (c[0]);
								ix[i - 1] = v < 0 ? verts.size () + v : v - 1;
								if (ix[i - 1] < 0 || ix[i - 1] >= verts.size ())
									throw new IOException ("vertex " + v + " does not exist");
								if (c.length > 1 && !c[1].isEmpty ())
									{
									int vt = Integer.parseInt (c[1]);
									uv[i - 1] = new Point2d (uvs.get (vt < 0 ? uvs.size () + vt : vt - 1));
									}
								}
							for (int i = 1; i + 1 < ix.length; i++)
								for (int k : new int[] { 0, i, i + 1 })
									{
									tris.add (ix[k]);
									triUV.add (uv[k]);
									}
							}
						default ->
							{
							// other records (normals, texture coordinates, materials) carry no geometry here
							}
						}
					}
				catch (RuntimeException e)
					{
					throw new IOException (String.format ("%s, line %d: %s", file.getName (), lineNo, line), e);
					}
				}
			}
		finish (parts, name, verts, tris, triUV);
		return parts;
		}

	private static void finish (List<Part> parts, String name, List<Point3d> verts, List<Integer> tris, List<Point2d> triUV)
		{
		if (tris.isEmpty ())
			return;
		// each part gets only the vertices it uses
		int[] map = new int[verts.size ()];
		java.util.Arrays.fill (map, -1);
		List<Point3d> used = new ArrayList<> ();
		int[] ix = new int[tris.size ()];
		for (int i = 0; i < ix.length; i++)
			{
			int v = tris.get (i);
			if (map[v] < 0)
				{
				map[v] = used.size ();
				used.add (new Point3d (verts.get (v)));
				}
			ix[i] = map[v];
			}
		IElemSource<Point2d> uvs = triUV.stream ().allMatch (java.util.Objects::isNull) ? Elements.NO_UV
			: new ElementMesh<> (ElementMesh.Mapping.PER_PRIM, triUV.toArray (new Point2d[0]), 3);
		parts.add (new Part (name, new Mesh (used.toArray (new Point3d[0]), ix, (byte) 2), uvs));
		tris.clear ();
		triUV.clear ();
		}

	private static String baseName (File f)
		{
		String n = f.getName ();
		int dot = n.lastIndexOf ('.');
		return dot > 0 ? n.substring (0, dot) : n;
		}
	}
