package evdator.feature.results;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A table of text cells with a header per column, as read from a query. Tables are not changed
 * after they are made (the header texts excepted): the methods give new tables.
 */
public class DataTable implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DataTable EMPTY = new DataTable(new String[0], new String[0][]);

	public final String[] headers;
	/** rows of cells, each as long as headers */
	public final String[][] data;

	public DataTable(String[] headers, String[][] data) {
		this.headers = headers;
		this.data = data;
	}

	/** All rows of rs, with the column labels as headers; NULL cells become empty. */
	public static DataTable fromSqlResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		String[] headers = new String[meta.getColumnCount()];
		for (int i = 0; i < headers.length; ++i)
			headers[i] = meta.getColumnLabel(i + 1);
		List<String[]> rows = new ArrayList<>();
		while (rs.next()) {
			String[] row = new String[headers.length];
			for (int i = 0; i < row.length; ++i) {
				String val = rs.getString(i + 1);
				row[i] = val != null ? val : "";
			}
			rows.add(row);
		}
		return new DataTable(headers, rows.toArray(new String[0][]));
	}

	/** The columns whose header keep accepts, in order. */
	public DataTable filterColumns(Predicate<String> keep) {
		int[] cols = java.util.stream.IntStream.range(0, headers.length).filter(i -> keep.test(headers[i])).toArray();
		String[] newHeaders = Arrays.stream(cols).mapToObj(i -> headers[i]).toArray(String[]::new);
		String[][] rows = Arrays.stream(data).map(row -> Arrays.stream(cols).mapToObj(i -> row[i]).toArray(String[]::new)).toArray(String[][]::new);
		return new DataTable(newHeaders, rows);
	}

	/** Inserts a column at ix holding value in every row. */
	public DataTable addColumn(int ix, String header, String value) {
		String[] values = new String[data.length];
		Arrays.fill(values, value);
		return addColumn(ix, header, values);
	}

	/** Inserts a column at ix; values holds one cell per row. */
	public DataTable addColumn(int ix, String header, String[] values) {
		String[] newHeaders = insert(headers, ix, header);
		String[][] rows = new String[data.length][];
		for (int r = 0; r < data.length; ++r)
			rows[r] = insert(data[r], ix, values[r]);
		return new DataTable(newHeaders, rows);
	}

	/**
	 * The rows of this table followed by those of other. Columns are matched by header; a header
	 * only one of them has becomes a column of the result, empty in the rows of the other.
	 */
	public DataTable append(DataTable other) {
		if (headers.length == 0 && data.length == 0)
			return other;
		Map<String, Integer> cols = new LinkedHashMap<>();
		for (String h : headers)
			cols.putIfAbsent(h, cols.size());
		for (String h : other.headers)
			cols.putIfAbsent(h, cols.size());
		String[][] rows = new String[data.length + other.data.length][];
		fill(this, cols, rows, 0);
		fill(other, cols, rows, data.length);
		return new DataTable(cols.keySet().toArray(new String[0]), rows);
	}

	private static void fill(DataTable src, Map<String, Integer> cols, String[][] rows, int at) {
		for (int r = 0; r < src.data.length; ++r) {
			String[] row = new String[cols.size()];
			Arrays.fill(row, "");
			for (int c = 0; c < src.headers.length; ++c)
				row[cols.get(src.headers[c])] = src.data[r][c];
			rows[at + r] = row;
		}
	}

	private static String[] insert(String[] arr, int ix, String val) {
		String[] res = new String[arr.length + 1];
		System.arraycopy(arr, 0, res, 0, ix);
		res[ix] = val;
		System.arraycopy(arr, ix, res, ix + 1, arr.length - ix);
		return res;
	}
}
