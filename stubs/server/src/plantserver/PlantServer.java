// Stand-in for the app's backend (not part of the app; the real one can't be had).
package plantserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend (not part of the app; the real one can't be had). A small HTTP
 * server on 127.0.0.1:8089 that answers the client's calls:
 * <ul>
 * <li>POST /plant/Admin: form (application/x-www-form-urlencoded, UTF-8) or multipart/form-data
 * (text fields + file part "file"), dispatched on "action" ({@link Actions});</li>
 * <li>GET /plant/upload/NAME: files from stubs/server/files (seed) or the upload directory.</li>
 * </ul>
 * Data lives in memory, loaded once per JVM from stubs/server/seed.txt ({@link Db}).
 * System properties: plantserver.dir (default "stubs/server", relative to the working directory)
 * and plantserver.uploads (default java.io.tmpdir/plantserver-uploads).
 */
public final class PlantServer {
	public static final int PORT = 8089;

	private static Actions actions;
	private static Path files;
	private static Path uploads;
	private static HttpServer server;
	private static ExecutorService pool;

	private PlantServer() {
	}

	/** Starts the server once (later calls do nothing while it runs); the seed is loaded on the first start only. */
	public static synchronized void start() {
		if (server != null)
			return;
		load();
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
			s.createContext("/plant/Admin", PlantServer::admin);
			s.createContext("/plant/upload/", PlantServer::file);
			pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "plantserver");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(pool);
			s.start();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException("plantserver: cannot listen on 127.0.0.1:" + PORT, e);
		}
	}

	/** Stops listening; the tables stay, so a later start() serves the same data. */
	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		pool.shutdownNow();
		server = null;
		pool = null;
	}

	/** Changes the version text that the "version" action answers (e.g. "V1.4"). */
	public static synchronized void setVersion(String version) {
		load();
		actions.setVersion(version);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("plantserver: http://127.0.0.1:" + PORT + "/plant/ (files " + files.toAbsolutePath()
				+ ", uploads " + uploads + ")");
		Thread.currentThread().join();
	}

	private static void load() {
		if (actions != null)
			return;
		Path dir = Paths.get(System.getProperty("plantserver.dir", "stubs/server"));
		files = dir.resolve("files");
		uploads = Paths.get(System.getProperty("plantserver.uploads",
				Paths.get(System.getProperty("java.io.tmpdir"), "plantserver-uploads").toString()));
		actions = new Actions(Db.load(dir.resolve("seed.txt")), uploads);
	}

	private static void admin(HttpExchange ex) throws IOException {
		Map<String, Object> reply;
		try {
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = new LinkedHashMap<>();
			formDecode(ex.getRequestURI().getRawQuery(), params);
			Multipart multipart = null;
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
				multipart = Multipart.parse(body, type);
				params.putAll(multipart.fields);
			} else {
				formDecode(new String(body, StandardCharsets.UTF_8), params);
			}
			reply = actions.handle(params, multipart);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Actions.fail();
		}
		byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/plant/upload/".length());
		Path found = null;
		for (Path base : new Path[] { files, uploads }) {
			Path p = base.resolve(name).normalize();
			if (!name.isEmpty() && p.startsWith(base.normalize()) && Files.isRegularFile(p)) {
				found = p;
				break;
			}
		}
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (found == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] data = Files.readAllBytes(found);
		ex.getResponseHeaders().set("Content-Type", mime(found.getFileName().toString()));
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "3gp": return "audio/3gpp";
		case "amr": return "audio/amr";
		case "pdf": return "application/pdf";
		case "doc": return "application/msword";
		case "txt": return "text/plain; charset=UTF-8";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	/** Adds the pairs of an application/x-www-form-urlencoded text; a bare key counts as "". */
	private static void formDecode(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
