// Stand-in for the maker's activation and update server, which can't be had: a small HTTP server
// on this machine answering the paths the client in com.appspot.ca_brc.brc calls. Its activate
// always refuses; its checkUpdate offers the packages that whoever starts it adds with offer().
// start() points the client's root URL setting (system property brc.rootUrl) at it.
package com.appspot.ca_brc.brc.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class BrcServer {

    private final HttpServer server;
    private final List<JsonObject> offers = new CopyOnWriteArrayList<>();
    /** The Authorization header of the last activate request. */
    public volatile String lastAuthorization;

    public BrcServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/brc/v1/activate", this::activate);
        server.createContext("/brc/v1/checkUpdate", this::checkUpdate);
    }

    public BrcServer start() {
        server.start();
        System.setProperty("brc.rootUrl", "http://localhost:" + server.getAddress().getPort() + "/");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void offer(String packageName, int versionCode, String packageUrl) {
        JsonObject offer = new JsonObject();
        offer.addProperty("packageName", packageName);
        offer.addProperty("versionCode", versionCode);
        offer.addProperty("packageUrl", packageUrl);
        offers.add(offer);
    }

    private void activate(HttpExchange exchange) throws IOException {
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        read(exchange);
        // Licences are issued only by the maker's server, so every login is refused.
        JsonObject error = new JsonObject();
        error.addProperty("code", 403);
        error.addProperty("message", "Activation refused: licences are issued only by the maker's server");
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, 403, body);
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        JsonObject asked = read(exchange);
        String packageName = asked.has("packageName") ? asked.get("packageName").getAsString() : null;
        int versionCode = asked.has("versionCode") ? asked.get("versionCode").getAsInt() : 0;
        JsonObject newest = null;
        for (JsonObject offer : offers) {
            int offered = offer.get("versionCode").getAsInt();
            if (offer.get("packageName").getAsString().equals(packageName) && offered > versionCode
                    && (newest == null || offered > newest.get("versionCode").getAsInt())) {
                newest = offer;
            }
        }
        if (newest == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        JsonObject response = new JsonObject();
        response.add("versionCode", newest.get("versionCode"));
        response.add("packageUrl", newest.get("packageUrl"));
        send(exchange, 200, response);
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        JsonObject body = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        return body != null ? body : new JsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
