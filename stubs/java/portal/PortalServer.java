/*
 * Stand-in for the vendor's portal (portal.vendor.example), which can't be had here: a small HTTPS file server
 * on this machine that serves the files below a folder (stubs/portal) and answers 404 for what that folder lacks.
 * stubs/hosts points the portal's name at it, and its certificate is the one that keytool makes during the build.
 */
package portal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class PortalServer {

	public static final Path FILES = Paths.get("stubs/portal");
	private static final String KEYSTORE = "target/portal.jks";
	private static final char[] PASSWORD = "portalpass".toCharArray();

	private static HttpsServer server;
	private static volatile Path root;

	/* Serves the files below folder, starting the server on port 443 the first time. */
	public static synchronized void serve(Path folder) throws Exception {
		root = folder.toAbsolutePath().normalize();
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", PortalServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Path folder = root;
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		boolean found = file.startsWith(folder) && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : "Not Found".getBytes();
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
