package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Ray3d;
import thunderheadeng.util.Pair;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;

/**
 * Reads the airflow path results (LINKPATHDATA) of a run for display as arrows at the flow paths.
 */
public class OutputDataReaderVis
{
	/**
	 * One path's results. Every array is filled from the same query rows, so index i of each array
	 * is the same time step.
	 */
	public static class LineSegData
	{
		public final PrjData.AirFlowPath refObj;
		public final String refObjDesc;

		/** Unit ray at the path pointing the way positive flow goes (from zone n to zone m). */
		public final Ray3d baseGeom;

		//time series
		public final double[] times;
		public final double[] dps;
		public final double[] flow0s;
		public final double[] flow1s;

		/** Multipliers that map pressures and flows into the -1 to 1 plot range; 1 for unscaled data. */
		public final double scaleFactorDp;
		public final double scaleFactorFlow0;

		public LineSegData(PrjData.AirFlowPath refObj, String refObjDesc, Ray3d baseGeom,
				double[] times, double[] dps, double[] flow0s, double[] flow1s, double scaleFactorDp, double scaleFactorFlow0)
		{
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.baseGeom = baseGeom;
			this.times = times;
			this.dps = dps;
			this.flow0s = flow0s;
			this.flow1s = flow1s;
			this.scaleFactorDp = scaleFactorDp;
			this.scaleFactorFlow0 = scaleFactorFlow0;
		}

		/** Shares the original's arrays and changes only the scales. */
		public LineSegData(LineSegData original, double dpScale, double flowScale)
		{
			this(original.refObj, original.refObjDesc, original.baseGeom, original.times, original.dps, original.flow0s, original.flow1s,
					dpScale, flowScale);
		}
	}

	/**
	 * Reads the results database beside the project file (same base name, extension extn) for
	 * every path of the project that refers to a FlowPath and has results. If a SQLException occurs,
	 * the stack trace is printed and the paths read before it are kept.
	 */
	public static List<LineSegData> getLineSegsResults(PrjData inputData, File prjFile, String extn)
	{
		final List<LineSegData> paths = new ArrayList<>();

		final String baseName = FilenameUtils.getBaseName( prjFile.getPath() );
		final File f = new File(prjFile.getParentFile(), baseName + extn);

		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
			PreparedStatement stmt = connection.prepareStatement(
					  "SELECT T.Time, LP.dP, LP.Flow0, LP.Flow1\n"
					+ "FROM LINKPATHDATA AS LP\n"
					+ "LEFT JOIN TIME AS T ON LP.TimeID = T.TimeID\n"
					+ "WHERE LP.PathNumber = ?\n"
					+ "ORDER BY T.Time;\n"))
		{
			stmt.setQueryTimeout(1);
			for(final PrjData.AirFlowPath path : inputData.airFlowPathList)
			{
				final LineSegData data = getPathData(path, stmt);
				if (data != null) paths.add(data);
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		if (paths.isEmpty()) return Collections.emptyList();

		return normalize(paths);
	}

	/**
	 * One scale for all pressures and one for all flows (both directions), so the arrows of all
	 * paths stay comparable: the largest absolute value plots as 1. All zero gives a scale of 1.
	 */
	private static List<LineSegData> normalize(List<LineSegData> unscaled)
	{
		double dpMax = 0, flowMax = 0;
		for(final LineSegData path : unscaled)
		{
			for(double dp : path.dps) dpMax = Math.max(dpMax, Math.abs(dp));
			for(double flow : path.flow0s) flowMax = Math.max(flowMax, Math.abs(flow));
			for(double flow : path.flow1s) flowMax = Math.max(flowMax, Math.abs(flow));
		}
		final double dpScale = (dpMax != 0) ? 1 / dpMax : 1;
		final double flowScale = (flowMax != 0) ? 1 / flowMax : 1;

		final List<LineSegData> scaled = new ArrayList<>(unscaled.size());
		for(final LineSegData path : unscaled)
		{ scaled.add( new LineSegData(path, dpScale, flowScale) ); }
		return scaled;
	}

	/**
	 * Null when the project path does not refer to a FlowPath or has no result rows; the caller
	 * skips nulls.
	 */
	private static LineSegData getPathData(PrjData.AirFlowPath pathPrj, PreparedStatement stmt) throws SQLException
	{
		if(!(pathPrj.refObj instanceof FlowPath fp)) return null;

		final ArrayList<Double> times = new ArrayList<>();
		final ArrayList<Double> dps = new ArrayList<>();
		final ArrayList<Double> flow0s = new ArrayList<>();
		final ArrayList<Double> flow1s = new ArrayList<>();

		stmt.setInt(1, pathPrj.nr);
		try(ResultSet rs = stmt.executeQuery())
		{
			while( rs.next() )
			{
				times.add(rs.getDouble(1));
				dps.add(rs.getDouble(2));
				flow0s.add(rs.getDouble(3));
				flow1s.add(rs.getDouble(4));
			}
		}
		if (times.isEmpty()) return null;

		return new LineSegData(pathPrj, pathPrj.vntsDesc, getPathBaseGeom(fp),
			ArrayUtils.toPrimitive(times.toArray(new Double[0])),
			ArrayUtils.toPrimitive(dps.toArray(new Double[0])),
			ArrayUtils.toPrimitive(flow0s.toArray(new Double[0])),
			ArrayUtils.toPrimitive(flow1s.toArray(new Double[0])),
			1, 1);
	}

	/**
	 * A ray of length 1 at the path's start point along which positive flow goes, i.e. from the
	 * first zone of the path's direction to the second: through the wall for a wall path, up or
	 * down for a path in a floor or ceiling.
	 */
	private static Ray3d getPathBaseGeom(FlowPath fp)
	{
		final Point3d loc = new Point3d(fp.get(FlowPath.START_LOCATION));
		final Pair<ISchematicRoom, ISchematicRoom> zones = fp.getZonesByDirection();

		final Optional<Vector3d> interior = fp.isVerticalPath() ? Optional.empty() : fp.getWallInteriorNormal();
		if (interior.isPresent())
		{
			// out of the start room, which is the first zone unless the direction is reversed
			final Vector3d dir = new Vector3d(interior.get());
			dir.negate();
			if (zones.v1 != fp.get(FlowPath.START_COMP)) dir.negate();
			dir.normalize();
			return new Ray3d(loc, dir, 1);
		}

		// An ambient side lies opposite the room, across the path.
		final double zFrom = getCenterZ(zones.v1), zTo = getCenterZ(zones.v2);
		final double from = Double.isNaN(zFrom) ? 2 * loc.z - zTo : zFrom;
		final double to = Double.isNaN(zTo) ? 2 * loc.z - zFrom : zTo;
		return new Ray3d(loc, new Vector3d(0, 0, to >= from ? 1 : -1), 1);
	}

	/** Height of the middle of the zone; NaN for ambient. */
	private static double getCenterZ(ISchematicRoom zone)
	{
		if (zone == null || zone == FlowPath.AMBIENT_ZONE) return Double.NaN;
		final AABox bounds = zone.getBounds();
		return bounds != null && bounds.isValid() ? bounds.getCenter().z : Double.NaN;
	}
}
