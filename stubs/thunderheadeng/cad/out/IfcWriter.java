/* Stand-in for the framework's IFC export (thunderheadeng.cad.out): collects slabs (boxes in
 * metres) and writes them as an IFC4 model in ISO-10303-21 (STEP) text: a project with one
 * building that contains an IfcSlab per box, each an extruded rectangle. */
package thunderheadeng.cad.out;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * Builds an IFC4 STEP file from boxes passed to createIfcSlab, which copies the corners of each
 * valid, finite box into d_slabs. The private add formats one entity into d_lines and returns the
 * new list size, which is that entity's #n number in the file, so an entity must be added before
 * any entity that refers to it. writeToFile clears d_lines first, so it can be called again. It
 * adds shared placement, context, units, project and building entities, then a placement, profile
 * and extrusion for each slab, and finally writes the header and the numbered lines.
 */
public class IfcWriter
	{
	/** IFC's 64-character alphabet for 22-character global ids */
	private static final String GUID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$";
	/** IfcPositiveLengthMeasure must be > 0: flat boxes get this thickness (m) */
	private static final double MIN_SIZE = 1e-3;

	private record Slab(String name, String type, Point3d min, Point3d max) {}

	private final List<Slab> d_slabs = new ArrayList<>();
	private final List<String> d_lines = new ArrayList<>();

	/** Adds a slab filling bounds; an empty or unbounded box adds nothing. */
	public void createIfcSlab (String name, String objectType, AABox bounds)
		{
		if (bounds == null || !bounds.isValid())
			return;
		Point3d min = bounds.getMin(), max = bounds.getMax();
		for (double v : new double[] {min.x, min.y, min.z, max.x, max.y, max.z})
			if (!Double.isFinite (v))
				return;
		d_slabs.add (new Slab (name, objectType, new Point3d (min), new Point3d (max)));
		}

	public void writeToFile (File file) throws IOException
		{
		d_lines.clear();
		int origin = add ("IFCCARTESIANPOINT((0.,0.,0.))");
		int zDir = add ("IFCDIRECTION((0.,0.,1.))");
		int xDir = add ("IFCDIRECTION((1.,0.,0.))");
		int world = add ("IFCAXIS2PLACEMENT3D(#%d,#%d,#%d)", origin, zDir, xDir);
		int ctx = add ("IFCGEOMETRICREPRESENTATIONCONTEXT($,'Model',3,1.E-05,#%d,$)", world);
		int len = add ("IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.)");
		int area = add ("IFCSIUNIT(*,.AREAUNIT.,$,.SQUARE_METRE.)");
		int vol = add ("IFCSIUNIT(*,.VOLUMEUNIT.,$,.CUBIC_METRE.)");
		int angle = add ("IFCSIUNIT(*,.PLANEANGLEUNIT.,$,.RADIAN.)");
		int units = add ("IFCUNITASSIGNMENT((#%d,#%d,#%d,#%d))", len, area, vol, angle);
		int project = add ("IFCPROJECT('%s',$,%s,$,$,$,$,(#%d),#%d)", guid(), str (file.getName()), ctx, units);
		int bldPlace = add ("IFCLOCALPLACEMENT($,#%d)", world);
		int building = add ("IFCBUILDING('%s',$,'Building',$,$,#%d,$,$,.ELEMENT.,$,$,$)", guid(), bldPlace);
		add ("IFCRELAGGREGATES('%s',$,$,$,#%d,(#%d))", guid(), project, building);
		List<String> slabRefs = new ArrayList<>();
		for (Slab s : d_slabs)
			{
			double dx = Math.max (s.max.x - s.min.x, MIN_SIZE), dy = Math.max (s.max.y - s.min.y, MIN_SIZE), dz = Math.max (s.max.z - s.min.z, MIN_SIZE);
			int corner = add ("IFCCARTESIANPOINT((%s,%s,%s))", real (s.min.x), real (s.min.y), real (s.min.z));
			int place = add ("IFCLOCALPLACEMENT(#%d,#%d)", bldPlace, add ("IFCAXIS2PLACEMENT3D(#%d,$,$)", corner));
			int centre = add ("IFCCARTESIANPOINT((%s,%s))", real (dx / 2), real (dy / 2));
			int profile = add ("IFCRECTANGLEPROFILEDEF(.AREA.,$,#%d,%s,%s)", add ("IFCAXIS2PLACEMENT2D(#%d,$)", centre), real (dx), real (dy));
			int solid = add ("IFCEXTRUDEDAREASOLID(#%d,#%d,#%d,%s)", profile, world, zDir, real (dz));
			int shape = add ("IFCSHAPEREPRESENTATION(#%d,'Body','SweptSolid',(#%d))", ctx, solid);
			int prodShape = add ("IFCPRODUCTDEFINITIONSHAPE($,$,(#%d))", shape);
			slabRefs.add ("#" + add ("IFCSLAB('%s',$,%s,$,%s,#%d,#%d,$,.FLOOR.)", guid(), str (s.name), str (s.type), place, prodShape));
			}
		if (!slabRefs.isEmpty())
			add ("IFCRELCONTAINEDINSPATIALSTRUCTURE('%s',$,$,$,(%s),#%d)", guid(), String.join (",", slabRefs), building);
		String time = LocalDateTime.now().truncatedTo (ChronoUnit.SECONDS).format (DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		try (PrintWriter out = new PrintWriter (file, StandardCharsets.US_ASCII))
			{
			out.println ("ISO-10303-21;");
			out.println ("HEADER;");
			out.println ("FILE_DESCRIPTION(('ViewDefinition [ReferenceView]'),'2;1');");
			out.printf ("FILE_NAME(%s,'%s',(''),(''),'Evdator','Evdator','');%n", str (file.getName()), time);
			out.println ("FILE_SCHEMA(('IFC4'));");
			out.println ("ENDSEC;");
			out.println ("DATA;");
			for (int i = 0; i < d_lines.size(); ++i)
				out.printf ("#%d=%s;%n", i + 1, d_lines.get (i));
			out.println ("ENDSEC;");
			out.println ("END-ISO-10303-21;");
			if (out.checkError())
				throw new IOException ("Could not write " + file);
			}
		}

	/** Adds an entity instance; returns its number. */
	private int add (String format, Object... args)
		{
		d_lines.add (String.format (Locale.ROOT, format, args));
		return d_lines.size();
		}

	private static String real (double v)
		{
		return Double.toString (v).toUpperCase (Locale.ROOT);
		}

	/** A STEP string: quotes doubled, backslashes doubled, non-ASCII as \X2\hhhh\X0\. */
	private static String str (String s)
		{
		StringBuilder b = new StringBuilder ("'");
		for (char c : (s == null ? "" : s).toCharArray())
			if (c == '\'')
				b.append ("''");
			else if (c == '\\')
				b.append ("\\\\");
			else if (c >= 32 && c < 127)
				b.append (c);
			else
				b.append (String.format ("\\X2\\%04X\\X0\\", (int) c));
		return b.append ('\'').toString();
		}

	/** A new IFC global id: a random UUID's 128 bits in 22 characters of IFC's alphabet. */
	private static String guid()
		{
		UUID u = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate (16).putLong (u.getMostSignificantBits()).putLong (u.getLeastSignificantBits()).array();
		BigInteger n = new BigInteger (1, bytes);
		char[] out = new char[22];
		for (int i = 21; i >= 0; --i)
			{
			out[i] = GUID_CHARS.charAt (n.intValue() & 63);
			n = n.shiftRight (6);
			}
		return new String (out);
		}
	}
