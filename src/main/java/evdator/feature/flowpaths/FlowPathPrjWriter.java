package evdator.feature.flowpaths;

import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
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
import evdator.feature.weather.WeatherFeature;
import evdator.feature.weather.WeatherProps;
import evdator.feature.windprofiles.WindProfile;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

/**
 * Writes the valid flow paths as airflow paths between their zones (ambient: -1), in the
 * direction the path is set to. Zones, levels, wind profiles and flow elements must be written
 * already, so this runs after the normal order.
 */
public class FlowPathPrjWriter implements IPrjDataWriter {
	/** Path flag: the path leads to ambient and takes wind pressure. */
	private static final int FLAG_WIND = 1;

	@Override
	public Order getOrder() {
		return Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		FlowPathRoot root = md.getComponentData(FlowPathsFeature.GUID);
		for (FlowPath fp : root.flatten(FlowPath.class)) {
			PrjData.AirFlowElem elem = fp.getFlowElement() != null ? prjData.findAirFlowElement(fp.getFlowElement()) : null;
			if (!fp.isValid() || fp.isInvalid() || elem == null) {
				System.err.printf("[%s] \"%s\" is not connected or has no element and is not written%n", getClass().getSimpleName(), fp.getName());
				continue;
			}
			Pair<ISchematicRoom, ISchematicRoom> zones = fp.getZonesByDirection();
			Pair<Integer, Double> schedule = PrjUtil.maybeWriteSchedule(prjData, fp.getScheduleMultiplier(), Unit.ONE);

			PrjData.AirFlowPath out = new PrjData.AirFlowPath(fp);
			prjData.airFlowPathList.add(out);
			prjData.npath = prjData.airFlowPathList.size();
			out.nr = prjData.npath;
			out.vntsDesc = fp.getName();
			out.pzn = getZoneNr(prjData, zones.v1);
			out.pzm = getZoneNr(prjData, zones.v2);
			out.pe = elem.nr;
			out.pf = 0;
			out.pa = 0;
			out.ps = schedule.v1;
			out.pc = 0;
			Floor level = fp.getLevel();
			PrjData.Level levelRec = level != null ? prjData.findLevel(level) : null;
			out.pld = levelRec != null ? levelRec.nr : 0;

			Point3d loc = fp.get(FlowPath.START_LOCATION);
			out.X = UnitDouble.convert(loc.x, Geometry.LENGTH_UNIT, SI.METER);
			out.Y = UnitDouble.convert(loc.y, Geometry.LENGTH_UNIT, SI.METER);
			out.relHt = fp.getRelativeElevation().getValue(SI.METER);
			// the multiplier times a scheduled factor (1 when there is no schedule)
			out.mult = toSI(fp.getMultiplier()) * (schedule.v1 == 0 ? schedule.v2 : 1.0);

			boolean exterior = fp.isExterior();
			out.flags = exterior ? FLAG_WIND : 0;
			out.pw = exterior ? getWindProfileNr(prjData, fp) : 0;
			out.wPset = exterior && out.pw == 0 ? fp.get(FlowPath.WIND_PRESSURE).getValue(SI.PASCAL) : 0.0;
			out.wPmod = exterior && out.pw != 0 ? getWindSpeedModifier(md) : 0.0;
			out.wazm = exterior ? fp.getWallAzimuth().getValue(NonSI.DEGREE_ANGLE) : 0.0;
			out.Fahs = 0.0;
			out.icon = 0;
			out.dir = 0;
			out.vf_type = 0;
			out.vf_node_name = "0";
		}
	}

	private static int getZoneNr(PrjData prjData, ISchematicRoom room) {
		if (room == null || room == FlowPath.AMBIENT_ZONE || room.getType() == ISchematicRoom.Type.CEILING)
			return -1;
		PrjData.Zone zone = prjData.findZone(room);
		return zone != null ? zone.nr : -1;
	}

	/** 0 with a constant wind pressure, or when the profile was not written. */
	private static int getWindProfileNr(PrjData prjData, FlowPath fp) {
		WindProfile profile = fp.get(FlowPath.WIND_PROFILE);
		if (fp.get(FlowPath.CONSTANT_WIND_PRESSURE) || profile == null)
			return 0;
		PrjData.WindProfile rec = prjData.findWindProfile(profile);
		return rec != null ? rec.nr : 0;
	}

	/** C² · (H / 10 m)^(2a), from the local terrain constant C, wall height H and profile exponent a. */
	private static double getWindSpeedModifier(EvdatorData md) {
		WeatherProps weather = md.getComponentData(WeatherFeature.GUID);
		double c = weather.get(WeatherProps.localTerrainConst);
		double h = weather.get(WeatherProps.roofWallHeight).getValue(SI.METER);
		return c * c * Math.pow(h / 10.0, 2.0 * weather.get(WeatherProps.velocityProfileExpo));
	}

	/** A multiplier in SI: an area in m², a length in m, a count as is. */
	private static double toSI(UnitDouble value) {
		Unit unit = value.getUnit();
		if (unit.isCompatible(SI.METER.pow(2)))
			return value.getValue(SI.METER.pow(2));
		if (unit.isCompatible(SI.METER))
			return value.getValue(SI.METER);
		return value.getValue(Unit.ONE);
	}
}
