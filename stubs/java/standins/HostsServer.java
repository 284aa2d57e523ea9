/*
 * Stand-in for the two servers the app calls by fixed https names, which can't be had here:
 * the race site (https://racesite.example, GET /api/offline/bootstrap with the site's session in
 * x-auth-token / x-auth-sig) and the update host (https://app-updates.example, the files that
 * in-app updates and downloads fetch). One HTTPS server answers both names, told apart by the Host
 * header, with one certificate for both (stubs/tls.sh makes it). stubs/hosts points the names at
 * this machine.
 *
 * Its data is given to it: a sessions file (one known token a line), a bootstrap file (the JSON
 * answered to a known session) and a folder of update files.
 *
 * Run: java stubs/java/standins/HostsServer.java KEYSTORE PASSWORD SESSIONS BOOTSTRAP UPDATES [PORT]
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostsServer {
  private final HttpsServer server;
  private final Path sessions;
  private final Path bootstrap;
  private final Path updates;
  private final AtomicInteger bootstrapRequests = new AtomicInteger();

  public HostsServer(Path keystore, String password, Path sessions, Path bootstrap, Path updates, int port)
      throws Exception {
    this.sessions = sessions;
    this.bootstrap = bootstrap;
    this.updates = updates.toAbsolutePath().normalize();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** How many bootstrap requests the race site has answered. */
  public int bootstrapRequests() {
    return bootstrapRequests.get();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getPath();
      if (host.equals("racesite.example") && path.equals("/api/offline/bootstrap")) {
        bootstrapRequests.incrementAndGet();
        site(exchange);
      } else if (host.equals("app-updates.example")) {
        file(exchange, path);
      } else {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private void site(HttpExchange exchange) throws IOException {
    String token = exchange.getRequestHeaders().getFirst("x-auth-token");
    boolean known = token != null && Files.exists(sessions)
        && Files.readAllLines(sessions).stream().map(String::trim).anyMatch(token::equals);
    if (!known) {
      send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
    } else if (!Files.isReadable(bootstrap)) {
      send(exchange, 500, "application/json", "{\"error\":\"no data\"}".getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 200, "application/json", Files.readAllBytes(bootstrap));
    }
  }

  private void file(HttpExchange exchange, String path) throws IOException {
    Path file = updates.resolve(path.replaceFirst("^/+", "")).normalize();
    if (!file.startsWith(updates) || !Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String name = file.getFileName().toString();
    String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
        : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
    send(exchange, 200, type, Files.readAllBytes(file));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 5 ? Integer.parseInt(args[5]) : 443;
    new HostsServer(Path.of(args[0]), args[1], Path.of(args[2]), Path.of(args[3]), Path.of(args[4]), port);
    System.out.println("racesite.example and app-updates.example on 127.0.0.1:" + port);
  }
}
