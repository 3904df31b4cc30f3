/* Stand-in for the framework's handle source (thunderheadeng.geometry.manip). */
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

public interface IManipulatable
	{
	void generateManipHandles (Consumer<? super IHandle> handles);
	}
