/*
 * STAND-IN for an NGAS archive server (Next Generation Archive System) node.
 * No NGAS server can be had here: this is a small HTTP server on 127.0.0.1 that
 * keeps archived files in a folder (<folder>/<file id>/<version>/<file name>) and
 * answers the three commands the library's archive client sends: RETRIEVE, ARCHIVE
 * and RESTORE. Test classpath only; never in the jar.
 */
package ngas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NgasServer {

	private final File folder;
	private final int requestedPort;
	private final List<NgasServer> peers = new ArrayList<>();
	private HttpServer server;

	/**
	 * @param folder where the archived files are kept
	 * @param port the port to listen on, 0 for a free one
	 */
	public NgasServer(File folder, int port) {
		this.folder = folder;
		this.requestedPort = port;
	}

	/** Another node, to which a RETRIEVE of a file this node does not hold is redirected. */
	public void addPeer(NgasServer peer) {
		peers.add(peer);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		server.createContext("/RETRIEVE", this::retrieve);
		server.createContext("/ARCHIVE", exchange -> store(exchange, false));
		server.createContext("/RESTORE", exchange -> store(exchange, true));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The latest version of a file, null when this node does not hold it. */
	private synchronized File latest(String fileId) {
		int version = latestVersion(fileId);
		if (version == 0) {
			return null;
		}
		File[] files = new File(new File(folder, fileId), String.valueOf(version)).listFiles();
		return files == null || files.length == 0 ? null : files[0];
	}

	private int latestVersion(String fileId) {
		int latest = 0;
		String[] versions = new File(folder, fileId).list();
		for (String v : versions == null ? new String[0] : versions) {
			latest = Math.max(latest, Integer.parseInt(v));
		}
		return latest;
	}

	private void retrieve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String fileId = parameters(query == null ? "" : query, "&").get("file_id");
		fileId = fileId == null ? null : URLDecoder.decode(fileId, StandardCharsets.UTF_8);
		File file = fileId == null ? null : latest(fileId);
		if (file != null) {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
			return;
		}
		for (NgasServer peer : peers) {
			if (peer.latest(fileId) != null) {
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + peer.getPort() + "/RETRIEVE?" + query);
				reply(exchange, 303, "File " + fileId + " is on another node");
				return;
			}
		}
		reply(exchange, 404, "File " + fileId + " not found");
	}

	private void store(HttpExchange exchange, boolean restore) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
		Map<String, String> params = parameters(disposition == null ? "" : disposition, ";");
		String filename = new File(params.getOrDefault("filename", "")).getName();
		String fileId = params.getOrDefault("file_id", filename);
		if (filename.isEmpty() || fileId.isEmpty() || fileId.contains("/") || fileId.startsWith(".")) {
			reply(exchange, 400, "Missing or invalid filename or file_id");
			return;
		}
		if (params.containsKey("checksum")) {
			CRC32 crc = new CRC32();
			crc.update(body);
			if ((Long.parseLong(params.get("checksum")) & 0xffffffffL) != crc.getValue()) {
				reply(exchange, 400, "Checksum of " + fileId + " does not match");
				return;
			}
		}
		int version;
		synchronized (this) {
			if (restore) {
				if (latestVersion(fileId) == 0) {
					reply(exchange, 404, "File " + fileId + " not found: cannot restore it");
					return;
				}
				version = Integer.parseInt(params.get("file_version"));
			} else {
				version = latestVersion(fileId) + 1;
			}
			File dir = new File(new File(folder, fileId), String.valueOf(version));
			File[] old = dir.listFiles();
			for (File f : old == null ? new File[0] : old) {
				f.delete();
			}
			dir.mkdirs();
			Files.write(new File(dir, filename).toPath(), body);
		}
		reply(exchange, 200, "Stored " + fileId + " version " + version);
	}

	/** Splits "a=1;b=\"2\"" into its pairs, quotes stripped. */
	private static Map<String, String> parameters(String text, String separator) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replace("\"", ""));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
