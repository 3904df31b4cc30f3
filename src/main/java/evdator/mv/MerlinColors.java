/*
 * Keeps the model view's colours in a property set, each with a default, and tells registered
 * listeners which property changed. load and store move the listed colours to and from the
 * preferences. Each set or remove compares the value before and after, so listeners hear only of
 * real changes.
 */
package evdator.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The colours of the model view (background, axes, origin), kept in the preferences. Listeners are
 * told of each colour that changes.
 */
public class MerlinColors implements IPropertySet {
	public static final TypedProp<Color> BACKGROUND_COLOR = TypedProps.newProp("ModelView.color.background", Color.class, new Color(0x40, 0x40, 0x48));
	public static final TypedProp<Color> AXIS_COLOR = TypedProps.newProp("ModelView.color.axis", Color.class, new Color(0xC0, 0x30, 0x30));
	public static final TypedProp<Color> AXIS_BOX_COLOR = TypedProps.newProp("ModelView.color.axisBox", Color.class, new Color(0x80, 0x80, 0x80));
	public static final TypedProp<Color> AXIS_TEXT_COLOR = TypedProps.newProp("ModelView.color.axisText", Color.class, Color.WHITE);
	public static final TypedProp<Color> ORIGIN2D_COLOR = TypedProps.newProp("ModelView.color.origin2d", Color.class, new Color(0x30, 0x60, 0xE0));

	/**
	 * load and store go through this list only. A colour property missing from it still works with
	 * set and get but is never saved or restored.
	 */
	private static final List<TypedProp<Color>> COLORS = List.of(BACKGROUND_COLOR, AXIS_COLOR, AXIS_BOX_COLOR, AXIS_TEXT_COLOR, ORIGIN2D_COLOR);

	private final PropertySet d_colors = new PropertySet();
	private final List<Consumer<? super IPropertySet.Prop<?>>> d_listeners = new ArrayList<>();

	public Color getColor(IPropertySet.Prop<Color> prop) {
		return get(prop);
	}

	public void addColorChangedListener(Consumer<? super IPropertySet.Prop<?>> listener) {
		d_listeners.add(listener);
	}

	/** Takes the colours stored in props. */
	public void load(TeciProps props) {
		// Properties that props does not define are skipped, so those colours keep their current
		// value rather than being reset.
		for (TypedProp<Color> prop : COLORS)
			if (props.isDefined(prop))
				set(prop, props.get(prop));
	}

	/** Stores the colours in props. */
	public void store(TeciProps props) {
		for (TypedProp<Color> prop : COLORS)
			props.set(prop, getColor(prop));
	}

	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		T old = get(prop);
		d_colors.set(prop, val);
		// Setting an equal value stays silent. The listener list is copied first, so a listener
		// may add listeners while it is told without disturbing the loop.
		if (!Objects.equals(old, val))
			new ArrayList<>(d_listeners).forEach(l -> l.accept(prop));
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		T old = get(prop);
		d_colors.remove(prop);
		// Compares with what get returns after removal, so removing a colour that equals the value
		// get falls back to tells no one.
		if (!Objects.equals(old, get(prop)))
			new ArrayList<>(d_listeners).forEach(l -> l.accept(prop));
	}

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_colors.get(prop);
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_colors.isDefined(prop);
	}
}
