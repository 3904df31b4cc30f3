/*
 * Declares the display settings used to draw objects as schematics. These include face and edge
 * primitive properties chosen per schematic category, text color, curve and face error tolerances,
 * and integer bit-flag draw options for corridors and doors that are tested with the mask
 * constants.
 */
package evdator.geom;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.IPropertySet;

import evdator.data.IMerlinObj;

public interface IMerlinDispProps extends IDisplayProps, IPropertySet
{
    public static enum SchematicType {
        BOUNDARY,
        ROOM,
        CORRIDOR,
        THIN_DOOR,
        THICK_DOOR,
        EXIT_DOOR;
    }

    public static final int CDO_EDGES = 0x1;
    public static final int CDO_DIR_ARROW = 0x2;

    public static final int DDO_ONEWAY = 0x1;

    IPrimProps getFaceProps( IMerlinObj obj, SchematicType type, IMaterial material, Color color, float width);
    IPrimProps getEdgeProps( IMerlinObj obj, SchematicType type, Color color, float width);

    Color getTextColor( IMerlinObj obj);
    double getCurveError();
    double getFaceError();

    int getCorridorDrawOptions();
    int getDoorDrawOptions();
}
