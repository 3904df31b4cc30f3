package evdator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import thunderheadeng.dependencies.DepSnapshot;

import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Dependency snapshot of a model: walks model objects into their children. */
public class EvdatorDepSnapshot extends DepSnapshot<EvdatorData> {
	/** @param interesting the referenced objects to record */
	public EvdatorDepSnapshot(EvdatorData md, Predicate<Object> interesting) {
		super(md, interesting);
	}

	/** @param interestingTargets the referenced objects to record; all when empty */
	public EvdatorDepSnapshot(EvdatorData md, Collection<?> interestingTargets) {
		super(md, interestingTargets);
	}

	@Override
	protected Collection<?> getChildren(Object obj) {
		return obj instanceof IMerlinObj mobj ? mobj.getChildren() : Collections.emptyList();
	}
}
