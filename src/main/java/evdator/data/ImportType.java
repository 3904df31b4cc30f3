/*
 * Lists the roles an imported object can take when the model is generated from it, each carrying a
 * translated label and description that the ILabeled getters return unchanged.
 */
package evdator.data;

import thunderheadeng.gui.ILabeled;

import evdator.Intl;

/** What an imported object is used as when the model is generated from it. */
public enum ImportType implements ILabeled {
	IGNORED(Intl.intl("Ignored"), Intl.intl("Not used to generate model elements.")),
	OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("A solid object that blocks the space.")),
	ROOM(Intl.intl("Room"), Intl.intl("A space that becomes a zone.")),
	FLOOR(Intl.intl("Floor"), Intl.intl("A floor slab.")),
	STAIR(Intl.intl("Stair"), Intl.intl("A stair or stair flight.")),
	RAMP(Intl.intl("Ramp"), Intl.intl("A ramp or ramp flight.")),
	DOOR(Intl.intl("Door"), Intl.intl("A door, which becomes a flow path.")),
	ESCALATOR(Intl.intl("Escalator"), Intl.intl("An escalator.")),
	MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("A moving walkway.")),
	BUILDING(Intl.intl("Building"), Intl.intl("The building as a whole."));

	/**
	 * A field called name does not clash with Enum.name(), which still returns the constant's
	 * identifier such as MOVING_WALKWAY; the user-facing label comes only from this field or
	 * getName().
	 */
	public final String name;
	public final String desc;

	ImportType(String name, String desc) {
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
}
