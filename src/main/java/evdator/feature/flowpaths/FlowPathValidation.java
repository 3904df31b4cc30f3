package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.Intl;
import evdator.data.schematics.SimError;

class FlowPathValidation {
  /**
   * Wall normals within about 1 degree of each other count as parallel.
   */
  private static final double WALL_NORMAL_TOLERANCE = Util3D.toParallelTol(Math.toRadians(1));

  // Error triggered when the flow path is invalid (not connected to any zones).
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> invalidErr = (vd, fp) -> {
    List<SimError> errors = new ArrayList<>();
    if (fp.isInvalid()) {
      String error = String.format(Intl.intl("%s is not connected to any zones."), fp.getName());
      String fix = Intl.intl("Delete Flow Path or re-attach to a surface.");
      errors.add(new SimError(SimError.Level.CRITICAL, error, fix, fp));
    }
    return errors;
  };

  // Warning triggered when the flow path connects two walls of different zones whose normals are not parallel
  // and the multiplier is not overwritten.
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> nonParallelErr = (vd, fp) -> {
    List<SimError> errors = new ArrayList<>();
    // The warning applies only when the multiplier is not overwritten and both ends lie on walls
    // of two different zones. Anything else returns an empty list.
    if (!fp.get(FlowPath.OVERWRITE_MULTIPLIER) &&
        fp.get(FlowPath.START_COMP) != null &&
        fp.get(FlowPath.END_COMP) != null &&
        fp.get(FlowPath.START_COMP) != fp.get(FlowPath.END_COMP) &&
        fp.get(FlowPath.START_WALL) != null &&
        fp.get(FlowPath.END_WALL) != null) {
      final Vector3d norm1 = fp.get(FlowPath.START_NORMAL);
      final Vector3d norm2 = fp.get(FlowPath.END_NORMAL);
      if (!Util3D.testParallel(norm1, norm2, WALL_NORMAL_TOLERANCE)) {
        errors.add(new SimError(SimError.Level.MODERATE,
            "<html>" + Intl.intl(
                "<p>The flow path connects non-parallel walls. The calculated flow area might not match the desired value.</p><p>Manually adjust the <b>Leakage Area</b> in the property panel.</p>") + "</html>",
            "<html>" + Intl.intl(
                "<p>Manually adjust the <b>Leakage Area</b> in the property panel.</</p>")
                + "</html>",
            fp));
      }
    }
    return errors;
  };

  // Connection type errors: reported when the flow path should warn about a connection type change.
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> connTypeErr = (vd, fp) -> {
    final List<SimError> errors = new ArrayList<>();
    // The error itself comes from FlowPath.getConnectionTypeError.
    if (fp.getShouldWarnForConnectionTypeChange()) {
      errors.add(FlowPath.getConnectionTypeError(fp));
    }
    return errors;
  };

  /**
   * Conflicts with flow paths of the same type. This entry point only returns
   * warnings (moderate level errors).
   */
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> fpConflictErr = (vd, fp) -> {
    List<SimError> errors = new ArrayList<>();
    final Collection<FlowPath> conflicts = fp.getTypeConflicts();
    if (!conflicts.isEmpty()) {
      // The path itself goes first, followed by every path it conflicts with; the capacity is
      // sized for all of them.
      List<FlowPath> objs = new ArrayList<>(conflicts.size() + 1);
      objs.add(fp);
      objs.addAll(conflicts);
      String error = String.format(
          Intl.intl("%s has possible conflicts with Flow Paths of the same type."), fp.getName());
      String fix = Intl.intl("Delete or move the conflicting Flow Paths.");
      errors.add(new SimError(SimError.Level.MODERATE, error, fix, objs));
    }
    return errors;
  };

  /**
   * Property warning: the flowpath has divergent elevations at the two ends. The elevation of the
   * first point will be used in the simulation.
   */
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> fpMismatchedElevErr = (vd, fp) -> {
    List<SimError> errors = new ArrayList<>();
    // Vertical and exterior paths are skipped. Other paths warn only when theUtil.eq, with 0.01,
    // does not treat the two end elevations as equal.
    if (!fp.isVerticalPath() &&         //skip vertical flow paths
        !fp.isExterior() &&             //skip exterior flow paths
        !theUtil.eq(fp.get(FlowPath.START_LOCATION).z, fp.get(FlowPath.END_LOCATION).z, 0.01)) {
      String error = String.format(
          Intl.intl("%s has mismatched elevations at its end points."), fp.getName());
      String fix = Intl.intl("The elevation of the first point will be used as the elevation in the simulation.");
      errors.add(new SimError(SimError.Level.MODERATE, error, fix, fp));
    }
    return errors;
  };

  /**
   * Warn if vertical flow path attached to a ceiling-type zone has a lower zone that is not immediately subjacent
   */
  public static EntryPoint.Getter<FlowPath, Collection<? extends SimError>> fpOnCeilingNotImmediatelySubjacent = (vd, fp) -> {
    List<SimError> errors = new ArrayList<>();
    //inspect only exterior vertical flow paths
    if (fp.isVerticalPath() && fp.isExterior() &&
        fp.get(FlowPath.START_COMP) != null &&
          !fp.get(FlowPath.START_COMP).getType().hasWalls &&
        fp.get(FlowPath.END_COMP) != null &&
        !theUtil.eq(fp.get(FlowPath.START_LOCATION).z, fp.get(FlowPath.END_LOCATION).z, 0.01)
        ) {
      String error = String.format(Intl.intl("%s is placed on a Ceiling-type zone whose lower zone is not immediately subjacent to the ceiling zone."), fp.getName());
      String fix = Intl.intl("Check the flow path connections and adjust if necessary.");
      errors.add(new SimError(SimError.Level.MODERATE, error, fix, fp));
    }
    return errors;
  };
}
