package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.INamed;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.SimError;
import evdator.util.MerlinUtil;

public interface ISchematicComp extends INamed, ISchematicObj {

    /**
     * Built-in model ids are 0 and 1; custom ids begin at MODELID_CUSTOM_BEGIN.
     */
    int MODELID_NON_BOUNDARY = 0;
    int MODELID_BOUNDARY = 1;
    int MODELID_CUSTOM_BEGIN = 100;

    Color getColor();
    void setColor(Color c);

    float getOpacity();
    void setOpacity(float alpha);

    /**
     * Collection of other components the same type as this model that
     * are likely conflicting with the geometric footprint that this
     * model represents.
     */
    Collection<Pair<ISchematicComp, ConflictType>> getConflicts();

    /**
     * @return True if this object should be considered in simulations/forecasts.
     */
    boolean isEnabled();

    /**
     * Kinds of conflicts between components, each able to produce a matching error.
     */
    public enum ConflictType {
        /**
         * The components overlap each other.
         */
        OVERLAP((src, other) -> {
            String err = String.format(Intl.intl("%1$s overlaps with %2$s. This may lead to problems connecting flow paths or calculating volume."),
                    MerlinUtil.getName(src), MerlinUtil.getName(other));
            String fix = Intl.intl("Adjust the locations or heights of the overlapping zones.");

            // The error names src first in the message and lists only the other component as the
            // affected object.
            return new SimError(SimError.Level.MODERATE, err, fix, List.of(other));
        });

        /**
         * Called as toError.apply(src, other); swapping the arguments swaps the names in the
         * message and the listed object.
         */
        public final BiFunction<ISchematicComp, ISchematicComp, SimError> toError;

        ConflictType(BiFunction<ISchematicComp, ISchematicComp, SimError> toError) {
            this.toError = toError;
        }
    }

}
