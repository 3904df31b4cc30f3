/* Stand-in for the framework's property comparison editor (thunderheadeng.gui.framework.property):
 * the controls with which the user states a test on a property value (e.g. "length > 2 m"), and the
 * resulting test. */
package thunderheadeng.gui.framework.property;

import java.util.function.Predicate;

import javax.swing.JComponent;

import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;

public interface IPropComparisonEd<ObjT,ValT> extends IEventObserver
	{
	JComponent getUi ();

	/** The test the controls currently state, applied to an object's value. */
	Predicate<PropValue<ValT>> getPredicate ();
	}
