/* Part of the stand-in for the framework's widgets (thunderheadeng.gui): controls and containers
 * whose entered data can be checked before it is used. */
package thunderheadeng.gui;

interface IValidated
	{
	boolean validateData (boolean showWarn, boolean allowModify);
	}
