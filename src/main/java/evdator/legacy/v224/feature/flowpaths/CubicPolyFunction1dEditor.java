/*
 * A legacy piecewise-function editor that wraps every loaded and saved value in CubicPoly.
 * CubicPoly returns 0 from calculateYValue and hands back the same entries array for both input
 * and output. When a CubicPoly is deserialized, readResolve passes its entries through the current
 * powerlaw editor, so the stream yields that editor's saved function instead.
 */
package evdator.legacy.v224.feature.flowpaths;

import java.io.ObjectStreamException;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Mediator;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.gui.value.PiecewiseFunction1dEditor;

/**
 * Legacy editor whose {@link CubicPoly} values are converted on deserialization
 * through {@link evdator.feature.dependencies.powerlaw.CubicPolyFunction1dEditor}.
 * 
 */
public final class CubicPolyFunction1dEditor extends PiecewiseFunction1dEditor {

    private static final long serialVersionUID = 1L;
    
    public CubicPolyFunction1dEditor(Function1dProp prop) {
        super(prop);
    }

    @Override
    public void loadValue(APiecewiseFunction1d value) {
        // Only the input entries are kept, so a value of any subclass is edited as a CubicPoly.
        super.loadValue(new CubicPoly(value.getInput()));
    }

    @Override
    public APiecewiseFunction1d saveValue(Mediator mediator) {
        return new CubicPoly(getEntries());
    }

    public static class CubicPoly extends APiecewiseFunction1d {

        private static final long serialVersionUID = 1L;
        /**
         * The constructor keeps the given array itself rather than a copy, so changes to it show
         * through both getInput and getOutput.
         */
        private final Entry[] d_input;
        
        public CubicPoly(Entry[] entries) {
            d_input = entries;
        }

        @Override
        public String format(UnaryOperator<Unit> getDisplayUnit) {
            return Intl.intl("Cubic Polynomial Function");
        }

        @Override
        public Entry[] getInput() {
            return d_input;
        }

        @Override
        public Entry[] getOutput() {
            return d_input;
        }

        @Override
        protected double calculateYValue(double x) {
            return 0;
        }
        
        /**
         * Runs during deserialization; the object the stream returns is whatever the current
         * editor's saveValue produces, not this CubicPoly.
         */
        private Object readResolve() throws ObjectStreamException {
            // The editor is bound to IPowerlawObj.PERFORMANCE_CURVE, and saveValue is given a
            // fresh EvdatorData created with false.
            evdator.feature.dependencies.powerlaw.CubicPolyFunction1dEditor
                editor = new evdator.feature.dependencies.powerlaw.CubicPolyFunction1dEditor(IPowerlawObj.PERFORMANCE_CURVE);
            // Loading must come before saving so that the new editor holds this object's entries.
            editor.loadValue(this);
            return editor.saveValue(new EvdatorData(false));
        }
        
    }
    
}
