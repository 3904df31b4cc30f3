/*
 * A group node that carries its own visibility flag on top of Composite's child handling.
 * STORED_VISIBILITY keeps the flag as plain data, and defineVisibilityLocally lets a subclass's
 * property defs expose EvdatorData.VISIBILITY as a wrapper over it. isVisible and setVisible go
 * through that property, so they only reach the flag when the defs define it; otherwise reads fall
 * back to the children's combined value.
 */
package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.feature.props.PropertyDefs;

public class GeomComposite <ObjT extends IMerlinObj> extends Composite<ObjT> {

	private static final long serialVersionUID = 6410485383956905837L;

	public static final PropertyDefs<GeomComposite<? extends IMerlinObj>> PROP_TYPES = PropertyDefs
			.defsInheritStorageAndProps(theUtil.makeGeneric(GeomComposite.class), null,
					Composite.PROP_TYPES);

	/** @see Composite#CHILDREN */
	protected static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;

	/**
	 * Stored as plain data and left out of surrogate equality. It is the backing value for
	 * EvdatorData.VISIBILITY.
	 */
	protected static final TypedProp<Boolean> STORED_VISIBILITY = (TypedProps
			.build("GeomComposite.VISIBILITY", true)
			.attrMarkers(EvdatorData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<GeomComposite, Boolean>attrGetter(obj->obj.getLocalVisibility(), Stream.empty())
			.<GeomComposite, Boolean>attrSetter((obj, val) -> obj.setLocalVisibility(val), null)
			.attrSurrogateEquals(null)
			.attrFinish()
	);

	private boolean d_visible;

	/**
	 * Exposes EvdatorData.VISIBILITY on top of STORED_VISIBILITY copied into defs. Undo restores
	 * through STORED_VISIBILITY. When includeInSurrogateEquals is false, visibility is left out of
	 * surrogate equality.
	 */
	protected static DisplayProp<Boolean> defineVisibilityLocally(PropertyDefs<? extends GeomComposite<? extends IMerlinObj>> defs, boolean includeInSurrogateEquals) {
		// The copied STORED_VISIBILITY is handed to the wrapper's getter, so it must be placed in
		// defs before the wrapper is built.
		var local = defs.copyFrom(PROP_TYPES, STORED_VISIBILITY);
		var builder = (defs.<Boolean>storeAsWrapper(EvdatorData.VISIBILITY)
				.<GeomComposite, Boolean>attrGetter((GeomComposite::getLocalVisibility), local)
				.<GeomComposite, Boolean>attrSetter(GeomComposite::setLocalVisibility, null)
				.attrUndoPropRestore(false, STORED_VISIBILITY)
		);
		// Leaving the flag out of surrogate equality means two groups differing only in visibility
		// still compare equal there.
		if (!includeInSurrogateEquals)
			builder.attrSurrogateEquals(null);
		return builder.<DisplayProp<Boolean>>attrFinish();
	}

	public GeomComposite(String name) {
		super(name);
		// Starts visible, matching the default of STORED_VISIBILITY.
		d_visible = true;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Serialization calls Composite's own readObject for its part of the stream, so children
		// are restored there; this only reads d_visible and other default fields.
		in.defaultReadObject();
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new GeomComposite<>(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return Filters.acceptAll();
	}

	@Override
	public PropertyDefs<? extends GeomComposite> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public GeomComposite clone() {
		return (GeomComposite)super.clone();
	}

	protected final boolean getLocalVisibility() {
		return d_visible;
	}

	protected final void setLocalVisibility(boolean visible) {
		// Returning early when the value is unchanged avoids firing a change event, so a repeated
		// set causes no notification.
		if(visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	@Override
	public boolean isVisible() {
		// getWithDetails reads from the property defs when they define VISIBILITY, otherwise from
		// the children's combined value; true is the fallback.
		return getWithDetails(EvdatorData.VISIBILITY).orElse(true);
	}

	@Override
	public void setVisible(boolean visible) {
		set(EvdatorData.VISIBILITY, visible);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Geometry Group");
	}

}
