/*
 * Deploys StartVerticle on its own Vert.x instance with the given config plus a free port and
 * localhost as host address, then waits for both the deployment and the HTTP port before the
 * constructor returns. Tests then use request() for eventBus calls, http() and content() for HTTP
 * calls, and close() to undeploy everything.
 */
package de.cydara.uppt.services;

import de.cydara.uppt.events.Impl.MessageImpl;
import de.cydara.uppt.events.Message;
import de.cydara.uppt.stubs.StartVerticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The system deployed as the README's start deploys it, on a free port
 */
class TestSystem {

    final Vertx vertx = Vertx.vertx();
    final int port;

    TestSystem(JsonObject config) throws Exception {
        // Port 0 lets the operating system pick a free port; the socket is closed so the system
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // The caller's config object is changed in place by adding port and hostLanAddress.
        vertx.deployVerticle(StartVerticle.class.getName(),
                new DeploymentOptions().setConfig(config.put("port", port).put("hostLanAddress", "localhost")),
                result -> {
                    if(result.succeeded()) deployed.complete(result.result());
                    else deployed.completeExceptionally(result.cause());
                });
        // A failed deployment makes get throw, so the test class fails before any test runs.
        deployed.get(30, TimeUnit.SECONDS);

        //startConsuming() does not wait for the HTTP server to listen
        for(int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                // Attempts 0 to 100 give 101 tries 100 ms apart, about 10 seconds, before the last
                // connection error is rethrown.
                if(attempt == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    Message request(String address, JsonObject body) throws Exception {
        CompletableFuture<Message> reply = new CompletableFuture<>();
        // A failed send is not thrown but returned as a failed Message with status 500; the null
        // service name leaves the origin header out.
        vertx.eventBus().<JsonObject>send(address, body, result -> reply.complete(new MessageImpl(result, null)));
        return reply.get(10, TimeUnit.SECONDS);
    }

    HttpURLConnection http(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"+port+path).openConnection();
        connection.setRequestMethod(method);
        if(body != null) {
            connection.setDoOutput(true);
            // Writing the body opens the connection; the response is only read once the caller
            // asks for its code or content.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    static String content(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole stream one token; for a status of 400 or more
            // getInputStream throws IOException instead.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    void close() {
        vertx.close();
    }
}
