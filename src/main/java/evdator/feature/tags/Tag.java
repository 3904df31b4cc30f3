package evdator.feature.tags;

import java.io.Serializable;
import java.util.Optional;

import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TypedProp;

import evdator.data.NamedMerlinObj;
import evdator.feature.props.PropertyDefs;

/**
 * Tags allow the user to associate meaningful names (strings) with objects they've
 * created. By default only {@link FlowPath}s can have Tags assigned to them.
 *
 */
public class Tag extends NamedMerlinObj implements Serializable, ISurrogate {
	private static final long serialVersionUID = 1L;

	/**
	 * Inherits the NamedMerlinObj properties but rejects its NAME, so the NAME declared below
	 * replaces it.
	 */
	public static final PropertyDefs<Tag> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Tag.class, null, NamedMerlinObj.PROP_TYPES, Filters.reject(NamedMerlinObj.NAME));
	/**
	 * Surrogate equality compares names in lower case, so "Blue" and "blue" count as the same tag
	 * while the stored name keeps its case.
	 */
	public static final TypedProp<String> NAME = buildCustomNameProp(PROP_TYPES).attrSurrogateEquals((o1, name1, o2, name2, ignore) -> name1.toLowerCase().equals(name2.toLowerCase())).attrFinish(); //override

	/** Create a "tag" to associate with objects. Tag names are case-insensitive, though the
	 * origin case will be preserved.		 */
	public Tag(String name) {
		super(name);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public PropertyDefs<Tag> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public Tag clone() {
		return (Tag) super.clone();
	}

	@Override
	protected Optional<NameInfo> getNameInfo() {
		// Name checks and generation go through the TagsRoot name generator.
		return findNameInfo(getName(), TagsRoot.class, TagsRoot::getNameGenerator);
	}
}
