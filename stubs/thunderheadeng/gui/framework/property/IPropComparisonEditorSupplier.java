/* Stand-in for the framework's comparison editor factory (thunderheadeng.gui.framework.property):
 * makes a fresh comparison editor for a property, inside the given parent, for the given domain. */
package thunderheadeng.gui.framework.property;

import javax.swing.JComponent;

@FunctionalInterface
public interface IPropComparisonEditorSupplier<D,ObjT,ValT>
	{
	IPropComparisonEd<ObjT,ValT> get (JComponent parent, D domain);
	}
