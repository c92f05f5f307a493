// Stand-in for the app's backend (not part of the app; the real one can't be had).
package plantserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (not part of the app): in-memory tables loaded from seed.txt.
 *
 * Seed format: "[table]" starts a table, its next line is the tab-separated column names, then one
 * tab-separated row per line until the next "[table]". Lines starting with "#" and blank lines are
 * skipped. In a field, "\n" stands for a line break and "\\" for a backslash. Missing trailing
 * fields are "". Every value is text.
 */
final class Db {
	static final class Table {
		final List<String> columns;
		final List<Map<String, String>> rows = new ArrayList<>();

		Table(List<String> columns) {
			this.columns = columns;
		}
	}

	private final Map<String, Table> tables = new LinkedHashMap<>();

	static Db load(Path seed) {
		List<String> lines;
		try {
			lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("seed file " + seed.toAbsolutePath(), e);
		}
		Db db = new Db();
		String name = null;
		Table table = null;
		int n = 0;
		for (String line : lines) {
			n++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				name = line.trim().substring(1, line.trim().length() - 1);
				table = null;
				continue;
			}
			if (name == null)
				throw new IllegalStateException(seed + ":" + n + ": row before any [table]");
			String[] fields = line.split("\t", -1);
			if (table == null) {
				table = new Table(Arrays.asList(fields));
				db.tables.put(name, table);
				continue;
			}
			if (fields.length > table.columns.size())
				throw new IllegalStateException(seed + ":" + n + ": more fields than columns of [" + name + "]");
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < table.columns.size(); i++)
				row.put(table.columns.get(i), i < fields.length ? unescape(fields[i]) : "");
			table.rows.add(row);
		}
		return db;
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				sb.append(d == 'n' ? '\n' : d == 't' ? '\t' : d);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private Table table(String name) {
		Table t = tables.get(name);
		if (t == null)
			throw new IllegalArgumentException("no table [" + name + "] in the seed");
		return t;
	}

	/** The live rows of a table (changes show in later reads). */
	List<Map<String, String>> rows(String name) {
		return table(name).rows;
	}

	/** The first row whose column equals value, or null. */
	Map<String, String> find(String name, String column, String value) {
		for (Map<String, String> row : rows(name))
			if (value != null && value.equals(row.get(column)))
				return row;
		return null;
	}

	Map<String, String> byId(String name, String id) {
		return id == null || id.isEmpty() ? null : find(name, "id", id);
	}

	/** Rows whose column equals value, in table order. */
	List<Map<String, String>> where(String name, String column, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows(name))
			if (value.equals(row.get(column)))
				out.add(row);
		return out;
	}

	/** Adds a row; its "id" becomes the table's highest id + 1; unlisted columns are "". */
	Map<String, String> insert(String name, Map<String, String> values) {
		Table t = table(name);
		Map<String, String> row = new LinkedHashMap<>();
		for (String c : t.columns)
			row.put(c, "");
		if (t.columns.contains("id")) {
			long max = 0;
			for (Map<String, String> r : t.rows)
				max = Math.max(max, Long.parseLong(r.get("id")));
			row.put("id", String.valueOf(max + 1));
		}
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (!t.columns.contains(e.getKey()))
				throw new IllegalArgumentException("[" + name + "] has no column " + e.getKey());
			row.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		t.rows.add(row);
		return row;
	}

	boolean delete(String name, Map<String, String> row) {
		return table(name).rows.remove(row);
	}
}
