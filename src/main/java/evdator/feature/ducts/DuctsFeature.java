/*
 * Assembles the ducts feature. create builds the data holders, stream handlers, writers, edit
 * operations, ribbons, scene items, creation tools, paste handlers and find actions for duct flow
 * elements, junctions, segments and waypoints. It passes them to one Feature together with an
 * observer that keeps default junction temperatures current and a visibility link that ties
 * junctions to floors.
 */
package evdator.feature.ducts;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.feature.Feature;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.data.schematics.Floor;
import evdator.feature.comps.VisibilityLink;

public class DuctsFeature {
	public static Feature create() {
		// Gives every junction whose temperature is not defined locally a constant schedule at the
		// simulation's default zone temperature. It runs when the simulation parameters change, when
		// the junction events include a selection change or when a junction's locally-defined
		// temperature flag changes, so these junctions follow the current default.
		IEventObserver updateDefJuncTempToAll = (Events events) -> {
			if (
				events.getEvents( EvdatorData.class ).containsChange( EvdatorData.SIM_PARAMS_CHANGED )
				|| events.getEvents( Junction.class ).containsChange( EvdatorData.SELECTION_CHANGED )
				|| events.getEvents( Junction.class ).containsChange( Junction.TEMP_DEFINEDLOCALLY )
			) {
				// The default temperature is read from the simulation parameters component each
				// time the observer fires, so it always reflects the current value.
				SimParamsProps simData = (SimParamsProps)EvdatorApp.getAppData()
					.getComponentData( SimParamsFeature.GUID );
				for ( Junction junc : EvdatorApp.getAppData().getComponentData( DuctObjectsData.GUID )
					.flatten( Junction.class )
				) {
					// Only junctions without a locally defined temperature are overwritten. Each
					// one receives a newly built constant schedule on every qualifying event, even
					// when the default has not changed.
					if ( !junc.get( Junction.TEMP_DEFINEDLOCALLY ) ) {
						junc.set(
							Junction.TEMPERATURE_SCHEDULE,
							Schedule.newConstant( simData.get( SimParamsProps.defaultZoneTemp ) )
						);
					}
				}
			}
		};
		
		DuctFlowElementData elementData = new DuctFlowElementData();
		DuctFlowElementOISHandler elementOIS = new DuctFlowElementOISHandler();
		DuctElementPrjWriter elementPrjWriter = new DuctElementPrjWriter();
		EditDuctFlowElementOp editElementOp = new EditDuctFlowElementOp();
		EditDuctFlowElementMgrOp editElementMgrOp = new EditDuctFlowElementMgrOp();
		ISelectionRibbon elementRibbon = ISelectionRibbon.newDefaultSelectionRibbon( DuctFlowElement.class, editElementOp.uiHook );
		PasteHandler elementPasteHandler = new DefaultPasteHandler( DuctFlowElementRoot.class );
		
		DuctObjectsData ductData = new DuctObjectsData();
		PasteHandler ductObjPasteHandler = new DefaultPasteHandler( DuctObjectRoot.class );
		DuctObjectsOISHandler ductObjOIS = new DuctObjectsOISHandler();
		
		JunctionRibbon juncRibbon = new JunctionRibbon();
		JunctionSceneItem juncScene = new JunctionSceneItem();
		NewJunction newJunc = new NewJunction();
		JunctionPrjWriter juncPrjWriter = new JunctionPrjWriter();
		JunctionConcentrationPrjDataWriter juncConcentrationWriter = new JunctionConcentrationPrjDataWriter();
		
		SegmentRibbon segRibbon = new SegmentRibbon();
		SegmentWaypointRibbon segWpRibbon = new SegmentWaypointRibbon();
		SegmentSceneItem segScene = new SegmentSceneItem();
		NewSegment newSeg = new NewSegment();
		SegmentPrjWriter segPrjWriter = new SegmentPrjWriter();
		
		// The visibility link takes each junction's floor from its LEVEL detail, or null when
		// absent, and its height from the z of LOCATION.
		return new Feature(
			elementData, elementOIS, elementPrjWriter, editElementOp, editElementMgrOp, elementRibbon, elementPasteHandler,
			ductData, ductObjPasteHandler, ductObjOIS,
			juncRibbon, juncScene, newJunc, juncPrjWriter, juncConcentrationWriter,
			segWpRibbon, segRibbon, segScene, newSeg, segPrjWriter,
			new FindJunctionForLevelAction(), new FindJunctionForZoneAction(),
			new FindSegmentForLevelAction(), new FindSegmentWaypointForLevelAction(),
			updateDefJuncTempToAll,
			VisibilityLink.linkToFloor(DuctObjectsData.GUID, Junction.class, (vd, o) -> (Floor) o.getWithDetails(EvdatorData.LEVEL).orElse(null), j -> j.get(Junction.LOCATION).z) );
	}
}
