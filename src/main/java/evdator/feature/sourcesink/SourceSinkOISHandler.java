/*
 * Upgrades source/sink data while a project stream from an older version is read. Each call
 * handles one update version. Update 212 installs an empty SourceSinkRoot. Update 216 repairs
 * every source/sink's multiplier schedule, first turning negative values positive and then sorting
 * out-of-order time entries, and adds one warning per repair. The method returns true only when it
 * changed something.
 */
package evdator.feature.sourcesink;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.data.value.ScheduleUtil;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkOISHandler implements IInputStreamFeatureHandler {
    
    @Override
    public ISession newSession() {
        // Each read gets a fresh stateless session.
        return new Session();
    }
    
    private static class Session implements ISession  {
        @Override
        public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
                WarningReport warns,
                EvdatorData vd) {
            
            // Each update runs only when the stream predates that update version; any other update
            // version falls through and returns false.
            if (updateVer == 212 && streamVer < 212) {
                // add feature
                vd.setComponentData(SourceSinkFeature.GUID, new SourceSinkRoot());
                return true;
            }
            else if (updateVer == 216 && streamVer < 216) {
                boolean changed = false;
                SourceSinkRoot root = vd.getComponentData(SourceSinkFeature.GUID);
                // A dimensionless zero, matching the unitless multiplier values it is compared
                // against.
                UnitDouble zero = new UnitDouble(0, Unit.ONE);
                // fix negative
                for (SourceSink ss : root.flatten(SourceSink.class)) {
                    Schedule s = ss.get(SourceSink.MULTIPLIER);
                    // The comparison uses a 1e-9 tolerance. The whole schedule is replaced with
                    // absolute values, so a schedule holding -0.5 becomes one holding 0.5.
                    if (s.allValues().anyMatch(val -> val.lt(zero, 1e-9))) {
                        ss.set(SourceSink.MULTIPLIER, s.transform(UnitDouble::abs));
                        warns.addWarning(new Warning(String.format(Intl.intl("Multiplier for Source/Sink, \"%1$s\", had a negative value."), ss.getName()),
                                Intl.intl("Removed negative values from the multiplier.")));
                        changed = true;
                    }
                }
                // fix out of order multipliers
                for (SourceSink ss : root.flatten(SourceSink.class)) {
                    // The schedule is read again here because the previous loop may already have
                    // replaced it with the absolute-value version.
                    Schedule s = ss.get(SourceSink.MULTIPLIER);
                    if (!ScheduleUtil.isTimeSorted(s)) {
                        ss.set(SourceSink.MULTIPLIER, ScheduleUtil.fixTimeSort(s));
                        warns.addWarning(new Warning(String.format(Intl.intl("Multiplier for Source/Sink, \"%1$s\", had out-of-order time entries."), ss.getName()),
                                Intl.intl("Sorted multiplier schedule.")));
                        changed = true;
                    }
                }
                return changed;
            }
            
            return false;
        }
    }
    
}
