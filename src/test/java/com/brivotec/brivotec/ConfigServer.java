package com.brivotec.brivotec;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * For tests: serves one remote config JSON at the app's config URL (settings_config_url, on this
 * machine) while open.
 */
final class ConfigServer implements AutoCloseable {

    private final HttpServer server;

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Every request to the URL's path, or below it, gets the same 200 JSON reply whatever its
     * method.
     */
    static ConfigServer serve(String json) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.settings_config_url));
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        HttpServer server = null;
        // another run may still hold the port for a moment
        for (int i = 0; server == null; i++) {
            try {
                // Binds only localhost. A URL without a port gives -1, which the socket address
                // rejects.
                server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
            } catch (BindException e) {
                // Gives up on the 101st failed bind, after about 20 s of 200 ms waits.
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext(url.getPath(), exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // An empty json gives length 0, which HttpServer sends as a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new ConfigServer(server);
    }

    /** Fetches the config into the settings and waits until it has loaded. */
    void load(AppSettings settings) throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        // Set before the fetch, so a load that finishes first still counts the latch down.
        settings.listener = loaded::countDown;
        settings.fetchRemoteJsonAsync();
        // The await result is ignored: after 10 s this returns whether or not the config arrived.
        loaded.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
