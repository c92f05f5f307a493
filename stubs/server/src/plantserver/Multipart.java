// Stand-in for the app's backend (not part of the app; the real one can't be had).
package plantserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (not part of the app): parses a multipart/form-data body into
 * its text fields and its first file part.
 */
final class Multipart {
	final Map<String, String> fields = new LinkedHashMap<>();
	/** The first part that carries a filename (or is named "file"); null when none. */
	String fileName;
	String fileType = "";
	byte[] fileData;

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=(?:\"([^\"]*)\"|([^;\\s]*))");
	private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=(?:\"([^\"]*)\"|([^;\\s]*))");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)");

	static Multipart parse(byte[] body, String contentType) {
		Multipart m = new Multipart();
		Matcher bm = BOUNDARY.matcher(contentType);
		if (!bm.find())
			return m;
		byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLineEnd(body, start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int bodyStart = headerEnd + 4;
			if (headerEnd < 0) {
				headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				bodyStart = headerEnd + 2;
			}
			if (headerEnd < 0)
				break;
			int next = indexOf(body, delim, bodyStart);
			if (next < 0)
				break;
			int bodyEnd = next;
			if (bodyEnd > bodyStart && body[bodyEnd - 1] == '\n')
				bodyEnd--;
			if (bodyEnd > bodyStart && body[bodyEnd - 1] == '\r')
				bodyEnd--;
			m.addPart(new String(body, start, headerEnd - start, StandardCharsets.UTF_8),
					Arrays.copyOfRange(body, bodyStart, bodyEnd));
			pos = next;
		}
		return m;
	}

	private void addPart(String headers, byte[] data) {
		String disposition = "", type = "";
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
			if (key.equalsIgnoreCase("Content-Disposition"))
				disposition = value;
			else if (key.equalsIgnoreCase("Content-Type"))
				type = value;
		}
		String name = param(NAME, disposition), file = param(FILENAME, disposition);
		if (name == null)
			return;
		if (file != null || name.equals("file")) {
			if (fileData == null) {
				fileName = file == null ? "" : file;
				fileType = type;
				fileData = data;
			}
			return;
		}
		Charset cs = StandardCharsets.UTF_8;
		Matcher cm = CHARSET.matcher(type);
		if (cm.find()) {
			try {
				cs = Charset.forName(cm.group(1));
			} catch (RuntimeException e) {
				// keep UTF-8
			}
		}
		fields.put(name, new String(data, cs));
	}

	private static String param(Pattern p, String header) {
		Matcher m = p.matcher(header);
		if (!m.find())
			return null;
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r')
			i++;
		if (i < b.length && b[i] == '\n')
			i++;
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
