/*
 * Stand-in for the SDK server (sdk-host.example), which can't be had here: it answers the SDK's
 * init request, POST /web/oauth2/init (and the older /open/sdk/init), for the apps that it is
 * given, over HTTPS with a key for sdk-host.example that keytool makes at start. The SDK reaches it
 * through the JVM settings https.proxyHost=127.0.0.1 and https.proxyPort=port(), a tunnel that
 * takes CONNECT, and trusts it through sslContext().
 */
package sdkhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class InitServer {

    private final Map<String, String> apps;
    private final String downloadUrl;
    private final SSLContext ssl;
    private final HttpsServer server;
    private final ServerSocket tunnel;

    /**
     * Starts on 127.0.0.1 on a free port.
     *
     * @param apps        app id to app name, for the apps that the server knows
     * @param downloadUrl the messenger's download address that it hands out
     */
    public InitServer(Map<String, String> apps, String downloadUrl) throws IOException {
        this.apps = apps;
        this.downloadUrl = downloadUrl;
        ssl = makeSslContext();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/web/oauth2/init", this::init);
        server.createContext("/open/sdk/init", this::init);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    /** The port of the tunnel, for https.proxyPort. */
    public int port() {
        return tunnel.getLocalPort();
    }

    /** Holds the server's key and trusts it, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext sslContext() {
        return ssl;
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLContext makeSslContext() throws IOException {
        File store = File.createTempFile("sdk-host", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = "stand-in";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", password, "-alias", "sdk-host", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=sdk-host.example", "-ext", "SAN=dns:sdk-host.example")
                .start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password.toCharArray());
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            TrustManagerFactory trustManagers =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers each CONNECT with 200 and then joins the client to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> join(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void join(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(),
                server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            c.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(upstream, c));
            pipe(c, upstream);
        } catch (IOException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void init(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String appId = readForm(exchange.getRequestBody()).get("app_id");
        JSONObject answer = new JSONObject();
        try {
            if (appId != null && apps.containsKey(appId)) {
                JSONObject app = new JSONObject();
                app.put("name", apps.get(appId));
                app.put("bainu_download_url", downloadUrl);
                answer.put("ET", 0).put("M", app);
            } else {
                answer.put("ET", 1).put("EM", appId + " is not registered");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the form, key=value pairs joined by &, that RequestParams.encodeParams writes. */
    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
