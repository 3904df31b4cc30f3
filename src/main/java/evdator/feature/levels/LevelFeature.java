/*
 * Builds the level Feature by combining the project-data writer, the input-stream version handler,
 * the default set-active-floor action and menu entries into one Feature.
 */
package evdator.feature.levels;

import java.util.Collections;

import javax.swing.JPopupMenu;

import evdator.actions.NewFloor;
import evdator.actions.SetActiveFloor;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IDefaultAction;

public class LevelFeature {
    public static Feature create() {
        // Supplies exactly one default action, the set-active-floor hook.
        IDefaultAction setActiveFloor = () -> Collections.singleton(SetActiveFloor.UI_HOOK);
        // Model > New Level..., View > Show All Levels / Show Lower Level
        IAppMenuItem menuItems = root -> {
            // The numbers 10 and 25 are order keys within each menu node; the separator is added
            // before the two view items so it sits above them.
            root.getNode("model").add(10, NewFloor.UI_HOOK.getMenuItem());
            root.getNode("view").addAll(25, new JPopupMenu.Separator(), ShowAllFloors.UI_HOOK.getMenuItem(), ShowLowerActiveLevel.UI_HOOK.getMenuItem());
        };
        return new Feature(
                new LevelPrjDataWriterComp(),
                new LevelsOISHandler(),
                setActiveFloor,
                menuItems
        );
    }
}
