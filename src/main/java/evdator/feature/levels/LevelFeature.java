package evdator.feature.levels;

import java.util.Collections;

import evdator.actions.SetActiveFloor;
import evdator.feature.Feature;
import evdator.feature.comps.IDefaultAction;

public class LevelFeature {
    public static Feature create() {
        // The default action offered for levels is setting the active floor.
        IDefaultAction setActiveFloor = () -> Collections.singleton(SetActiveFloor.UI_HOOK);
        return new Feature(
                new LevelPrjDataWriterComp(),
                new LevelsOISHandler(),
                setActiveFloor
        );
    }
}
