package evdator.feature.tags;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class TagsInputstreamHandler implements IInputStreamFeatureHandler {

	@Override
	public ISession newSession() {
		return new Session();
	}

	private static class Session implements ISession {

		@Override
		public boolean applyVersionUpdates(int updateVersion, int streamVersion,
				EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
				WarningReport warns, EvdatorData vd) {
			// Runs only when applying update 211 to a stream older than 211. It installs a fresh
			// TagsRoot before the tags are collected into it.
			if (updateVersion == 211 && streamVersion < 211) {
				vd.setComponentData(TagFeature.GUID, new TagsRoot());
				TagsRoot tagRoot = vd.getComponentData(TagFeature.GUID);

				// Merge Tags to avoid redudancies (e.g. "blue" and "Blue" are same).
				// Note these are still top level elements--the unique ones--will be updated in Composite properties further down.
				final Map<String, Tag> tagRedirectMap = new LinkedHashMap<>(); // lowercase tag to tag

				// These are the objects changed by the 210 step, the same version the legacy Tag
				// class is registered under below.
				Collection<IMerlinObj> updatedObjs = changes.changeObjs.get(210);
				for (IMerlinObj elem : updatedObjs) {
					if (elem instanceof Tag tag) {
						final String tagAsStr = tag.getName().toLowerCase();
						// The first tag seen for each lowercase name wins, and later case variants
						// are dropped. values() then comes in stream order.
						if (!tagRedirectMap.containsKey(tagAsStr)) {
							tagRedirectMap.put(tagAsStr, tag);
						}
					}
				}

				tagRoot.addAll(tagRedirectMap.values()); // only the first tag from a particular name (case insensitive) will be kept

				// Anywhere the list of Tags is referenced, swap out any duplicates for the assigned tag
				// (e.g. if a node has tag "Blue", but "Blue" was removed in favor of "blue",
				// update its reference to "blue")
				// Currently FlowPath is the only class with assigned Tags, so ignore other elements in
				// updatedObjs.
				for (IMerlinObj elem : updatedObjs) {
					if (elem instanceof FlowPath fp) {
						Set<Tag> assignedTags = fp.getTags();
						if (assignedTags.isEmpty()) {
							continue;
						}

						// The identity set keeps one entry per surviving Tag, so a path tagged
						// both "Blue" and "blue" ends up with a single tag.
						Set<Tag> mergedTags = new LinkedIdentityHashSet<>();
						for (Tag unmergedTag : assignedTags) {
							Tag mergedTag = tagRedirectMap.get(unmergedTag.getName().toLowerCase());
							mergedTags.add(mergedTag);
						}
						fp.setTags(mergedTags);
					}
				}
			}

			// Always returns false, whether or not the update ran.
			return false;
		}

		@Override
		public void registerLegacyClass(LegacyDictionary dict) {
			dict.addLegClass(210, "evdator.feature.tags.Tag", evdator.legacy.v208.Tag.class);
		}
	}
}
