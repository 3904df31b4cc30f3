package evdator.gui;

import java.awt.Component;

/**
 * A command run when a control of a property editor panel changes: it carries the control's value to
 * the props. hardValidate is false for keystrokes (soft checks only) and true on focus loss, Enter,
 * button presses and combo selections.
 */
@FunctionalInterface
public interface IPropEditCommand {
	void updateProp(Component c, boolean hardValidate);
}
