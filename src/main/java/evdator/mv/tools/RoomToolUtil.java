package evdator.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.GeomUtil;

/** Room searches shared by the tools that place objects on rooms. */
public class RoomToolUtil {
	/**
	 * The faces of visible, enabled rooms accepted by roomFilter that the ray from rayBegin along
	 * rayDir meets first, as face snaps (with the face normal and the room component). Hits tied
	 * for nearest are all returned. Empty when the ray meets no room.
	 */
	public static Collection<IsectInfo> findRoomIsects(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		List<IsectInfo> isects = new ArrayList<>();
		for (GeomUtil.FindResult found : GeomUtil.findRooms(md, validateProgress, rayBegin, rayDir, Double.MAX_VALUE, 0, false, roomFilter)) {
			final Vector3d normal = new Vector3d(found.faceNormal);
			isects.add(new IsectInfo(GeomType.FACE, found.room, new Point3d(found.p), null, () -> normal, found.elements, null,
					new IsectInfo.Proximity(found.p.distance(rayBegin), 0.0)));
		}
		return isects;
	}
}
