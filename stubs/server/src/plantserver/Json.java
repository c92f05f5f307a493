// Stand-in for the app's backend (not part of the app; the real one can't be had).
package plantserver;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (not part of the app): a tiny JSON writer.
 * Maps become objects, lists arrays, everything else a JSON string (null as "").
 */
final class Json {
	private Json() {
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else {
			string(sb, value == null ? "" : value.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '=': sb.append("\\u003d"); break; // the chat screen keeps its replies joined with "="
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
