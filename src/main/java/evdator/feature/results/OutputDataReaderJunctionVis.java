/*
 * Reads per-junction time series from a SQLite results file beside the project file and prepares
 * them for drawing. getJunctionResults opens one connection and one statement, then runs
 * getJunctionData for each project junction. getJunctionData queries temperature, pressure and
 * density for every time step, adds flow only for terminals, and gets a unit-length ray from
 * getJuncBaseGeom. normalize then finds the largest absolute flow across all collected junctions
 * and re-wraps each record with that shared scale, leaving the arrays untouched. An SQLException
 * is printed and not rethrown, so junctions read before the failure are still normalized and
 * returned.
 */
package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import thunderheadeng.geometry.Ray3d;

import evdator.feature.ducts.DuctsUtil;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.Segment;
import evdator.io.contamx.PrjData;

public class OutputDataReaderJunctionVis
{
	/**
	 * Immutable result record for one junction; the five arrays are parallel, with one entry per
	 * result row at the same index.
	 */
	public static class JunctionData
	{
		public final PrjData.Junction refObj;
		public final String refObjDesc;
		
		public final Ray3d baseGeom;
		
		//time series
		public final double[] times;
		public final double[] flows;
		public final double[] temperatures;
		public final double[] pressures;
		public final double[] densities;

		/**
		 * Multiplier that maps flows into the -1 to 1 plot range. It is 1 from the primary
		 * constructor and 1 / max|flow| after normalize.
		 */
		public final double scaleFactorFlow;
		
		public JunctionData(PrjData.Junction refObj, String refObjDesc, Ray3d baseGeom, 
				double[] times, double[] flows, double[] temperatures, double[] pressures, double[] densities)
		{
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.baseGeom = baseGeom;
			this.times = times;
			this.flows = flows;
			this.temperatures = temperatures;
			this.pressures = pressures;
			this.densities = densities;
			this.scaleFactorFlow = 1;
		}

		/**
		 * Shares the original's array references rather than copying them and changes only the
		 * flow scale.
		 */
		public JunctionData(JunctionData original, double flowScale)
		{
			this.refObj = original.refObj;
			this.refObjDesc = original.refObjDesc;
			this.baseGeom = original.baseGeom;
			this.times = original.times;
			this.flows = original.flows;
			this.temperatures = original.temperatures;
			this.pressures = original.pressures;
			this.densities = original.densities;
			this.scaleFactorFlow = flowScale;
		}
	}
	
	public static List<JunctionData> getJunctionResults(PrjData inputData, File prjFile, String extn)
	{
		final List<JunctionData> junctions = new ArrayList<>();

        // The result file sits in the project's folder under the project's base name plus extn, so
        // "dir/house.prj" with ".sqlite3" reads "dir/house.sqlite3"; extn must carry its own dot.
        final String baseName = FilenameUtils.getBaseName( prjFile.getPath() );
        final File f = new File(prjFile.getParentFile(), baseName + extn);
        
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			// A single statement serves every junction; getJunctionData reads and closes each
			// result set before the next query runs on it.
			Statement stmt = connection.createStatement();
			//Junctions
			stmt.setQueryTimeout(1);  // set timeout to 1 sec.
			for(final PrjData.Junction junc : inputData.junctionList)
			{
				final JunctionData data = getJunctionData(junc, connection, stmt);
				// A null result means the project junction had no Junction reference object, and
				// it is dropped.
				if (data != null) junctions.add(data);
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	
		// An empty list skips normalize, so a file with no junctions yields no scaled records.
		if (junctions.isEmpty()) return Collections.emptyList();
		
		return normalize(junctions);
	}

	private static List<JunctionData> normalize(List<JunctionData> unscaled)
	{
		double flow0Max = -Double.MAX_VALUE;

		//
		//NOTE: all underlying arrays have the same size/indexing. pick & choose as we need.
		//
		
		//calculate the largest absolute flow over all junctions and timesteps.
		for(final JunctionData junc : unscaled)
		{
			for(double flow0 : junc.flows)
			{
				// Example: flows {-4, 2} on one junction and {3} on another give a maximum of 4,
				// so the scale is 0.25 and -4 plots at -1.
				flow0Max = Math.max(flow0Max, Math.abs(flow0));
			}
		}
		
		//
		//calculate the scale factor(s) for the data.
		//assume desired plot is -1 to 1.
		//
		final double flow0Scale = (flow0Max != 0) ? 1 / flow0Max : 1;

		//
		//construct a new list with the scaled junction data.
		//
		final List<JunctionData> scaled = new ArrayList<>(unscaled.size());
		
		// When every flow is zero the scale stays 1, which avoids dividing by zero; every record
		// receives the same factor so relative sizes between junctions are kept.
		for(final JunctionData juncData : unscaled)
		{ scaled.add( new JunctionData(juncData, flow0Scale) ); }
		
		return scaled;
	}

	private static JunctionData getJunctionData(PrjData.Junction juncPrj, Connection connection, Statement stmt) throws SQLException
	{
		// Only project junctions whose reference object is a ducts Junction produce data; the
		// pattern variable supplies the name and the location.
		if(!(juncPrj.refObj instanceof Junction juncObj)) return null;

		final Ray3d baseGeom = getJuncBaseGeom(juncObj);
		
		// Any nonzero jtype counts as a terminal, and only terminals get a flow column; other
		// junctions record 0 flow for every row.
		final boolean isTerminal = juncPrj.jtype != 0; //exchange type
		
		final String query;
		if (isTerminal)
		{
			// Matches the node's rows to its Type 2 link by node number and keeps only link rows
			// with the same TimeID, so each row pairs one time step's nodal state with that step's
			// Flow0; columns are time, temperature, pressure, density, flow.
			query = String.format(
					  "SELECT T.Time, NDF.Temperature, NDF.Pressure, NDF.Density, LDD.Flow0\n"
					+ "FROM NODEDUCTFLOWDATA AS NDF\n"
					+ "LEFT JOIN LINKDUCTINFO as LDI ON LDI.DuctNumber = NDF.DuctNodeNumber\n"
					+ "LEFT JOIN LINKDUCTDATA AS LDD ON LDD.DuctLinkNumber = LDI.DuctLinkNumber\n"
					+ "LEFT JOIN TIME AS T ON T.TimeID = NDF.TimeID\n"
					+ "WHERE NDF.DuctNodeNumber =  %1$d AND LDI.Type = 2 AND LDD.TimeID = NDF.TimeID;\n", 
					juncPrj.nr, juncPrj.jtype);
		}
		else 
		{
			// Non-terminal junctions need only nodal state, so this query returns just the first
			// four columns.
			query = String.format(
					  "SELECT T.Time, NDF.Temperature, NDF.Pressure, NDF.Density\n"
					+ "FROM NODEDUCTFLOWDATA AS NDF\n"
					+ "LEFT JOIN TIME AS T ON NDF.TimeID = T.TimeID\n"
					+ "WHERE NDF.DuctNodeNumber == %1$d;\n",
					juncPrj.nr);
		}
		
		final ArrayList<Double> times = new ArrayList<>();
		final ArrayList<Double> flows = new ArrayList<>();
		final ArrayList<Double> temperatures = new ArrayList<>();
		final ArrayList<Double> pressures = new ArrayList<>();
		final ArrayList<Double> densities = new ArrayList<>();
		
		try(ResultSet rs = stmt.executeQuery(query) )
		{
			while( rs.next() )
			{
				// Column indices follow the SELECT order; per JDBC, getDouble yields 0 for an SQL
				// NULL, such as a missing TIME row in the left join.
				final double time = rs.getDouble(1);
				final double temperature = rs.getDouble(2);
				final double pressure = rs.getDouble(3);
				final double density = rs.getDouble(4);
				final double flow = (isTerminal) ? rs.getDouble(5) : 0; //column 5 is flow, if the node is a terminal
				
				times.add(time);
				flows.add(flow);
				temperatures.add(temperature);
				pressures.add(pressure);
				densities.add(density);
			}
		}
		
		// Every row appends once to each list, so all arrays share one length; a junction with no
		// rows still yields a record with empty arrays.
		return new JunctionData(juncPrj, juncObj.getName(), baseGeom,
			ArrayUtils.toPrimitive(times.toArray(new Double[0])),
			ArrayUtils.toPrimitive(flows.toArray(new Double[0])),
			ArrayUtils.toPrimitive(temperatures.toArray(new Double[0])),
			ArrayUtils.toPrimitive(pressures.toArray(new Double[0])),
			ArrayUtils.toPrimitive(densities.toArray(new Double[0]))
		);
	}

	/**
	 * The ray always has length 1. Its direction is the connected segment's flow direction
	 * relative to this junction, or +Z when no segment is found.
	 */
	private static Ray3d getJuncBaseGeom(Junction junc)
	{
		Point3d juncLoc = junc.getLocation();
		double len = 1;
		
		final Optional<Segment> segQuery = DuctsUtil.getSegmentFromTerminal(junc);
		
		if(segQuery.isPresent())
		{
			final Segment segment = segQuery.get();
			final Vector3d flowDir = segment.getRelativeFlowDirection(junc);

			return new Ray3d(juncLoc, flowDir, len);
		}
		else //no connected segment: default to an upward direction.
		{ return new Ray3d(juncLoc, new Vector3d(0, 0, 1), len); }
	}
}
