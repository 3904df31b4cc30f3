/*
 * Copies each enabled source/sink into the project's source list and links it to the written zone
 * and element by their numbers. Its multiplier becomes either a constant or a schedule. Its
 * location is written in metres, with the height taken relative to the working height of its
 * level.
 */
package evdator.feature.sourcesink;

import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

/**
 * Writes the enabled source/sinks that sit in a zone and have an element. Zones and elements must
 * be written already, so this runs after the normal order.
 */
public class SourceSinkPrjWriter implements IPrjDataWriter {
	@Override
	public Order getOrder() {
		return Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		SourceSinkRoot root = md.getComponentData(SourceSinkFeature.GUID);
		for (SourceSink in : root.flatten(SourceSink.class)) {
			if (!in.get(SourceSink.ENABLED))
				continue;
			ISchematicRoom room = in.get(SourceSink.ROOM);
			PrjData.Zone zone = room != null ? prjData.findZone(room) : null;
			PrjData.SourceElem elem = in.getElement() != null ? prjData.findSourceElement(in.getElement()) : null;
			// A missing zone or element skips only this source/sink, with a message on standard
			// error; the rest are still written.
			if (zone == null || elem == null) {
				System.err.printf("[%s] \"%s\" has no zone or element and is not written%n", getClass().getSimpleName(), in.getName());
				continue;
			}
			// A constant multiplier is written as the value, any other as a schedule of factors.
			Pair<Integer, Double> mult = PrjUtil.maybeWriteSchedule(prjData, in.get(SourceSink.MULTIPLIER), Unit.ONE);

			PrjData.Source out = new PrjData.Source(in);
			prjData.sourceList.add(out);
			// Numbers follow the list size, so skipped entries leave no gap: the ones written get
			// 1, 2, 3 in order.
			prjData.nss = prjData.sourceList.size();
			out.nr = prjData.nss;
			out.name = in.getName();
			out.pzn = zone.nr;
			out.pe = elem.nr;
			out.ps = mult.v1;
			// ps of 0 means no schedule, so the constant factor goes into mult; when a schedule is
			// written, mult is 1 and ps refers to the schedule.
			out.mult = mult.v1 == 0 ? mult.v2 : 1.0;
			out.pc = 0;

			Point3d loc = in.get(SourceSink.LOCATION);
			Floor level = in.getLevel();
			// Without a level, the height is measured from 0. On a level whose working height is 3
			// m, a point at z = 4 m gives a relHt of 1 m.
			double levelZ = level != null ? level.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : 0.0;
			out.X = UnitDouble.convert(loc.x, Geometry.LENGTH_UNIT, SI.METER);
			out.Y = UnitDouble.convert(loc.y, Geometry.LENGTH_UNIT, SI.METER);
			out.relHt = UnitDouble.convert(loc.z - levelZ, Geometry.LENGTH_UNIT, SI.METER);
		}
	}
}
