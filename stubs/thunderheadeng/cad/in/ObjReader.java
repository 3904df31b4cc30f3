/* Stand-in for the framework's CAD file reader (thunderheadeng.cad.in): reads the polygon geometry
 * of Wavefront OBJ files (v, f, o and g records; polygons split into triangle fans). */
package thunderheadeng.cad.in;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.Mesh;

public final class ObjReader
	{
	/** One named object of a file: its faces as a triangle mesh. */
	public record Part (String name, Mesh mesh) {}

	private ObjReader ()
		{
		}

	/** The objects of the file that have faces, in file order. */
	public static List<Part> read (File file) throws IOException
		{
		List<Point3d> verts = new ArrayList<> ();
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
						case "o", "g" ->
							{
							finish (parts, name, verts, tris);
							name = t.length > 1 ? line.trim ().substring (1).trim () : baseName (file);
							}
						case "f" ->
							{
							int[] ix = new int[t.length - 1];
							for (int i = 1; i < t.length; i++)
								{
								int v = Integer.parseInt (t[i].split ("/")[0]);
								ix[i - 1] = v < 0 ? verts.size () + v : v - 1;
								if (ix[i - 1] < 0 || ix[i - 1] >= verts.size ())
									throw new IOException ("vertex " + v + " does not exist");
								}
							for (int i = 1; i + 1 < ix.length; i++)
								{
								tris.add (ix[0]);
								tris.add (ix[i]);
								tris.add (ix[i + 1]);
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
		finish (parts, name, verts, tris);
		return parts;
		}

	private static void finish (List<Part> parts, String name, List<Point3d> verts, List<Integer> tris)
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
		parts.add (new Part (name, new Mesh (used.toArray (new Point3d[0]), ix, (byte) 2)));
		tris.clear ();
		}

	private static String baseName (File f)
		{
		String n = f.getName ();
		int dot = n.lastIndexOf ('.');
		return dot > 0 ? n.substring (0, dot) : n;
		}
	}
