/* Stand-in for the framework's building-model types (thunderheadeng.cad.bim): the kind of an IFC
 * covering (IfcCoveringTypeEnum). */
package thunderheadeng.cad.bim;

public enum BIMCoveringType
	{
	UNKNOWN, CEILING, FLOORING, CLADDING, ROOFING, MOLDING, SKIRTINGBOARD, INSULATION, MEMBRANE, SLEEVING, WRAPPING, USERDEFINED, NOTDEFINED
	}
