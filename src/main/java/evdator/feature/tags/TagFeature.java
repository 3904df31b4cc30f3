/*
 * Registers the tag tree as a feature and adds a text row to the selection ribbon that reads and
 * replaces the tags of the selected objects. When the row is built, commonTags intersects the tag
 * sets of the selected objects, and the field shows the result as comma-separated names. When the
 * field fires its action, SetTagsOp receives the captured objects and the typed text. It resolves
 * each name to an existing or a new tag, appends the new tags to the tag root, and then swaps each
 * object's common tags for the resolved set, all under one write lock and one undo step.
 */
package evdator.feature.tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointHelper;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.gui.guiUtil;

/**
 * Tags: names the user gives objects to find and group them. The tags are kept in the model's tag
 * tree; the selection ribbon has a row listing the tags of the selected objects, where tags are
 * given by name (a new name makes a new tag).
 */
public class TagFeature {
	public static final CompositeFeatureGuid<TagsRoot, Tag> GUID = new CompositeFeatureGuid<>("Tags.data", TagsRoot.class, Tag.class);
	public static final int SEQ_IX = 95;
	public static final Icon ICON = guiUtil.loadMerlinIcon("tag16.png", 16);

	public static Feature create() {
		DefaultCompositeDataModel<TagsRoot, Tag> data = new DefaultCompositeDataModel<>(TagsRoot::new, GUID, SEQ_IX);
		// Three entry points: the root, groups (TagsRoot.TagNode) and single tags, all with the
		// same icon.
		data.addEntryPoint(EntryPointHelper.rootEP(TagsRoot.class, ICON, Intl.intl("Tag Root")));
		data.addEntryPoint(EntryPointHelper.groupEP(GUID, TagsRoot.TagNode.class, Composite.PROP_TYPES, ICON, Intl.intl("Tag Group")));
		data.addEntryPoint(EntryPointHelper.objectEP(GUID, Tag.class, Tag.PROP_TYPES, ICON, Intl.intl("Tag")));
		return new Feature(data, new TagsInputstreamHandler(), new TagsRibbonRow());
	}

	/** The tags row of the selection ribbon's name section. */
	private static class TagsRibbonRow implements INameRibbonPropProvider {
		@Override
		public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
			// The row appears only when the tags property is in the shared set; a property that is
			// only in the unshared set does not enable it.
			return shared.contains(EvdatorData.TAGS);
		}

		@Override
		public void addPropAdders(GroupedSequence root) {
			// 60 places this row among the other rows of the name section.
			root.add(60, (INameRibbonPropAdder) (panel, gb) -> {
				EvdatorData vd = EvdatorApp.getAppData();
				// The selection is copied into a list when the row is built, so the op later works
				// on these objects even if the selection changes before the edit is committed.
				List<IMerlinObj> objs = new ArrayList<>(vd.selection.flatten(IMerlinObj.class));
				guiTextField fld = new guiTextField(TagsUtil.formatTags(commonTags(objs)));
				fld.setToolTipText(Intl.intl("Tags of the selected objects, separated by commas. A new name makes a new tag."));
				// The field's text is read when the action fires, not when the row is built.
				fld.addActionListener(e -> UIHook.run(fld, "TagFeature.setTags", new SetTagsOp(objs, fld.getValue()), 0));
				gb.addRow(guiUtil.lblProp(EvdatorData.TAGS), fld, 0, 1.0);
			});
		}

		/** The tags all objects carry; those not carried by all are left out. */
		private static Set<Tag> commonTags(Collection<IMerlinObj> objs) {
			// Null means that no object has been seen yet, so the first object's set seeds the
			// intersection and an empty selection gives an empty set. For example, {a, b} and {b,
			// c} give {b}.
			Set<Tag> common = null;
			for (IMerlinObj obj : objs) {
				// A fresh set for each object, so retainAll changes only this working set.
				Set<Tag> tags = new LinkedIdentityHashSet<>(obj.get(EvdatorData.TAGS));
				if (common == null)
					common = tags;
				else
					common.retainAll(tags);
			}
			return common == null ? Set.of() : common;
		}
	}

	/** Gives objects the tags of the names (case-insensitive), making the tags that do not exist. */
	private static class SetTagsOp extends AMerlinOp {
		private final Collection<IMerlinObj> d_objs;
		private final String d_names;

		SetTagsOp(Collection<IMerlinObj> objs, String names) {
			d_objs = objs;
			d_names = names;
		}

		@Override
		public void run(EvdatorApp app, EvdatorData vd) {
			try (EvdatorData.WriteLock lock = vd.lockWrite()) {
				TagsRoot root = vd.getComponentData(GUID);
				Set<Tag> tags = new LinkedIdentityHashSet<>();
				List<Tag> newTags = new ArrayList<>();
				Undo.begin(Intl.intl("Set Tags"));
				// The text is split at commas, each part is trimmed and blank parts are dropped; "
				// blue, ,North wing " gives "blue" and "North wing".
				for (String name : Arrays.stream(d_names.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()) {
					// Lookup order is the tags already in the tree, then the tags made earlier in
					// this run. "Blue, blue" therefore makes one new tag, not two, and only a name
					// found in neither place creates a Tag.
					Tag tag = root.flatten(Tag.class).stream().filter(t -> t.getName().equalsIgnoreCase(name)).findFirst()
							.or(() -> newTags.stream().filter(t -> t.getName().equalsIgnoreCase(name)).findFirst())
							.orElseGet(() -> {
								Tag t = new Tag(name);
								newTags.add(t);
								return t;
							});
					tags.add(tag);
				}
				// New tags are appended after the root's current members before any object is
				// given them.
				if (!newTags.isEmpty())
					AddObject.add(vd, root, root.getMembers().size(), newTags, false);
				// Computed before any object changes, this is the set the field showed. Removing
				// it and adding the typed tags replaces what the user saw, while tags held by only
				// some objects stay. For example, {a, b} and {b, c} with "b" edited to "d" become
				// {a, d} and {c, d}.
				Set<Tag> common = TagsRibbonRow.commonTags(d_objs);
				for (IMerlinObj obj : d_objs) {
					// The undo entry is recorded before the property changes, so undo restores the
					// previous tags.
					Undo.insertUndoEntry_propRestore(vd, obj, EvdatorData.TAGS);
					Set<Tag> objTags = new LinkedIdentityHashSet<>(obj.get(EvdatorData.TAGS));
					objTags.removeAll(common);
					objTags.addAll(tags);
					obj.set(EvdatorData.TAGS, objTags);
				}
				// Closes the single "Set Tags" undo step; the write lock is released when the try
				// block ends.
				Undo.end(vd);
			}
		}
	}
}
