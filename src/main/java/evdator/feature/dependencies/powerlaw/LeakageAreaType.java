package evdator.feature.dependencies.powerlaw;

import thunderheadeng.gui.ILabeled;

import evdator.Intl;

/**
 * How the leakage area of a flow path with a leakage element is found: per item (the path's
 * multiplier counts items), per length or per area of the path.
 */
public enum LeakageAreaType implements ILabeled {
	ITEM(Intl.intl("Item"), Intl.intl("The leakage area is given per item.")),
	LENGTH(Intl.intl("Length"), Intl.intl("The leakage area is given per length of the flow path.")),
	AREA(Intl.intl("Area"), Intl.intl("The leakage area is given per area of the flow path."));

	public final String name;
	public final String desc;

	LeakageAreaType(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		return name;
	}
}
