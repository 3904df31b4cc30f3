/*
 * Groups the model's background images, and nested image groups, in one composite whose filter
 * decides what it may hold and whose newGroup makes subgroups of the same kind.
 */
package evdator.data.image;

import java.util.function.Predicate;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;

/** The group of the model's background images. */
public class ImageGroup extends GeomComposite<IMerlinObj> {
	private static final long serialVersionUID = 1L;

	public ImageGroup() {
		this(Intl.intl("Background Images"));
	}

	public ImageGroup(String name) {
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		// Accepts any RasterImage, which includes BGImage, as well as nested ImageGroups; the
		// predicate is false for every other object.
		return obj -> obj instanceof RasterImage || obj instanceof ImageGroup;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new ImageGroup(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Image Group");
	}
}
