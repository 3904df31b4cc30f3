package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.io.contamx.PrjData;
import evdator.util.Sqlite3Util;

/**
 * Reads the zone results of a run: temperature, pressure and density (NODEZONEFLOWDATA) and, when
 * contaminants were simulated, the concentration of each (NODEZONECCDATA).
 */
public class OutputDataReaderZoneVis
{
	/**
	 * One zone's results. All arrays are index-aligned by time step; concentrations are by species
	 * name (kg/kg).
	 */
	public static class ZoneData
	{
		public final PrjData.Zone refObj;
		public final String refObjDesc;

		//time series
		public final double[] times;
		public final double[] temperatures;
		public final double[] pressures;
		public final double[] densities;
		public final Map<String, double[]> concentrations;

		public ZoneData(PrjData.Zone refObj, String refObjDesc,
				double[] times, double[] temperatures, double[] pressures, double[] densities, Map<String, double[]> concentrations)
		{
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.times = times;
			this.temperatures = temperatures;
			this.pressures = pressures;
			this.densities = densities;
			this.concentrations = concentrations;
		}
	}

	/**
	 * Reads the results database beside the project file (same base name, extension extn) for
	 * every zone of the project that refers to a room and has results. If a SQLException occurs,
	 * the stack trace is printed and the zones read before it are kept.
	 */
	public static List<ZoneData> getZoneResults(PrjData inputData, File prjFile, String extn)
	{
		final List<ZoneData> zones = new ArrayList<>();

		final String baseName = FilenameUtils.getBaseName( prjFile.getPath() );
		final File f = new File(prjFile.getParentFile(), baseName + extn);

		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			// Concentrations are joined only when their table exists, matched on time and zone.
			final String query = Sqlite3Util.tableExists(connection, "NODEZONECCDATA")
				? "SELECT T.Time, NZ.Temperature, NZ.Pressure, NZ.Density, NZC.*\n"
					+ "FROM NODEZONEFLOWDATA AS NZ\n"
					+ "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n"
					+ "LEFT JOIN NODEZONECCDATA AS NZC ON NZC.TimeID = NZ.TimeID AND NZC.ZoneNumber = NZ.ZoneNumber\n"
					+ "WHERE NZ.ZoneNumber = ?\n"
					+ "ORDER BY T.Time;\n"
				: "SELECT T.Time, NZ.Temperature, NZ.Pressure, NZ.Density\n"
					+ "FROM NODEZONEFLOWDATA AS NZ\n"
					+ "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n"
					+ "WHERE NZ.ZoneNumber = ?\n"
					+ "ORDER BY T.Time;\n";
			try (PreparedStatement stmt = connection.prepareStatement(query))
			{
				stmt.setQueryTimeout(1);
				for(final PrjData.Zone zone : inputData.zoneList)
				{
					final ZoneData data = getZoneData(inputData, zone, stmt);
					if (data != null) zones.add(data);
				}
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		return zones;
	}

	/**
	 * Null when the project zone does not refer to a room or has no result rows. Concentration
	 * columns C&lt;k&gt; are named after the species of contaminant k.
	 */
	private static ZoneData getZoneData(PrjData inputData, PrjData.Zone zonePrj, PreparedStatement stmt) throws SQLException
	{
		if(!(zonePrj.refObj instanceof ISchematicRoom room)) return null;

		final ArrayList<Double> times = new ArrayList<>();
		final ArrayList<Double> temperatures = new ArrayList<>();
		final ArrayList<Double> pressures = new ArrayList<>();
		final ArrayList<Double> densities = new ArrayList<>();
		final Map<String, List<Double>> concentrations = new LinkedHashMap<>();

		stmt.setInt(1, zonePrj.nr);
		try(ResultSet rs = stmt.executeQuery())
		{
			// column index by species name
			final Map<String, Integer> ccColumns = new LinkedHashMap<>();
			final ResultSetMetaData meta = rs.getMetaData();
			for (int i = 5; i <= meta.getColumnCount(); ++i)
			{
				final String label = meta.getColumnLabel(i);
				if (!label.matches("C\\d+")) continue;
				final int contaminant = Integer.parseInt(label.substring(1));
				if (contaminant >= inputData.contaminantsList.size()) continue;
				final PrjData.Species species = inputData.findSpeciesNr(inputData.contaminantsList.get(contaminant));
				if (species == null) continue;
				ccColumns.put(species.name, i);
				concentrations.put(species.name, new ArrayList<>());
			}

			while( rs.next() )
			{
				times.add(rs.getDouble(1));
				temperatures.add(rs.getDouble(2));
				pressures.add(rs.getDouble(3));
				densities.add(rs.getDouble(4));
				for (Map.Entry<String, Integer> cc : ccColumns.entrySet())
					concentrations.get(cc.getKey()).add(rs.getDouble(cc.getValue()));
			}
		}
		if (times.isEmpty()) return null;

		final Map<String, double[]> ccArrays = new LinkedHashMap<>();
		concentrations.forEach((name, vals) -> ccArrays.put(name, ArrayUtils.toPrimitive(vals.toArray(new Double[0]))));
		return new ZoneData(zonePrj, room.getName(),
			ArrayUtils.toPrimitive(times.toArray(new Double[0])),
			ArrayUtils.toPrimitive(temperatures.toArray(new Double[0])),
			ArrayUtils.toPrimitive(pressures.toArray(new Double[0])),
			ArrayUtils.toPrimitive(densities.toArray(new Double[0])),
			ccArrays);
	}
}
