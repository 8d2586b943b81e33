package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Dropbox API servers and sign-in page: an HTTP server on loopback serves a local folder
 * as the account, matching paths without regard to case, and takes the SDK's calls to Dropbox's https
 * hosts. It accepts only the tokens that it issued.
 */
public class DropboxStandIn {
	private static final String PORT = "dropbox.standin.port";
	private static final JsonFactory JSON = new JsonFactory().enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
	private final File root;
	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, File> links = new ConcurrentHashMap<>();

	public DropboxStandIn(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// The factory can be set once per JVM, and each Robolectric sandbox has its own statics.
		if (System.getProperty(PORT) == null) {
			URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new DropboxHttps(https) : null);
		}
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
	}

	/** Opens Dropbox's hosts as http to the stand-in, and other https URLs with the handler of https. */
	private static class DropboxHttps extends URLStreamHandler {
		private final URL https;

		DropboxHttps(URL https) {
			this.https = https;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
			URL target = u.getHost().matches("(.*\\.)?dropbox(api)?\\.com")
					? new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile())
					: new URL(https, u.toExternalForm());
			return target.openConnection(proxy);
		}
	}

	public String issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	/** The stand-in then refuses all calls until a new sign-in. */
	public void revokeTokens() {
		tokens.clear();
	}

	public void stop() {
		server.stop(0);
	}

	/** Plays the sign-in page that the app's AuthActivity opens, answering with a newly issued token. */
	public void signIn() {
		Intent authIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Uri page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
				+ "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + issueToken() + "&uid=1&state="
				+ page.getQueryParameter("state"))));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		File linked = links.get(path.replace("/link/", ""));
		try {
			if (linked != null) {
				// A linked file is served to anyone holding the URL, with no token check, for as
				// long as the server runs. A temporary link from the Dropbox API expires after
				// four hours.
				send(exchange, 200, Files.readAllBytes(linked.toPath()));
			} else if (!tokens.contains(auth.replace("Bearer ", ""))) {
				send(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes());
			} else if (path.equals("/2/files/download")) {
				File file = find(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
				exchange.getResponseHeaders().add("Dropbox-API-Result", json(g -> metadata(g, file)));
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				File file = find(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				send(exchange, 200, json(g -> {
					g.writeStartObject();
					if (path.equals("/2/files/list_folder")) {
						g.writeArrayFieldStart("entries");
						File[] children = file.listFiles();
						Arrays.sort(children);
						for (File child : children) {
							metadata(g, child);
						}
						g.writeEndArray();
						// The whole folder comes back in one answer, with a fixed cursor and
						// has_more set to false. The Dropbox API can split a large folder into
						// pages fetched with list_folder/continue.
						g.writeStringField("cursor", "0");
						g.writeBooleanField("has_more", false);
					} else {
						g.writeFieldName("metadata");
						metadata(g, file);
						String link = UUID.randomUUID().toString();
						links.put(link, file);
						g.writeStringField("link", "http://127.0.0.1:" + server.getAddress().getPort() + "/link/" + link);
					}
					g.writeEndObject();
				}).getBytes("UTF-8"));
			}
		} catch (FileNotFoundException e) {
			send(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}".getBytes());
		}
	}

	/** The file at the "path" of a call's JSON argument. */
	private File find(String argument) throws IOException {
		String path = "";
		JsonParser parser = JSON.createParser(argument);
		while (parser.nextToken() != null) {
			if (parser.getCurrentToken() == JsonToken.FIELD_NAME && parser.getCurrentName().equals("path")) {
				path = parser.nextTextValue();
			}
		}
		File file = root;
		for (String name : path.split("/")) {
			file = name.isEmpty() ? file : child(file, name);
		}
		return file;
	}

	private static File child(File folder, String name) throws FileNotFoundException {
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].getName().equalsIgnoreCase(name)) {
				return children[i];
			}
		}
		throw new FileNotFoundException(name);
	}

	private void metadata(JsonGenerator g, File file) throws IOException {
		String display = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		g.writeStartObject();
		g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
		g.writeStringField("name", file.getName());
		// The id is built from the lower-case path, so it changes when an entry is renamed or
		// moved. The Dropbox API keeps an entry's id through a move or rename.
		g.writeStringField("id", "id:" + display.toLowerCase());
		g.writeStringField("path_lower", display.toLowerCase());
		g.writeStringField("path_display", display);
		if (file.isFile()) {
			String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
			g.writeStringField("client_modified", modified);
			g.writeStringField("server_modified", modified);
			g.writeStringField("rev", String.format("%09x", file.lastModified()));
			g.writeNumberField("size", file.length());
		}
		g.writeEndObject();
	}

	private interface Writer {
		void write(JsonGenerator g) throws IOException;
	}

	private static String json(Writer writer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JsonGenerator g = JSON.createGenerator(out)) {
			writer.write(g);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
