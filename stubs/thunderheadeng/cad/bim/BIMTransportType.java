/* Stand-in for the framework's building-model types (thunderheadeng.cad.bim): the kind of an IFC
 * transport element (IfcTransportElementTypeEnum). */
package thunderheadeng.cad.bim;

public enum BIMTransportType
	{
	UNKNOWN, ELEVATOR, ESCALATOR, MOVINGWALKWAY, CRANEWAY, LIFTINGGEAR, USERDEFINED, NOTDEFINED
	}
