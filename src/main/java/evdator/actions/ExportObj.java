/*
 * Asks for a target file, gathers the geometry sources under the scene geometry and the floors,
 * and writes them as Wavefront OBJ text under a read lock. For each source, write flattens its
 * geometry, explodes it into faces and triangulates each face to the face-error preference. It
 * collects that source's vertices and triangles before printing them. OBJ vertex indices are
 * 1-based and run across the whole file, so a running base carries over from one object to the
 * next. A write failure reaches the user as an error dialog.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import javafx.stage.FileChooser;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

/**
 * Writes the geometry of the model's rooms and imported objects as a Wavefront OBJ file: one
 * object ("o") a component, its faces as triangles.
 */
public class ExportObj extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export &OBJ...,-,Write the model geometry as a Wavefront OBJ file"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		File f = new guiJFXFileChooser(Intl.intl("untitled") + ".obj", MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ"), "*.obj")).showSaveDialog();
		if (f == null)
			return;
		// The extension test ignores case, so a name ending in ".OBJ" is kept as it is.
		if (!f.getName().toLowerCase().endsWith(".obj"))
			f = new File(f.getPath() + ".obj");
		List<IMerlinGeomSrc> srcs = new ArrayList<>(md.sceneGeom.getDeepMembers(IMerlinGeomSrc.class));
		srcs.addAll(md.floors.getDeepMembers(IMerlinGeomSrc.class));
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			write(f, srcs, MerlinPrefs.get(MerlinPrefs.DISPLAY_FACE_ERROR));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be written.\n%s"), f, e.getMessage()),
				Intl.intl("Export OBJ"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Writes the faces of srcs to f; curved faces are split into triangles within faceError. */
	public static void write(File f, Collection<? extends IMerlinGeomSrc> srcs, double faceError) throws IOException {
		try (PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8)) {
			out.println("# " + Intl.intl("Evdator model geometry"));
			// File-wide index of the current object's first vertex; OBJ counts vertices from 1.
			int base = 1;
			int unnamed = 0;
			for (IMerlinGeomSrc src : srcs) {
				List<Point3d> verts = new ArrayList<>();
				List<int[]> tris = new ArrayList<>();
				for (IFace face : GeomUtil.explode(src.getGeom().flatten().getLocalGeom(), IFace.class)) {
					Mesh mesh = face.triangulate(faceError, true).v1;
					// Mesh indices are local to the face; off shifts them into this source's
					// vertex list, so after a first face of three vertices, indices 0,1,2 become
					// 3,4,5.
					int off = verts.size();
					for (Point3d p : mesh.vertices)
						verts.add(p);
					// The i + 2 bound skips a trailing incomplete triple.
					for (int i = 0; i + 2 < mesh.indices.length; i += 3)
						tris.add(new int[] { off + mesh.indices[i], off + mesh.indices[i + 1], off + mesh.indices[i + 2] });
				}
				// A source without triangles writes no object and uses up no unnamed number.
				if (tris.isEmpty())
					continue;
				String name = src instanceof IMerlinObj obj ? MerlinUtil.getName(obj) : null;
				if (name == null || name.isBlank())
					name = "object" + (++unnamed);
				// Whitespace runs become underscores so the name stays one token, e.g. "Room  1"
				// becomes "Room_1".
				out.println("o " + name.trim().replaceAll("\\s+", "_"));
				for (Point3d p : verts)
					out.println(String.format(Locale.ROOT, "v %.9g %.9g %.9g", p.x, p.y, p.z));
				for (int[] t : tris)
					out.println(String.format(Locale.ROOT, "f %d %d %d", base + t[0], base + t[1], base + t[2]));
				// With base 1 and 8 vertices written, the next object's first vertex is 9.
				base += verts.size();
			}
			// PrintWriter swallows IOExceptions; checkError flushes and reports whether any
			// occurred, turning it into a real exception.
			if (out.checkError())
				throw new IOException(Intl.intl("An error occurred while writing the file."));
		}
	}
}
