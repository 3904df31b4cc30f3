package evdator.feature.zone;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

/**
 * Writes a zone for every room of type ZONE, level by level. Ceilings get no zone: paths through
 * them lead to ambient. The levels must be written already; junctions, paths and sources that
 * refer to zones are written after this.
 */
class ZonePrjDataWriterComp implements IPrjDataWriter {
	/** Zone flags: variable pressure (1) and variable contaminants (2). */
	private static final int ZONE_FLAGS = 3;

	@Override
	public Order getOrder() {
		return IPrjDataWriter.Order.NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		for (Floor floor : md.floors.flatten(Floor.class)) {
			PrjData.Level level = prjData.findLevel(floor);
			for (SchematicRoom room : floor.flatten(SchematicRoom.class)) {
				if (room.getType() != ISchematicRoom.Type.ZONE)
					continue;
				// A constant temperature needs no schedule, only the initial value.
				Pair<Integer, Double> temp = PrjUtil.maybeWriteSchedule(prjData, room.getTemperatureSchedule(), SI.KELVIN);
				PrjData.Zone out = new PrjData.Zone(room);
				prjData.zoneList.add(out);
				prjData.nzone = prjData.zoneList.size();
				out.nr = prjData.nzone;
				out.name = room.getName();
				out.flags = ZONE_FLAGS;
				out.ps = temp.v1;
				out.T0 = temp.v2;
				out.pc = 0;
				out.pk = 0;
				out.pl = level != null ? level.nr : 0;
				out.relHt = room.getBaseOffsetAboveLevel().getValue(SI.METER);
				out.Vol = room.getVolume().getValue(SI.METER.pow(3));
				out.area = room.getArea().getValue(SI.METER.pow(2));
				out.P0 = 0.0;
				out.color = -1;
			}
		}
	}
}
