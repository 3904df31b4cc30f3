package evdator.feature.results;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;

/**
 * Reads the results of simulation runs into the model: a new batch of runs replaces the results
 * shown, and each finished run adds its outputs (see {@link OutputDataReader}).
 */
public class EventHandler implements IEventObserver {
	private final ResultsDataComp d_dataComp;

	public EventHandler(ResultsDataComp dataComp) {
		d_dataComp = dataComp;
	}

	@Override
	public void update(Events events) {
		for (Object change : events.getEvents(EvdatorEvents.class).getChanges()) {
			if (change instanceof EvdatorEvents.SimulationBatchBegin)
				clearResults();
			else if (change instanceof EvdatorEvents.SimulationComplete run)
				addResults(run);
		}
	}

	private void clearResults() {
		EvdatorData md = EvdatorApp.getAppData();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			d_dataComp.getRoot(md).clear();
		}
	}

	private void addResults(EvdatorEvents.SimulationComplete run) {
		EvdatorData md = EvdatorApp.getAppData();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			DataNode.ResultsRoot root = d_dataComp.getRoot(md);
			// a run of the same project file read earlier is replaced
			for (DataNode.SimulationRoot old : root.flatten(DataNode.SimulationRoot.class))
				if (run.prjFile().getPath().equals(old.get(DataNode.SimulationRoot.STR_PATH)))
					root.remove(old);
			root.add(OutputDataReader.loadSimulationOutput(run.data(), run.prjFile(), run.code(), root.linkPathData, root.nodeZoneFlows));
		}
	}
}
