package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

import evdator.data.EvdatorData;
import evdator.mv.ModelView;

/**
 * Contract for a feature which creates references to objects which can be displayed in the scene
 * 
 */
public interface ISceneItem {

    /**
     * Creates the DisplayManager which can provide display objects for this feature
     */
    DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData vd);

    /**
     * Creates the UI elements at the root of the Filter Visibility Manager, if any (e.g. allow users to filter
     * features).
     */
    void addFilterItems(ModelView mv, GroupedSequence gsVis);

}
