package evdator.feature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a collection of simulation/data objects of interest
 * to the user.
 * 
 */
public class Feature {

	/**
	 * Components keep insertion order and may repeat. ArrayDeque rejects null elements, so passing
	 * a null component throws NullPointerException.
	 */
	private final Collection<Object> d_components = new ArrayDeque<>();
	
	public Feature(Object... components) {
		addComponents(components);
	}

/***************************************************************************************************
 * Methods
 **************************************************************************************************/

	/**
	 * Add components to this feature
	 * @param components
	 */
	public void addComponents(Object... components) {
		for (Object obj : components) {
			d_components.add(obj);
		}
	}

	/**
	 * Get components of this feature that match the given type
	 * @param type
	 * @return
	 */
	public <T> List<T> getComponents(Class<T> type) {
		// Builds a new list on each call, in insertion order. It is empty when nothing matches the
		// type.
		List<T> objs = new ArrayList<>();
		for (Object obj : d_components) {
			if (type.isInstance(obj)) {
				objs.add(type.cast(obj));
			}
		}
		return objs;
	}

}
