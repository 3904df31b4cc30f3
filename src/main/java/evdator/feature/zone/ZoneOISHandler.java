/*
 * Upgrades zone data while a project saved by an older stream version is read. The reader obtains
 * a fresh Session, which first gives each room an explicit stored height when the stream predates
 * version 225. It then runs per-version steps. At step 216 it re-sorts temperature schedules whose
 * time entries are out of order and records a warning. At step 220 it only warns about zones whose
 * base is off their level's working Z. Each method reports whether it changed the data.
 */
package evdator.feature.zone;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.data.value.ScheduleUtil;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/** Applies zone-related updates when reading projects saved by older versions. */
public class ZoneOISHandler implements IInputStreamFeatureHandler {
    @Override
    public ISession newSession() {
        // A new session is created on every call, so no state carries over between reads.
        return new Session();
    }
    
    private static class Session implements ISession {
        @Override
        public boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns,
                        EvdatorData vd, int streamVersion) {
            boolean modified = false;
            // This block runs only when version 225 is later than the stream's version. For those
            // streams, every room on every floor gets a stored height; newer streams skip it and
            // report no change.
            if (EvdatorIO.Version.VER_225.isLater(streamVersion)) {
                for (Floor level : vd.floors.flatten(Floor.class)) {
                    for (SchematicRoom room : level.flatten(SchematicRoom.class)) {
                        UnitDouble height = Pre225.getLegacyHeight(room, level);
                        // Negative legacy heights are clamped to zero, for example -0.2 becomes 0.
                        height = UnitDouble.max(height,GeomUtil.GEOM_LEN_ZERO);
                        // Wall-less types always get zero from getLegacyHeight, so every one of
                        // them ends up here. They receive the default minimum auto floor distance
                        // instead.
                        if (!room.getType().hasWalls && height.getRawValue() == 0.0) {
                            //- Do not allow already zero height for extents-type spaces.
                            height = FloorOptions.MIN_AUTO_FLOOR_DIST.defVal;
                        }
                        room.set(SchematicRoom.STORED_HEIGHT, height);
                        // The flag is set for each room visited, so any room in an old stream
                        // makes the method report a change.
                        modified = true;
                    }
                }
            }
            return modified;
        }
        
        @Override
        public boolean applyVersionUpdates(int updateVer, int streamVer,
                        EvdatorOIS.DecisionMaker responseHandler,
                        EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
            // This step fires only for update 216 on streams older than 216. Each unsorted
            // schedule is replaced by its sorted form, and a warning naming the zone is recorded.
            if (updateVer == 216 && streamVer < 216) {
                boolean changed = false;
                FloorComposite root = vd.floors;
                for (SchematicRoom zone : root.flatten(SchematicRoom.class)) {
                    Schedule temperature = zone.get(SchematicRoom.TEMPERATURE_SCHEDULE);
                    if (!ScheduleUtil.isTimeSorted(temperature)) {
                        zone.set(SchematicRoom.TEMPERATURE_SCHEDULE, ScheduleUtil.fixTimeSort(temperature));
                        warns.addWarning(new Warning(
                            String.format(
                                Intl.intl("Temperature schedule for Zone, \"%1$s\", had out-of-order time entries."),
                                zone.getName()
                            ),
                            Intl.intl("Sorted temperature schedule.")
                        ));
                        changed = true;
                    }
                }
                return changed;
            }
            
            if (updateVer == 220 && streamVer < 220) {
                for (Floor level : vd.floors.flatten(Floor.class)) {
                    // The level's working Z is read in geometry length units so it can be compared
                    // with raw model coordinates.
                    double levelGeomZ = level.getWorkingZ().get(Geometry.LENGTH_UNIT);
                    for (ISchematicRoom zone : level.flatten(ISchematicRoom.class)) {
                        // The zone's base is the lowest Z of its model's bounding box.
                        double zoneBaseZ = zone.getModel().getBoundingBox().getMin().z;
                        // Values within 1e-6 count as equal. For example, a level at 3.0 with a
                        // zone base at 3.2 produces a notice.
                        if (!theUtil.eq(levelGeomZ, zoneBaseZ, 1e-6)) {
                            String msg = String.format(
                                Intl.intl("Offset zone notice for \"%s\""),
                                zone.getName()
                            );
                            String act = Intl.intl("Zone height now conforms to maximum Z for level.");
                            warns.addWarning(new Warning(msg,act));
                        }
                    }
                }
                //- We do not actually modify data, just warn, so go ahead and return false.
                return false;
            }
            
            // Any other update step leaves zone data untouched.
            return false;
        } //applyVersionUpdates()
        
        
        /**
         * Reconstructs the height a room had under the pre-225 model, where a walled room reached
         * from its geometry's base up to the top of its level.
         */
        private static class Pre225 {
            static UnitDouble getLegacyHeight(SchematicRoom room, Floor level) {
                // Wall-less types had no height, so zero is returned for them.
                if (!room.getType().hasWalls) return GeomUtil.GEOM_LEN_ZERO;
                
                Model m = room.get(SchematicRoom.GEOMETRY);
                // A walled room without geometry falls back to the HEIGHT property's default.
                if (m == null) return SchematicRoom.HEIGHT.defVal;
                
                double minZ = m.getBoundingBox().getMinZ();
                double ht = getHeightToLevelMax(minZ, level);
                // NaN means the base lies outside the level's span, and that case is stored as
                // zero height.
                if (Double.isNaN(ht)) return GeomUtil.GEOM_LEN_ZERO;
                return new UnitDouble(ht, Geometry.LENGTH_UNIT);
            }
            
            /** Calculates the distance from the given minimum geom Z up to the top of the
             * parent level, or NaN if that Z lies outside the level. */
            static double getHeightToLevelMax(double geomMinZ, Floor level) {
                if (Double.isNaN(geomMinZ)) return Double.NaN;
                if (level == null) return Double.NaN;
                // Level bounds come from the working Z and the legacy height, both in geometry
                // length units.
                double levelMin = level.getWorkingZ().get(Geometry.LENGTH_UNIT);
                double levelHt = level.getLegacyHeight().get(Geometry.LENGTH_UNIT);
                double levelMax = levelMin + levelHt;
                
                // The tolerance is one thousandth of the level height, for example 0.003 for a
                // level 3.0 high, so bases just outside the span still count.
                double tol = levelHt / 1_000.0;
                if (geomMinZ < levelMin - tol || levelMax + tol < geomMinZ)
                    return Double.NaN;
                
                // Worked example: a level from 10 to 13 (height 3) with a base at 11 gives 3 - (11
                // - 10) = 2, the distance from the base up to 13.
                double htOffset = levelHt - (geomMinZ - levelMin);
                assert htOffset >= 0.0;
                assert htOffset <= levelHt + tol;
                return htOffset;
            }
            
        } //struct Pre225
        
    } //class Session
    
}
