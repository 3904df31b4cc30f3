package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.function.BiConsumer;

/** An object connected to rooms that gives parts of a room (e.g. the wall it sits on) a color. */
public interface ISchematicRoomColorSrc {
	/** Reports the color of each component of room this object colors. */
	void getRoomColors(ISchematicRoom room, BiConsumer<ISchematicRoom.IComponent, Color> compColor);
}
