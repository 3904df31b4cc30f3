/*
 * Exports duct junctions into CONTAM project data. Each enabled junction that has at least one
 * segment becomes a PrjData.Junction appended to junctionList and numbered by its 1-based
 * position. All records get a temperature schedule, zone, level and height; terminals also get
 * wind, balance, area, flow and loss-coefficient fields. Ambient terminals look up their wind
 * profile index, and when one is found they use the weather settings for the wind speed modifier.
 */
package evdator.feature.ducts;

import java.util.Collection;
import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.weather.WeatherProps;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class JunctionPrjWriter implements IPrjDataWriter {
    @Override
    public Order getOrder() {
        return Order.NORMAL;
    }
    
    private static int getTypeInt(Junction j) {
        // The switch expression has no default, so adding a JunctionType constant without a case
        // here fails to compile.
        return switch (j.getJunctionType()) {
            case JUNCTION -> 0;
            case TERMINAL -> 1;
            case AMBIENT_TERMINAL -> 3;
        };
    }
    
    private int getZoneIndex(PrjData data, ISchematicRoom room) {
        // No room, or a ceiling room, gives -1; any other room uses the nr of the zone that
        // findZone returns for it.
        if(room == null || room.getType() == ISchematicRoom.Type.CEILING) {
            return -1;
        } else {
            PrjData.Zone obj = data.findZone(room);
            return obj.nr;
        }
    }
    
    private double getWindSpeedModifier(EvdatorData md) {
        //WIND SPEED MODIFIER (wPmod)
        //~The wind speed modifier accounts for the wind exponent law at height and terrain variations
        WeatherProps weather = md.getComponentData(WeatherFeature.GUID);
        // Computes C² · (H/10)^(2a), with C the local terrain constant, H the roof/wall height in
        // meters and a the velocity profile exponent; for example C = 1, H = 20 m and a = 0.2 give
        // 2^0.4 ≈ 1.32, and H = 10 m always gives C².
        return Math.pow(weather.get(WeatherProps.localTerrainConst), 2.0)*Math.pow(((weather.get(WeatherProps.roofWallHeight)).getValue(SI.METER))/10.0, (2.0*weather.get(WeatherProps.velocityProfileExpo)));
    }
    
    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        DuctObjectRoot root = md.getComponentData(DuctObjectsData.GUID);
        Collection<Junction> enabledJunctions = root.flatten(Junction.class).stream()
                .filter((Junction j1) -> j1.get(Junction.ENABLED))
                .toList();
        for (Junction j : enabledJunctions) {
            // Junctions with no segments are skipped before numbering, so they take no nr and
            // leave no gap in the sequence.
            if(j.get(Junction.SEGMENT_COUNT) == 0) continue;
            
            // The returned pair supplies the schedule index for ps (v1) and the initial
            // temperature in kelvin for T0 (v2).
            Pair<Integer, Double> tempSchedule = PrjUtil.maybeWriteSchedule(prjData,
                    j.get(Junction.TEMPERATURE_SCHEDULE), SI.KELVIN);
            PrjData.Junction out = new PrjData.Junction(j);
            prjData.junctionList.add(out);
            // njct is refreshed after each append, so nr equals the record's 1-based position; for
            // example, the third written junction gets 3.
            prjData.njct = prjData.junctionList.size();
            out.nr = prjData.njct;
            out.flags = 0;
            out.jtype = getTypeInt(j);
            out.pzn = getZoneIndex(prjData, j.get(Junction.ROOM)); //does not accept non-Room objects
            out.dnr = 0;
            out.pk = 0;
            out.ps = tempSchedule.v1;
            out.pc = 0;
            assert j.getLevel() != null;
            // The level must exist in prjData, because the result of findLevel is dereferenced
            // directly.
            out.pld = prjData.findLevel(j.getLevel()).nr;
            out.relHt = (j.get(Junction.RELATIVE_ELEVATION)).getValue(SI.METER);
            out.T0 = tempSchedule.v2.doubleValue();
            
            out.P0 = 0.0;
            out.icon = 0;
            out.color = -1;
            out.u_Ht = 0;
            out.u_XY = 0;
            out.u_T = 0;
            out.u_dP = 0;
            out.vf_type = 0;
            out.vf_node_name = "0";
            
            // Plain junctions end here; the fields below apply only to TERMINAL and
            // AMBIENT_TERMINAL.
            if(j.getJunctionType() == Junction.JunctionType.JUNCTION) { // no further data for junction
                continue;
            }
            
            boolean isAmbient = j.getJunctionType() == Junction.JunctionType.AMBIENT_TERMINAL;
            out.T = "T:";
            out.pf = 0;
            out.pw = getWindProfileIx(prjData, j);
            // Only ambient terminals carry a set wind pressure (in pascals); the modifier is
            // computed only when a wind profile index was found, so an ambient terminal on
            // constant pressure gets wPmod 0.
            out.wPset = isAmbient ? j.get(Junction.WIND_PRESSURE).getValue(SI.PASCAL) : 0;
            out.wPmod = !isAmbient || out.pw == 0 ? 0 : getWindSpeedModifier(md);
            out.wazm = -1;
            out.bal = j.get(Junction.BALANCE_TERMINAL) ? 1 : 0;
            out.Ad = j.get(Junction.DUCT_AREA).getValue(SI.METER.pow(2));
            out.Af = j.get(Junction.FREE_FACE_AREA).getValue(SI.METER.pow(2));
            out.Fdes = (j.get(Junction.DESIGN_FLOW_RATE)).getValue(SI.KILOGRAM.divide(SI.SECOND));
            out.Ct = j.get(Junction.LOSS_COEFFICIENT);
            out.Cb = j.get(Junction.BALANCE_LOSS_COEFFICIENT);
            out.Cbmax = j.get(Junction.MAX_BALANCE_COEFFICIENT);
            out.u_A = 0;
            out.u_F = 4;
            out.ddir = 0;
            out.fdir = 0;
            // Replaces the flags value of 0 set earlier with the ambient flag.
            out.flags = getAmbientJunctionFlag(isAmbient, out.pw, out.wPset);
        }
    }

    /**
     * Only isAmbient decides the result, giving 1 for ambient and 0 otherwise; the profile index
     * and wind pressure are not read.
     */
    private int getAmbientJunctionFlag(boolean isAmbient, int windProfileIx, double constWindPressure) {
        if(!isAmbient) return 0;
        
        return 1;
    }
    
    private int getWindProfileIx(PrjData prjData, Junction j) {
        int ixWindPress = 0;
        
        // For constant wind pressure the index stays 0. Otherwise a missing profile, or one that
        // findWindProfile cannot resolve, prints the warning and also returns 0, which addPrjData
        // treats as "no profile".
        if(!j.get(Junction.CONSTANT_WIND_PRESSURE)) {
            Object windPressProfRefObj = j.get(Junction.WIND_PROFILE);
            if(windPressProfRefObj != null) {
                PrjData.WindProfile windProfRec = prjData.findWindProfile(windPressProfRefObj);
                if(windProfRec != null) ixWindPress = windProfRec.nr;
            }
            
            if(ixWindPress == 0) {
                System.err.printf("[%s] \"%s\" invalid wind profile [%s] for variable pressure, using constant wind pressure%n",
                        getClass().getSimpleName(), j.getName(), j.get(Junction.WIND_PROFILE));
            }
        }
        return ixWindPress;
    }
}
