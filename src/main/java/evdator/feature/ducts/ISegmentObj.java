package evdator.feature.ducts;

import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;

/** Common characteristics for Duct Segments and their waypoints */
public interface ISegmentObj extends ISchematicObj {
	/** Gets the level on which the object is on. */
	Floor getLevel();
	
	/** Gets the working elevation of the segment based on its level. */
	double getLevelZ();
}
