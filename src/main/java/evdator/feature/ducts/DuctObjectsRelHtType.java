/*
 * Lists the two ways a duct object's relative height can be set: from geometry or as a custom
 * value. Each constant carries a translated label and description, which are returned through
 * ILabeled.
 */
package evdator.feature.ducts;

import thunderheadeng.gui.ILabeled;

import evdator.Intl;

public enum DuctObjectsRelHtType implements ILabeled {
	FROM_GEOM( Intl.intl("Geometric"), Intl.intl("Calculates the Relative Height from the geometry of the object.\n"
		+ "This option may restrict the Relative Height based on the bounds\n"
		+ "of the containing zone or the surrounding levels.\nRecommended for most cases.") ),
	CUSTOM( Intl.intl("Custom"), Intl.intl("Specifies a custom Relative Height that is unaffected by object geometry.\n"
		+ "This option places no restrictions on the specified Relative Height.\nRecommended only for special cases.") );
	
	/**
	 * These are public non-final fields. The name field is separate from Enum.name(), which still
	 * returns the constant's identifier.
	 */
	public String name;
	public String desc;
	DuctObjectsRelHtType(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}
	
	@Override public String getName() { return name; }
	@Override public String getDescription() { return desc; }
}
