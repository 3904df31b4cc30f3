/*
 * Loads the output of one simulation run into a DataNode tree. The run's files sit beside the
 * project file and share its base name. loadSimulationOutput first adds the project and log text;
 * for a nonzero run code it stops there. Otherwise it adds the text outputs, a text dump of the
 * SQLite results database, and visualisation leaves for flow paths, zones, junctions and segments,
 * which helper readers build. Along the way, appendMergedFlows appends link path and node zone
 * rows, tagged with the run name, to two caller-supplied MergedData tables. initSqlite prepares
 * SQLite before any connection is opened.
 */
package evdator.feature.results;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.Segment;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;
import evdator.util.Sqlite3Util;

public class OutputDataReader {

    /**
     * Prepares the SQLite library, passing the application data directory when an Application
     * instance exists and null otherwise.
     */
    private static final void initSqlite() {
        File sqlTmpDir = null;
        if (Application.getApp() != null) {
            sqlTmpDir = new File(Application.getApp().getAppDataDir());
        }
        evdator.util.Sqlite3Util.initWithFallback(sqlTmpDir);
    }

    /**
     * Builds one SimulationRoot named after the project file's base name. code is the run's exit
     * code; it is stored on the log node, and any value other than 0 returns right after the
     * project and log nodes. An IOException, including FileNotFoundException for a missing output
     * file, is printed and ends loading at that step. The root returned then holds only the nodes
     * added before the failure.
     */
    public static DataNode.SimulationRoot loadSimulationOutput(PrjData inputData, File prjFile, int code, DataNode.MergedData linkPathData, DataNode.MergedData nodeZoneFlowData) {
        // Must run before the SQLite connections opened further down.
        initSqlite();

        DataNode.SimulationRoot root = new DataNode.SimulationRoot(FilenameUtils.getBaseName(prjFile.getPath()), prjFile.getPath(), inputData);
        try {
            // input file
            root.add(createTextDataNode(Intl.intl("Input File (PRJ)"), prjFile, ".prj"));

            // xlog file
            root.add(createXlogDataNode(Intl.intl("Log File (XLOG)"), prjFile, ".xlog", code));

            // For a nonzero code, no further files are read, so the caller gets only the input and
            // log nodes.
            if (code != 0) {
                return root;
            }

            // flow files
            root.add(createTextDataNode(Intl.intl("Link Flows (LFR)"), prjFile, ".lfr"));
            root.add(createTextDataNode(Intl.intl("Node Flows (NFR)"), prjFile, ".nfr"));
            // The concentration file is read only when inputData.nn is greater than 0; when it is
            // read and missing, the whole remaining load stops.
            if (inputData.nn > 0) {
                root.add(createTextDataNode(Intl.intl("Node Concentrations (NCR)"), prjFile, ".ncr"));
            }
            root.add(createTextDataNode(Intl.intl("Cross Reference (XRF)"), prjFile, ".xrf"));

            // SQL data
            root.add(createSqliteDataNode(Intl.intl("Data Tables (SQLITE3)"), prjFile, ".sqlite3"));
            // The root's name, the project base name, becomes the id column, so rows from
            // different runs stay apart in the merged tables.
            appendMergedFlows(inputData, prjFile, ".sqlite3", root.getName(), linkPathData, nodeZoneFlowData);

            // visualization data
            DataNode.VisRoot pathVisRoot = new DataNode.VisRoot(Intl.intl("Path Data"));
            root.add(pathVisRoot);
            DataNode.ZoneVisRoot zoneVisRoot = new DataNode.ZoneVisRoot(Intl.intl("Zone Data"));
            root.add(zoneVisRoot);
            DataNode.DuctVisRoot ductVisRoot = new DataNode.DuctVisRoot(Intl.intl("Duct Data"));
            root.add(ductVisRoot);

            // airflow paths
            List<OutputDataReaderVis.LineSegData> lineSegPairs = OutputDataReaderVis.getLineSegsResults(inputData, prjFile, ".sqlite3");
            // Each line segment becomes a pair of its FlowPath and a VisLeaf with two arrows from
            // the same origin along the base direction. One arrow is scaled by the
            // pressure-difference factor and the other by the primary-flow factor. For example,
            // direction (1, 0, 0) with factor 2.5 gives (2.5, 0, 0).
            lineSegPairs.stream()
                    .map((lineSeg) -> {
                        Unit udp = SI.PASCAL;
                        Unit uflow0 = SI.KILOGRAM.divide(SI.SECOND);
                        // Copied before scaling, so the base direction shared by both arrows is
                        // left unchanged.
                        javax.vecmath.Vector3d dpVec = new javax.vecmath.Vector3d(lineSeg.baseGeom.dir);
                        dpVec.scale(lineSeg.scaleFactorDp);
                        javax.vecmath.Vector3d flow0Vec = new javax.vecmath.Vector3d(lineSeg.baseGeom.dir);
                        flow0Vec.scale(lineSeg.scaleFactorFlow0);
                        return new Pair(
                                lineSeg.refObj.refObj,
                                new DataNode.VisLeaf(lineSeg.refObjDesc, lineSeg.times, lineSeg.dps, lineSeg.flow0s, lineSeg.flow1s, udp, lineSeg.baseGeom.origin, dpVec, uflow0, lineSeg.baseGeom.origin, flow0Vec));
                    })
                    .forEach((pair) -> {
                        // The casts require the helper's reference object to be a FlowPath and the
                        // built value to be an ObjectLeaf; otherwise a ClassCastException is
                        // thrown.
                        pathVisRoot.addLeaf(((FlowPath) pair.v1), ((DataNode.ObjectLeaf) pair.v2));
                    });

            // zones
            List<OutputDataReaderZoneVis.ZoneData> zones = OutputDataReaderZoneVis.getZoneResults(inputData, prjFile, ".sqlite3");
            for (OutputDataReaderZoneVis.ZoneData zone: zones) {
                Unit utemperature = SI.KELVIN;
                Unit upressure = SI.PASCAL;
                Unit udensity = SI.KILOGRAM.divide(SI.METER.pow(3));
                // Zone leaves carry temperatures in kelvin, pressures in pascals and densities in
                // kg/m³, plus the concentrations as the helper returns them.
                zoneVisRoot.addLeaf((SchematicRoom) zone.refObj.refObj,
                        new DataNode.ZoneVisLeaf(zone.refObjDesc, zone.times, utemperature, zone.temperatures, upressure, zone.pressures, udensity, zone.densities, zone.concentrations));
            }

            // junction data
            List<OutputDataReaderJunctionVis.JunctionData> junctions = OutputDataReaderJunctionVis.getJunctionResults(inputData, prjFile, ".sqlite3");
            for (OutputDataReaderJunctionVis.JunctionData junc: junctions) {
                Unit uFlow = SI.KILOGRAM.divide(SI.SECOND);
                Unit uVelocity = SI.METER.divide(SI.SECOND);
                Unit uTemperature = SI.KELVIN;
                Unit uPressure = SI.PASCAL;
                Unit uDensity = SI.KILOGRAM.divide(SI.METER.pow(3));
                // Copied, then scaled by the flow factor, in the same way as the path arrows.
                javax.vecmath.Vector3d flowVec = new javax.vecmath.Vector3d(junc.baseGeom.dir);
                flowVec.scale(junc.scaleFactorFlow);
                ductVisRoot.addLeaf((Junction) junc.refObj.refObj, new DataNode.JunctionVisLeaf(junc.refObjDesc, junc.times, junc.flows, junc.temperatures, junc.pressures, junc.densities, uFlow, uVelocity, uTemperature, uPressure, uDensity, junc.baseGeom.origin, flowVec));
            }

            // segments
            List<OutputDataReaderSegmentVis.SegmentData> segments = OutputDataReaderSegmentVis.getSegmentResults(inputData, prjFile, ".sqlite3");
            for (OutputDataReaderSegmentVis.SegmentData seg: segments) {
                Unit uPressure = SI.PASCAL;
                Unit uFlow = SI.KILOGRAM.divide(SI.SECOND);
                Unit uDensity = SI.KILOGRAM.divide(SI.METER.pow(3));
                ductVisRoot.addLeaf(((Segment) seg.refObj.refObj), new DataNode.SegmentVisLeaf(seg.refObjDesc, seg.times, seg.dps, seg.flows, seg.flowDensities, uPressure, uFlow, uDensity));
            }
        } catch (IOException e) {
            // Only printed; the partly filled root is still returned below.
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Reads the file named base name plus extn beside the project file as text in the platform
     * default charset. A missing file throws FileNotFoundException, which stops loading in the
     * caller's try block.
     */
    private static DataNode createTextDataNode(String name, File prjFile, String extn) throws IOException {
        String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        File f = new File(prjFile.getParentFile(), baseName + extn);
        if (f.exists()) {
            return new DataNode.TextData(name, f.getPath(), FileUtils.readFileToString(f, Charset.defaultCharset()));
        } else {
            throw new FileNotFoundException(f.getPath());
        }
    }

    /**
     * Same lookup as createTextDataNode, but the node also keeps the run code.
     */
    private static DataNode createXlogDataNode(String name, File prjFile, String extn, int code) throws IOException {
        String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        File f = new File(prjFile.getParentFile(), baseName + extn);
        if (f.exists()) {
            return new DataNode.XLogData(name, f.getPath(), FileUtils.readFileToString(f, Charset.defaultCharset()), code);
        } else {
            throw new FileNotFoundException(f.getPath());
        }
    }

    /**
     * Runs one query against the database beside the project file and converts the result to a
     * DataTable. An SQL error is printed, and DataTable.EMPTY is returned instead of throwing.
     */
    private static DataTable loadSqliteTable(File prjFile, String extn, String query) {
        String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        File f = new File(prjFile.getParentFile(), baseName + extn);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {

            Statement stmt = connection.createStatement();
            // JDBC timeouts are in seconds, so a query that runs longer than one second fails with
            // an SQLException.
            stmt.setQueryTimeout(1);
            DataTable table;
            try (ResultSet rs = stmt.executeQuery(query)) {
                table = DataTable.fromSqlResultSet(rs);
            }

            return table;
        } catch (SQLException e) {
            e.printStackTrace();
            return DataTable.EMPTY;
        }
    }

    /**
     * Reads two joined queries from the results database and appends each, reshaped, to the
     * matching MergedData. Both get the same layout: id (the run name), then the path or zone
     * name, then the time and the remaining data columns. An SQL error is printed and ends the
     * method, so link path rows may already be appended when node rows are not.
     */
    private static void appendMergedFlows(PrjData inputData, File prjFile, String extn, String id, DataNode.MergedData linkPathData, DataNode.MergedData nodeZoneFlowData) {
        String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        File f = new File(prjFile.getParentFile(), baseName + extn);
             try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
                 Statement stmt = connection.createStatement();
                 stmt.setQueryTimeout(1);

                 {
                     // The left join puts the time in seconds for each TimeID in the first column.
                     String linkPathQuery = "SELECT T.Time AS \"Time (s)\", LP.*\n" +
                             "FROM LINKPATHDATA AS LP\n" +
                             "LEFT JOIN TIME AS T ON LP.TimeID = T.TimeID;\n";

                     try (ResultSet rs = stmt.executeQuery(linkPathQuery)) {
                         DataTable dt = DataTable.fromSqlResultSet(rs);
                         Map<Integer, String> nameMap = new HashMap<>();
                         inputData.airFlowPathList.forEach((afp) -> {
                             nameMap.put(afp.nr, afp.vntsDesc);
                         });
                         String[] names = new String[dt.data.length];
                         for (int i = 0; i < names.length; ++i) {
                             // Column 2 is read as the path number: Time is column 0 and the
                             // LINKPATHDATA columns follow, so this relies on that table's column
                             // order. A number missing from the project's path list fails the
                             // assert when assertions are enabled; otherwise it leaves a null
                             // name.
                             int nr = Integer.parseInt(dt.data[i][2]);
                             assert nameMap.containsKey(nr);
                             names[i] = nameMap.get(nr);
                         }
                         // TimeID and PathNumber are dropped because the time and the name replace
                         // them. For example, a row for path 5 at 60 s becomes the run name, the
                         // description of path 5, 60.0, then the remaining LINKPATHDATA columns.
                         dt = dt.filterColumns((name) -> !name.equals("TimeID") && !name.equals("PathNumber"))
                             .addColumn(0, "id", id)
                             .addColumn(1, "PathName", names);

                         linkPathData.appendData(dt);
                     }
                 }

                 {
                     String nodeDataQuery;
                     // Concentration columns are joined only when NODEZONECCDATA exists, matched
                     // on both time and zone number.
                     if (Sqlite3Util.tableExists(connection, "NODEZONECCDATA")) {
                         nodeDataQuery = "SELECT T.Time as \"Time (s)\", NZ.*, NZC.*\n" +
                                 "FROM NODEZONEFLOWDATA AS NZ\n" +
                                 "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n" +
                                 "LEFT JOIN NODEZONECCDATA AS NZC ON NZ.TimeID == NZC.TimeID AND NZ.ZoneNumber == NZC.ZoneNumber;\n";
                     } else {
                         nodeDataQuery = "SELECT T.Time as \"Time (s)\", NZ.*\n" +
                                 "FROM NODEZONEFLOWDATA AS NZ\n" +
                                 "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID;\n";
                     }

                     try (ResultSet rs = stmt.executeQuery(nodeDataQuery)) {
                         DataTable dt = DataTable.fromSqlResultSet(rs);
                         Map<Integer, String> nameMap = new HashMap<>();
                         inputData.zoneList.forEach((zone) -> {
                             nameMap.put(zone.nr, zone.name);
                         });
                         String[] names = new String[dt.data.length];
                         for (int i = 0; i < names.length; ++i) {
                             // As with paths, column 2 is read as the zone number, which relies on
                             // NODEZONEFLOWDATA's column order.
                             int nz = Integer.parseInt(dt.data[i][2]);
                             assert nameMap.containsKey(nz);
                             names[i] = nameMap.get(nz);
                         }
                         dt = dt.filterColumns((name) -> !name.equals("TimeID") && !name.equals("ZoneNumber"))
                                 .addColumn(0, "id", id)
                                 .addColumn(1, "ZoneName", names);

                         // Renames headers of the form C followed by an integer, in place in
                         // dt.headers. For example, C2 takes entry 2 of the project's contaminant
                         // list, looks up that species and becomes "<species name> Concentration
                         // (kg/kg)". A header starting with C whose rest is not an integer, such
                         // as C alone, raises NumberFormatException and is left unchanged.
                         for (int i = 0; i < dt.headers.length; ++i) {
                             String header = dt.headers[i];
                             if (header.startsWith("C")) {
                                 try {
                                     int contaminant = Integer.parseInt(header.substring(1));
                                     String speciesName = inputData.findSpeciesNr(inputData.contaminantsList.get(contaminant)).name;
                                     dt.headers[i] = String.format("%s Concentration (kg/kg)", speciesName);
                                 } catch (NumberFormatException e) {
                                     continue;
                                 }
                             }
                         }

                         nodeZoneFlowData.appendData(dt);
                     }
                 }
             } catch (SQLException e) {
                e.printStackTrace();
            }
    }

    /**
     * Renders every table in the database as plain text: the table name, a header line, one line
     * per row, then a blank line. Each column is padded to the longest of its header and all of
     * its values. On an SQL error the node carries an error message instead, and loading
     * continues.
     */
    private static DataNode createSqliteDataNode(String displayName, File prjFile, String extn) {
        StringBuilder sb = new StringBuilder();

        String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        File f = new File(prjFile.getParentFile(), baseName + extn);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {

            // get the tables
            List<String> tableNames = new ArrayList<>();
            Statement stmt = connection.createStatement();
            stmt.setQueryTimeout(1);
            // All names are read before the loop because each executeQuery on the same Statement
            // closes its open result set. The tables come back sorted by name.
            try (ResultSet rs = stmt.executeQuery("SELECT name FROM sqlite_schema WHERE type='table' ORDER BY name")) {
                tableNames = new ArrayList<>();
                while (rs.next()) {
                    tableNames.add(rs.getString(1));
                }
            }

            // Each name is put in double quotes with any embedded quote doubled, so names holding
            // spaces or quotes still form one identifier.
            for (String tableName: tableNames) {
                // quote the table name as an identifier
                try (ResultSet rs = stmt.executeQuery("SELECT * from \"" + tableName.replace("\"", "\"\"") + "\"")) {
                    List<String> colNames = new ArrayList<>();
                    ResultSetMetaData rsMetaData = rs.getMetaData();
                    for (int i = 1; i <= rsMetaData.getColumnCount(); ++i) {
                        colNames.add(rsMetaData.getColumnLabel(i));
                    }

                    // max chars in each col
                    List<Integer> maxColChars = new ArrayList<>();
                    for (String name: colNames) {
                        maxColChars.add(name.length());
                    }

                    // process all rows
                    List<String[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        // add row to list
                        String[] row = new String[colNames.size()];
                        for (int i = 1; i <= rsMetaData.getColumnCount(); ++i) {
                            String obj = rs.getString(i);
                            // SQL NULL becomes an empty string, so width counting and formatting
                            // never see null.
                            row[i - 1] = obj != null ? obj : "";
                        }
                        rows.add(row);

                        // update max chars
                        for (int i = 0; i < row.length; ++i) {
                            // Widths start at the header lengths and grow cell by cell. For
                            // example, header Time (4 characters) with values 0 and 3600.5 (6
                            // characters) gives width 6.
                            maxColChars.set(i, Math.max(maxColChars.get(i), row[i].length()));
                        }
                    }

                    // print rows
                    sb.append(tableName);
                    sb.append(System.lineSeparator());
                    sb.append(formatRow(maxColChars, colNames));
                    sb.append(System.lineSeparator());
                    rows.forEach((row) -> {
                        sb.append(formatRow(maxColChars, Arrays.asList(row)));
                        sb.append(System.lineSeparator());
                    });
                    sb.append(System.lineSeparator());
                }
            }

            return new DataNode.TextData(displayName, f.getPath(), sb.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            return new DataNode.TextData(displayName, f.getPath(), Intl.intl("Error loading SQLITE3 data."));
        }
    }

    /**
     * Right-aligns each value in a field of its column width and follows every field with a tab.
     * Widths [4, 3] with values ab and x give "  ab" and "  x", each followed by a tab. vals needs
     * at least as many entries as minWidths.
     */
    private static String formatRow(List<Integer> minWidths, List<String> vals) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < minWidths.size(); ++i) {
            int wid = minWidths.get(i);
            String val = vals.get(i);
            String fixedWidth = String.format("%" + wid + "s", val);
            sb.append(fixedWidth);
            sb.append('\t');
        }
        return sb.toString();
    }
}
