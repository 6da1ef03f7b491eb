/*
 * Stand-in for the SDK server (sdk-host.example), which can't be had here: it answers the SDK's
 * init request, POST /web/oauth2/init, for the apps that it is given. The SDK reaches it through the
 * JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=port().
 */
package sdkhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InitServer {

    private final Map<String, String> apps;
    private final String downloadUrl;
    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 on a free port.
     *
     * @param apps        app id to app name, for the apps that the server knows
     * @param downloadUrl the messenger's download address that it hands out
     */
    public InitServer(Map<String, String> apps, String downloadUrl) throws IOException {
        this.apps = apps;
        this.downloadUrl = downloadUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web/oauth2/init", this::init);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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

    /** Reads the key=value pairs joined by & that RequestParams.encodeParams writes. */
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
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }
}
