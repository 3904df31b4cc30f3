package evdator.util;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Setup and queries for the SQLite result files. */
public class Sqlite3Util {
	/**
	 * Loads the SQLite driver. The driver unpacks its native library into the temporary folder;
	 * when that folder is not writable, fallbackTmpDir (if given) is used instead.
	 */
	public static void initWithFallback(File fallbackTmpDir) {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		if(fallbackTmpDir != null && System.getProperty("org.sqlite.tmpdir") == null && !Files.isWritable(tmp.toPath())) {
			fallbackTmpDir.mkdirs();
			System.setProperty("org.sqlite.tmpdir", fallbackTmpDir.getAbsolutePath());
		}
		try {
			Class.forName("org.sqlite.JDBC");
		} catch(ClassNotFoundException e) {
			throw new IllegalStateException("SQLite driver missing", e);
		}
	}

	public static boolean tableExists(Connection connection, String table) throws SQLException {
		try(PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
			stmt.setString(1, table);
			try(ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		}
	}
}
