/*
 * Builds status bar info for selected objects. Each selection is first mapped to the results
 * leaves standing for it, and then their combined name and a multi-value results string are
 * reported. An object counts as results data itself if it supports FLOW0 or TEMPERATURE. Otherwise
 * the results root is asked for the leaves tied to it, and an object with neither contributes
 * nothing.
 */
package evdator.feature.results;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.gui.framework.property.DisplayProp;

import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ItemStatusInfoProvider;

class ResultsItemStatusInfoProvider implements ItemStatusInfoProvider
{
	@Override
	public Map<Object, String> getInfo(EvdatorData data, Collection<IMerlinObj> objs)
	{
		//results root
		final DataNode.ResultsRoot results = data.getComponentData(ResultsDataComp.GUID);
		
		// Probe properties: supporting either of these marks an object as a results node; FLOW0
		// covers paths and TEMPERATURE covers zones.
		final Collection<DisplayProp<?>> testProps = List.of(
			DataNode.VisLeaf.FLOW0,
			DataNode.ZoneVisLeaf.TEMPERATURE
			);
		
		Collection<IMerlinObj> mappedObjs = objs.stream().map(obj -> 
		{ 
			//if data node, check it otherwise query root
			
			//check if has results data
			final boolean hasResultsData = 
				testProps.stream().anyMatch(testProp -> obj.getWithDetails(testProp).isSupported());
			
			// Results nodes pass through unchanged; model objects are swapped for their results
			// leaves.
			if(hasResultsData) return List.of(obj);	
			else 
			{
				//otherwise query root
				Collection<NamedMerlinObj> input = results.getLeavesForObject(obj);
				if(!input.isEmpty()) return input;
				//otherwise default to empty collection.
				else return Collections.<IMerlinObj>emptyList();
			}
		})
		.flatMap(coll -> coll.stream()) //flatten
		.filter(obj -> obj != null)
		.map(obj -> (IMerlinObj)obj)
		.collect(Collectors.toList());

		// The name and the results string are both computed over the mapped leaves, not the raw
		// selection.
		final String name = ItemStatusInfoProvider.getPropValue(NamedMerlinObj.NAME, mappedObjs);
		
		//value for results
		final String rslt = ItemStatusInfoProvider.getMulti(
				List.of(
					DataNode.VisLeaf.DP,		//Path.
					DataNode.VisLeaf.FLOW0, 	//Path.
					DataNode.VisLeaf.FLOW1,		//Path
					DataNode.JunctionVisLeaf.VELOCITY,
					DataNode.ZoneVisLeaf.TEMPERATURE,
					DataNode.ZoneVisLeaf.PRESSURE,
					DataNode.ZoneVisLeaf.DENSITY
					), 
				mappedObjs);
		
		// Result map holds exactly two entries, keyed by NAME and RESULTS.
		return Map.of(
			ItemStatusInfoProvider.NAME, name,
			ItemStatusInfoProvider.RESULTS, rslt
			);
	}
}
