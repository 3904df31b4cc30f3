package evdator.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.cad.in.ObjReader;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.IPropertySet;

import evdator.Intl;
import evdator.data.ImportedGeom;
import evdator.data.ImportType;

/** Turns geometry files into imported objects ({@link ImportedGeom}). */
public class ImportCAD {
	public static final Color DEF_COLOR = new Color(200, 200, 200);

	/**
	 * The objects of a Wavefront OBJ file (coordinates in model length units), one per named part,
	 * with the file's texture coordinates as their UV element.
	 */
	public static List<ImportedGeom> read(File file) throws IOException {
		List<ImportedGeom> result = new ArrayList<>();
		for (ObjReader.Part part : ObjReader.read(file)) {
			IPropertySet elements = Elements.newElements();
			if (part.uvs() != Elements.NO_UV)
				elements.set(Elements.UV, part.uvs());
			ImportedGeom ig = new ImportedGeom(part.name(), GeomNodeUtil.newNode(part.mesh(), Elements.finalizeElements(elements)),
				new IPrimProps.Face(DEF_COLOR, null, 0));
			ig.setImportedType(ImportType.OBSTRUCTION);
			result.add(ig);
		}
		return result;
	}

	/** A flat rectangle of the given color under bounds (at its lowest Z), covering its X-Y extent. */
	public static ImportedGeom createBackgroundQuad(AABox bounds, Color color) {
		double z = bounds.getMinZ();
		Quad quad = new Quad(new Point3d(bounds.getMinX(), bounds.getMinY(), z), new Point3d(bounds.getMaxX(), bounds.getMinY(), z),
			new Point3d(bounds.getMaxX(), bounds.getMaxY(), z), new Point3d(bounds.getMinX(), bounds.getMaxY(), z));
		ImportedGeom ig = new ImportedGeom(Intl.intl("Background"), GeomNodeUtil.newNode(quad), new IPrimProps.Face(color, null, 0));
		ig.setImportedType(ImportType.IGNORED);
		return ig;
	}
}
