package evdator.feature.tags;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;

public class TagsRoot extends Composite<Tag> {
	private static final long serialVersionUID = 1L;

	/**
	 * Backs Tag.getNameInfo. Its state is copied by restoreFrom and reset by clear.
	 */
	private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("Tag"));

	public TagsRoot() {
		super(Intl.intl("Tags"));
	}

	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		// Generator state is copied only from another TagsRoot. Any other source restores just the
		// composite contents.
		if (obj instanceof TagsRoot restoreObj) {
			d_nameGen.restoreFrom(restoreObj.d_nameGen);
			return;
		}
	}

	/** Provides a Tag name generator. Note the actual tag name is accessed directly
	 * and may be case insensitive, though the origin name is preserved. */
	public NameGenerator getNameGenerator() {
		return d_nameGen;
	}

	@Override
	public Composite<Tag> newGroup(String name) {
		// Groups are TagNode rather than TagsRoot, so they carry no name generator of their own.
		return new TagNode(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Tag Group");
	}

	/** Node to hold groups of Tags. */
	static class TagNode extends Composite<Tag> {
		private static final long serialVersionUID = -542581507159290886L;
		public TagNode(String name) {
			super(name);
		}
	}

	@Override
	public void clear() {
		super.clear();
		// Reset along with the contents, so generated names restart once all tags are gone.
		d_nameGen.reset();
	}
}
