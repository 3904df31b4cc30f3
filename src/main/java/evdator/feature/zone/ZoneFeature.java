/*
 * Builds the zone feature by bundling project writers, a handler for reading older projects, the
 * zone selection ribbon, one event observer and the room-drawing tools into a single Feature. The
 * observer acts on simulation-parameter or room-selection change events. It writes the simulation
 * parameters' default zone temperature, as a constant schedule, to each room whose temperature is
 * not defined locally.
 */
package evdator.feature.zone;

import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.Feature;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;

/** A feature definition that provides support for zones. */
public class ZoneFeature {
    public static Feature create() {
        IEventObserver updateDefZoneTempToAll = events -> {
            // The observer receives every event batch but does nothing unless one of these two
            // change kinds is present. When it acts, it walks all rooms on all floors, not only
            // the selected ones.
            if (events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED) ||
                    events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED)) {
                SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
                for (SchematicRoom room : EvdatorApp.getAppData().floors.flatten(SchematicRoom.class)) {
                    if(!room.getTempDefinedLocally()){
                        //- update default zone temp to all zones if isTempDefinedLocally is unchecked.
                        room.setTemperatureSchedule(
                            Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp))
                        );
                    }
                }
            }
        }; //updateDefZoneTempToAll

        // The ribbon is created once here and shared with the Feature for its whole lifetime.
        ISelectionRibbon ribbon = new ZoneRibbon();
        
        // Four room tools are registered, rectangle and polygon shapes, each in an adding and a
        // subtracting form, followed by the floor-extraction tool.
        return new Feature(
                new ZonePrjDataWriterComp(),
                new ZoneConcentrationPrjDataWriterComp(),
                new ZoneOISHandler(),
                ribbon,
                updateDefZoneTempToAll,
                new NewRoom.Rect(RoomGeomBuilder.BooleanOp.ADD), new NewRoom.Poly(RoomGeomBuilder.BooleanOp.ADD),
                new NewRoom.Rect(RoomGeomBuilder.BooleanOp.SUBTRACT), new NewRoom.Poly(RoomGeomBuilder.BooleanOp.SUBTRACT),
                new ExtractFloor()
        );
    }
}
