package evdator.feature.tags;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;

/**
 * Helpers for the tags objects carry: the tags property of a type and its link to the tags.
 */
public class TagsUtil {

	/**
	 * Adds the common tags property ({@link EvdatorData#TAGS}) to a type's properties. The tags are
	 * weak references: a deleted tag is removed from the objects carrying it.
	 */
	public static <ObjT extends IMerlinObj> DisplayProp<Set<Tag>> newTagsProp(PropertyDefs<ObjT> defs) {
		return defs.storeAsPlainOldData(EvdatorData.TAGS)
				.attrDependency(TagsUtil::newTagCallback)
				.attrFinish();
	}

	/** The link of the common tags property to the tags it holds. */
	public static <SrcT extends IMerlinObj> DepCallback<EvdatorData, SrcT, Set<Tag>, Tag> newTagCallback() {
		return newTagCallback(EvdatorData.TAGS);
	}

	/** The link of a tags property to the tags it holds; a deleted tag is removed from the set. */
	public static <SrcT extends IMerlinObj> DepCallback<EvdatorData, SrcT, Set<Tag>, Tag> newTagCallback(TypedProp<Set<Tag>> prop) {
		return Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue());
	}

	/** The names of the tags, in the set's order (empty for null). */
	public static List<String> tagsAsStrings(Collection<Tag> tags) {
		return tags == null ? List.of() : tags.stream().map(Tag::getName).toList();
	}

	/** The tags as text, e.g. "blue, north wing". */
	public static String formatTags(Collection<Tag> tags) {
		return StringTagsUtil.format(tagsAsStrings(tags));
	}
}
