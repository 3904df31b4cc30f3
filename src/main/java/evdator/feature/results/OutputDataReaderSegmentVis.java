/*
 * Reads per-segment time series of pressure difference and flow from the SQLite results file, plus
 * a density for each row taken from the upstream junction at that time. getSegmentResults opens
 * the file beside the project file and calls getSegmentData for each project segment on one shared
 * statement. For each segment row, a second query on its own statement fetches the junction
 * density. Unlike the junction reader, no scaling is applied. An SQLException is printed, and the
 * segments read so far are returned.
 */
package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import evdator.feature.ducts.Segment;
import evdator.io.contamx.PrjData;

/**
 * Utility class for reading data from CONTAMX for vis purposes
 *
 */
public class OutputDataReaderSegmentVis
{
	/**
	 * Immutable result record for one segment; times, dps, flows and flowDensities are parallel,
	 * one entry per result row.
	 */
	public static class SegmentData
	{
		public final PrjData.Segment refObj;
		public final String refObjDesc;
		
		//time series
		public final double[] times;
		public final double[] dps;
		public final double[] flows;
		/**
		 * Density of the upstream junction at the row's time, or 0 when no matching junction row
		 * exists.
		 */
		public final double[] flowDensities;
		
		public SegmentData(PrjData.Segment refObj, String refObjDesc, 
				double[] times, double[] dps, double[] flows, double[] flowDensities
				)
		{
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.times = times;
			this.dps = dps;
			this.flows = flows;
			this.flowDensities = flowDensities;
		}
	}

	public static List<SegmentData> getSegmentResults(PrjData inputData, File prjFile, String extn)
	{
		final List<SegmentData> zones = new ArrayList<>();

        final String baseName = FilenameUtils.getBaseName( prjFile.getPath() );
        final File f = new File(prjFile.getParentFile(), baseName + extn);

		// The file is resolved as in the junction reader: the project folder, the project base
		// name, then extn.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			Statement segmentStatement = connection.createStatement();
			segmentStatement.setQueryTimeout(1);  // set timeout to 1 sec.
			
			for(final PrjData.Segment segment : inputData.segmentList)
			{
				final SegmentData data = getSegmentData(segment, connection, segmentStatement);
				if (data != null) zones.add(data);
			}
		}
		catch(SQLException e){ e.printStackTrace(); }
	
		return zones;
	}

	private static SegmentData getSegmentData(PrjData.Segment segment, Connection connection, Statement segmentStatement) throws SQLException
	{
		// Project segments whose reference object is not a ducts Segment are skipped with null.
		if(!(segment.refObj instanceof Segment segObj)) return null;
		
		// Type 1 limits the link rows to the segment itself; columns are time, dP and Flow0, read
		// in that order below.
		final String segmentQuery = String.format(
				  "SELECT T.Time, LDD.dP, LDD.Flow0\n"
				+ "FROM LINKDUCTINFO as LDI\n"
				+ "LEFT JOIN LINKDUCTDATA AS LDD ON LDD.DuctLinkNumber = LDI.DuctLinkNumber\n"
				+ "LEFT JOIN TIME AS T ON LDD.TimeID = T.TimeID\n"
				+ "WHERE LDI.DuctLinkNumber = %1$d AND LDI.Type = 1;\n"
				, segment.nr);

		final ArrayList<Double> times = new ArrayList<>();
		final ArrayList<Double> dps = new ArrayList<>();
		final ArrayList<Double> flows = new ArrayList<>();
		final ArrayList<Double> flowDensities = new ArrayList<>();
		
		try(ResultSet segmentQResults = segmentStatement.executeQuery(segmentQuery) )
		{
			while( segmentQResults.next() )
			{
				final double time = segmentQResults.getDouble(1);
				final double dp = segmentQResults.getDouble(2);
				final double flow = segmentQResults.getDouble(3);
				
				// The sign of the flow picks the upstream end: flow of 0 or more uses pjn,
				// negative flow uses pjm.
				final double flowDensity;
				{
					//density is taken from the upstream junction
					final int flowJunc = (flow >= 0) ? segment.pjn : segment.pjm;
					
					// A separate statement is required because re-executing on segmentStatement
					// would close segmentQResults, which is still being iterated.
					Statement junctionStatement = connection.createStatement();
					junctionStatement.setQueryTimeout(1);  // set timeout to 1 sec.
					//locale-independent formatting so the time is a valid SQL number
					final String juncQuery = String.format(Locale.ROOT,
							  "SELECT T.Time, NDF.Density\n"
							+ "FROM NODEDUCTFLOWDATA AS NDF\n"
							+ "LEFT JOIN TIME AS T ON NDF.TimeID = T.TimeID\n"
							+ "WHERE NDF.DuctNodeNumber == %1$d AND T.Time == %2$f;\n"
							, flowJunc, time);
					
					// Stays 0 when no node row matches. The time is written with %f at six
					// decimals, so 3600.0 is compared as 3600.000000; only the first matching row
					// is read.
					double flowDens = 0;
					// Naming junctionStatement in the resource list closes it together with its
					// result set after each row.
					try(junctionStatement; ResultSet junctionQResults = junctionStatement.executeQuery(juncQuery) )
					{
						if( junctionQResults.next() )
						{ flowDens = junctionQResults.getDouble(2); }
					}
					flowDensity = flowDens;
				}

				times.add(time);
				dps.add(dp);
				flows.add(flow);
				flowDensities.add(flowDensity);
			}
		}
		
		// A segment with no rows still produces a record with empty arrays.
		return new SegmentData(segment, segObj.getName(),
				ArrayUtils.toPrimitive(times.toArray(new Double[0])),
				ArrayUtils.toPrimitive(dps.toArray(new Double[0])),
				ArrayUtils.toPrimitive(flows.toArray(new Double[0])),
				ArrayUtils.toPrimitive(flowDensities.toArray(new Double[0]))
		);
	}
}
