package evdator.feature.comps;

import evdator.data.EvdatorData;
import evdator.mv.ModelView;

/**
 * Contract for a feature exposing references to objects which can be associated with labels, and that object's label
 * 
 */
public interface ILabelItem {

    /**
     * Creates the display manager info for this feature's labelled objects.
     */
    DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData vd);


}
