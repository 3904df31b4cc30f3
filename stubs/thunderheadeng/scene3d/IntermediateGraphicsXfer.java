/* Stand-in for the 3D scene framework's holder of intermediate graphics (thunderheadeng.scene3d): results kept by key while a
   dialog works (e.g. loaded or converted images), dropped by release(). */
package thunderheadeng.scene3d;

import java.util.HashMap;
import java.util.Map;

public class IntermediateGraphicsXfer<K>
	{
	private final Map<K, Object> d_items = new HashMap<>();

	public synchronized void put (K key, Object item) { d_items.put (key, item); }
	public synchronized Object get (K key) { return d_items.get (key); }
	public synchronized void release() { d_items.clear(); }
	}
