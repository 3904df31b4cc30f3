/* Stand-in for the framework's building-model types (thunderheadeng.cad.bim): the IFC entity kinds
 * of imported geometry, in their IFC hierarchy (e.g. Slab is a BuildingElement is an Element). */
package thunderheadeng.cad.bim;

public enum BIMType
	{
	UNKNOWN (null),
	Product (null),
	Element (Product),
	BuildingElement (Element),
	Slab (BuildingElement),
	Wall (BuildingElement),
	Door (BuildingElement),
	Window (BuildingElement),
	Column (BuildingElement),
	Beam (BuildingElement),
	Roof (BuildingElement),
	Covering (BuildingElement),
	Railing (BuildingElement),
	Ramp (BuildingElement),
	RampFlight (BuildingElement),
	Stair (BuildingElement),
	StairFlight (BuildingElement),
	TransportElement (Element),
	FurnishingElement (Element),
	SpatialStructureElement (Product),
	Site (SpatialStructureElement),
	Building (SpatialStructureElement),
	BuildingStorey (SpatialStructureElement),
	Space (SpatialStructureElement);

	private final BIMType d_parent;

	BIMType (BIMType parent)
		{
		d_parent = parent;
		}

	/** True when type is this type or one of its descendants. */
	public boolean isAncestorOf (BIMType type)
		{
		for (BIMType t = type; t != null; t = t.d_parent)
			if (t == this)
				return true;
		return false;
		}
	}
