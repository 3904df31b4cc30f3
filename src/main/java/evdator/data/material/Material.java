/*
 * Pairs rendering attributes (IMatAttrs) with a physical width and height and a name. Java
 * serialization writes a version int and then the attributes, width and height, and readObject
 * reads them back in the same order. save writes TeciProps XML with image paths relative to a
 * directory, and load reads it back through loadProps, which upgrades older files step by step
 * before the values are used. getImages and setImages share one order, MatChannel declaration
 * order restricted to channels that have a texture, so a list taken from one can be handed to the
 * other. surrogateEquals compares clones whose images were made hashable.
 */
package evdator.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.feature.props.PropertyDefs;

/**
 * A Material pairs material attributes with a width and height used to map its images into model
 * coordinates. It also defines a name for referencing the material, and can be saved to and loaded from XML files.
 */
public class Material extends NamedMerlinObj implements IAdvancedMaterial, ISurrogate {
	private static final long serialVersionUID = 1;

	/**
	 * Inherits only the props of NamedMerlinObj. No storage of its own is declared here.
	 */
	public static final PropertyDefs<Material> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Material.class, PropertyDefs.legacy(null), NamedMerlinObj.PROP_TYPES);

	/**
	 * The default is the ordinal of VERSION_0000, so an XML file with no version key is treated as
	 * the oldest format and fully upgraded.
	 */
	private static final TypedProp<Integer> PROP_VERSION = TypedProps.newProp("version", PropVersion.VERSION_0000.ordinal());
	private static final TypedProp<String> PROP_MAT_NAME = TypedProps.newProp("name", String.class);
	private static final TypedProp<UnitDouble> PROP_WIDTH = TypedProps.newProp("width", UnitDouble.class, new UnitDouble(1, SI.METER));
	private static final TypedProp<UnitDouble> PROP_HEIGHT = TypedProps.newProp("height", UnitDouble.class, new UnitDouble(1, SI.METER));

	/**
	 * Read only while upgrading version-0 files, and then removed from the props.
	 */
	@Deprecated private static final TypedProp<String> PROP_UNITS = TypedProps.newProp("length_unit", SI.METER.toString());

	private enum PropVersion {
		VERSION_0000, VERSION_0001, VERSION_0002;
		/**
		 * The stored version number is the constant's ordinal, and curr is the last constant, so a
		 * constant appended here raises the version that save writes.
		 */
		public static PropVersion curr() { return values()[values().length - 1]; }
	}

	private UnitDouble d_width;
	private UnitDouble d_height;
	private IMatAttrs d_material;

	public Material(String name, IMatAttrs mat) { this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal); }
	public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height) {
		super(name);
		d_material = mat;
		d_width = width;
		d_height = height;
	}

	@Override
	public PropertyDefs<Material> getPropertyDefs() { return PROP_TYPES; }

	@Override
	public Material clone() { return (Material) super.clone(); }

	/** Creates a surrogate copy of the material, where image pointers are replaced with hashable surrogates. */
	public HashMaterial makeImagesHashable() {
		Material result = clone();
		result.d_material = MatUtil.makeImagesHashable(d_material);
		return new HashMaterial(result);
	}

	public List<IImage> getImages() {
		List<IImage> images = new ArrayList<IImage>();
		// One entry per channel that has a texture, in MatChannel order. Untextured channels are
		// skipped, so a list index is not a channel ordinal.
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex != null) images.add(tex.image);
		}
		return images;
	}

	public void setImages(List<IImage> images) {
		// An empty list, or attributes that are not MatAttrs, leaves the material unchanged and
		// fires no event.
		if (images.isEmpty() || !(d_material instanceof MatAttrs)) return;
		MatAttrs dmat = (MatAttrs) d_material;
		int ix = 0;
		// Each textured channel takes the next list element in getImages order. For example, with
		// only diffuse and specular textured, images[0] goes to diffuse and images[1] to specular.
		// A list shorter than the number of textured channels fails in List.get.
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex != null) {
				IImage newImg = images.get(ix++);
				// Keeps the texture's mode, wrapping, border colour and UV set, and swaps only the
				// image.
				tex = new Texture(newImg, tex.mode, tex.wrapS, tex.wrapT, tex.borderColor, tex.uvSet);
				dmat = dmat.applyTexture(chnl, tex);
			}
		}

		d_material = dmat;
		changedEvt();
	}

	public void setAttributes(IMatAttrs mat) {
		d_material = mat;
		changedEvt();
	}

	@Override
	public IMatAttrs getAttributes() { return d_material; }

	public UnitDouble getWidth() { return d_width; }
	protected void setWidth(UnitDouble width) {
		d_width = width;
		changedEvt();
	}

	public UnitDouble getHeight() { return d_height; }
	protected void setHeight(UnitDouble height) {
		d_height = height;
		changedEvt();
	}

	public void setSize(UnitDouble width, UnitDouble height) {
		// Fires an event only when the width or the height actually differs.
		if (d_width.equals(width) && d_height.equals(height)) return;
		d_width = width;
		d_height = height;
		changedEvt();
	}

	/** Returns true if all referenced texture images have valid contents. */
	public boolean isValid() {
		// A material with no textures counts as valid.
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex != null && !tex.image.isValid()) return false;
		}
		return true;
	}

	/** Defensive copy of the given image as an RGB BufferedImage. */
	public static BufferedImage makeSafe(BufferedImage img) {
		if (img == null) return null;
		// TYPE_INT_RGB drops any alpha channel. The result is a separate image, so later drawing
		// on the source does not reach it.
		BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = compat.createGraphics();
		g2d.drawImage(img, null, 0, 0);
		g2d.dispose();
		return compat;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[[Texture]");
		sb.append("name=");
		sb.append(getName());
		sb.append(" ");

		// Lists only the channels the attributes support, giving the colour and the texture's bare
		// file name for each.
		for (MatChannel chnl : MatChannel.values()) {
			if (!MatUtil.isSupported(d_material, chnl)) continue;
			Color c = d_material.getColor(chnl);
			Texture tex = d_material.getTexture(chnl);

			sb.append(chnl.name());
			sb.append(": ");
			if (c != null) {
				sb.append("color=");
				sb.append(c.toString());
				sb.append(" ");
			}
			if (tex != null) {
				sb.append("tex=");
				sb.append(new File(tex.image.getFilename()).getName());
				sb.append(" ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The version int must be written first because readObject reads and discards it before
		// the objects, and the three objects must stay in the order readObject expects.
		int version = 1;
		oos.writeInt(version);
		// The flag asks Texture to store its image data in the stream. Without an IPropertySet
		// stream, the material is still written but a message is printed.
		if (oos instanceof IPropertySet) {
			((IPropertySet)oos).set(Texture.PROP_CACHE_IN_STREAM, true);
		} else {
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
		}
		oos.writeObject(d_material);
		oos.writeObject(d_width);
		oos.writeObject(d_height);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.readInt();
		d_material = (IMatAttrs) ois.readObject();
		d_width = (UnitDouble) ois.readObject();
		d_height = (UnitDouble) ois.readObject();
	}

	/** Saves the material properties to an XML file, storing image paths relative to dir. */
	public void save(File dir, String filename) throws IOException {
		TeciProps tp = new TeciProps();
		tp.set(PROP_MAT_NAME, getName());
		tp.set(PROP_VERSION, PropVersion.curr().ordinal());
		tp.set(PROP_WIDTH, getWidth());
		tp.set(PROP_HEIGHT, getHeight());
		// The callback turns each image's file into a path relative to dir, which lets load
		// resolve it against the same directory.
		getAttributes().save(tp, img -> {
			File file = new File(img.getFilename());
			return FilenameManager.getRelativeFilename(dir, file, false);
		});

		File f = new File(dir, filename);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			tp.storeToXML(fos, null);
		} catch (Throwable t) {
			// Any non-IOException failure is wrapped so callers see only IOException, and the
			// stream is closed in finally whether or not storing succeeded.
			if (t instanceof IOException) throw (IOException) t;
			throw new IOException(t);
		} finally {
			if (fos != null) fos.close();
		}
	}

	public static Material load(File dir, String filename) throws IOException {
		File propsFile = new File(dir, filename);
		TeciProps tp = loadProps(propsFile);
		String name = tp.getString(PROP_MAT_NAME);
		// A file without a stored name takes the first part that splitFilename returns for the
		// file name.
		if (name == null) name = FilenameManager.splitFilename(filename)[0];
		UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
		UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);

		// Each texture file name is resolved against dir and loaded through ImageManager by its
		// absolute path.
		IMatAttrs attrs = IMatAttrs.load(tp, fn -> {
			File file = FilenameManager.resolveFile(dir, fn, false);
			return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
		});
		return new Material(name, attrs, width, height);
	}

	private static TeciProps loadProps(File infoFile) throws IOException {
		try (InputStream is = new FileInputStream(infoFile)) {
			TeciProps tp = new TeciProps();
			tp.loadFromXML(is);

			// The version is read once, so a version-0 file passes through both upgrade steps
			// below in order.
			int version = tp.getInt(PROP_VERSION);
	
			/* Version 0 -> Version 1: Add MAT_NAME, WIDTH, HEIGHT, diffuse texture, DIFFUSE_COLOR = Color.WHITE */
			if (version < PropVersion.VERSION_0001.ordinal()) {
				String name = FilenameManager.splitFilename(infoFile.getName())[0];
				tp.set(PROP_MAT_NAME, name);

				// Version-0 files kept width and height as plain numbers in a separate length
				// unit. When a value is missing, the 1 m default is converted into that unit,
				// about 3.28 for feet.
				Unit lenUnit = getLenUnit(tp);
				double width = tp.getDouble(PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
				double height = tp.getDouble(PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));

				tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
				tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
				// The unit key is dropped, and the version is raised to current before the
				// version-1 step runs. That step still uses the local version read earlier.
				tp.remove(PROP_UNITS);

				tp.set(PROP_VERSION, PropVersion.curr().ordinal());

				String imgName = infoFile.getName();
				imgName = FilenameManager.splitFilename(imgName)[0];
				// Version 0 implied a diffuse texture named after the first part of the file name,
				// together with a white diffuse colour.
				tp.set("diffuse.tex", imgName);
				IMatAttrs.DIFFUSE_COLOR.save(tp, i -> "", Color.WHITE);
			}

			/* Version 1 -> Version 2: Adding Specular Color. */
			if (version < PropVersion.VERSION_0002.ordinal()) {
				// Runs for both version-0 and version-1 files and adds the default specular
				// colour. The image callback only saves a colour, so it returns an empty string.
				IMatAttrs.SPECULAR_COLOR.save(tp, i -> "", IMatAttrs.SPECULAR_COLOR.defVal);
			}

			return tp;
		}
	}

	private static Unit getLenUnit(TeciProps props) {
		String prop = props.getString(PROP_UNITS);
		// A missing unit key means meters. The older integer codes 0 and 1 map to meters and feet.
		if (prop == null) return SI.METER;

		final int UNIT_METERS = 0;
		final int UNIT_FEET = UNIT_METERS+1;

		// Legacy integer unit codes
		if (prop.equals(Integer.toString(UNIT_METERS))) return SI.METER;
		if (prop.equals(Integer.toString(UNIT_FEET))) return NonSI.FOOT;
		
		// Unit names
		try {
			// Otherwise the value is parsed as a unit name. An unknown name or a non-length unit
			// prints a message and falls back to meters.
			Unit u = Unit.valueOf(prop);
			if (UnitDouble.areCompatible(u, SI.METER)) return u;
			String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
			System.err.println(msg);
		} catch (IllegalArgumentException e) {
			String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
			System.err.println(txt);
		}
		return SI.METER; // default fallback
	}

	@Override
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) return true;
		// Requires the exact same class, so a subclass instance never equals a Material.
		if (comparable == null || !comparable.getClass().equals(this.getClass())) return false;

		Material mat = (Material) comparable;

		boolean propsEqual = super.surrogateEquals(comparable);

		// Sizes match within 1e-12, and the attributes are compared only after both sides have
		// their images made hashable.
		return propsEqual && d_width.epsilonEquals(mat.d_width, 1e-12) && d_height.epsilonEquals(mat.d_height, 1e-12)
				&& MatUtil.makeImagesHashable(d_material).equals(MatUtil.makeImagesHashable(mat.d_material));
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() { return Optional.empty(); }
}
