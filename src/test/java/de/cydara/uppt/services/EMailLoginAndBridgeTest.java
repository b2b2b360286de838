/*
 * Deploys the system with e-mail login on and the static HTTP server off, then drives it through
 * HTTP login requests and a raw WebSocket to the eventBus bridge. Login tests check the token and
 * the refusal codes; bridge tests whitelist addresses through an eventBus request, then check that
 * inbound sends need a token of a user holding the listed role and that outbound publishes reach
 * only whitelisted, permitted sockets. Frames from every socket of a test go into one queue and
 * are read in order with a 10 second timeout.
 */
package de.cydara.uppt.services;

import io.vertx.core.eventbus.Message;
import io.vertx.core.http.WebSocket;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The e-mail login with the users service's stand-in, and the WebSocket bridge with its users' tokens
 */
public class EMailLoginAndBridgeTest {

    /**
     * One deployment is shared by all tests of the class, so whitelist entries made by one test
     * stay in place for the others.
     */
    private static TestSystem system;

    //Frames the bridge sends to this test's WebSocket client
    private final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void deploy() throws Exception {
        // Ports and the host address are added by TestSystem.
        system = new TestSystem(new JsonObject().put("isEMailBasedLoginEnabled", true).put("isStaticHTTPServerEnabled", false));
    }

    @AfterClass
    public static void close() {
        system.close();
    }

    @Test
    public void loginReturnsToken() throws Exception {
        assertNotNull(login("alice@example.org", "alice-password"));
    }

    @Test
    public void loginRefusals() throws Exception {
        // Wrong password gives 401; an empty body or one without email gives 400.
        assertEquals(401, system.http("POST", "/email/login", "{\"email\":\"alice@example.org\",\"password\":\"wrong\"}").getResponseCode());
        assertEquals(400, system.http("POST", "/email/login", "{}").getResponseCode());
        assertEquals(400, system.http("POST", "/email/login", "{\"password\":\"alice-password\"}").getResponseCode());
    }

    @Test
    public void inboundAddressNeedsTokenOfUserWithRole() throws Exception {
        // Whitelists the address in.test.1.secured for sending from the browser, restricted to the
        // admin role.
        whitelist(new JsonObject().put("domain", "in.test").put("type", "secured").put("isInbound", true).put("isOutbound", false)
                .put("authorities", new JsonArray().add("admin")));
        BlockingQueue<Message<JsonObject>> received = new LinkedBlockingQueue<>();
        system.vertx.eventBus().<JsonObject>consumer("in.test.1.secured", received::add);
        WebSocket socket = connect();

        // Without a token the bridge refuses the send with an err frame.
        send(socket, "in.test.1.secured", new JsonObject());
        assertEquals("err", nextFrame().getString("type"));
        // The second user lacks the admin role and is refused as well.
        send(socket, "in.test.1.secured", new JsonObject().put("xSessionToken", login("bob@example.org", "bob-password")));
        assertEquals("err", nextFrame().getString("type"));
        send(socket, "in.test.1.secured", new JsonObject().put("xSessionToken", login("alice@example.org", "alice-password")));

        //The first message to arrive is alice's: the refused ones did not
        Message<JsonObject> message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        // The bridge adds origin, user id and the user's roles as a JSON array string to the
        // forwarded message.
        assertEquals("webUser", message.headers().get("origin"));
        assertEquals("alice", message.headers().get("user"));
        assertEquals("[\"admin\"]", message.headers().get("roles"));
    }

    @Test
    public void outboundAddressNeedsWhitelisting() throws Exception {
        // Registering is allowed before the address is whitelisted; delivery is decided per
        // published message.
        register(connect(), "out.test.1.news");

        // Published before whitelisting, so it must not arrive; the first frame read therefore has
        // to carry news 2.
        system.vertx.eventBus().publish("out.test.1.news", new JsonObject().put("news", 1));
        whitelist(new JsonObject().put("domain", "out.test").put("type", "news").put("isInbound", false).put("isOutbound", true));
        system.vertx.eventBus().publish("out.test.1.news", new JsonObject().put("news", 2));

        JsonObject frame = nextFrame();
        assertEquals("rec", frame.getString("type"));
        assertEquals(2, (int) frame.getJsonObject("body").getInteger("news"));
    }

    @Test
    public void outboundAddressWithRolesNeedsUserWithRole() throws Exception {
        whitelist(new JsonObject().put("domain", "out.test").put("type", "secret").put("isInbound", false).put("isOutbound", true)
                .put("authorities", new JsonArray().add("admin")));
        whitelist(new JsonObject().put("domain", "out.test").put("type", "open").put("isInbound", false).put("isOutbound", true));
        whitelist(new JsonObject().put("domain", "in.test").put("type", "open").put("isInbound", true).put("isOutbound", false));

        //A socket's user is the one whose token it sent
        WebSocket bobsSocket = connect();
        // The send itself binds this user's token to the socket; in.test.1.open is whitelisted so
        // it needs no role.
        send(bobsSocket, "in.test.1.open", new JsonObject().put("xSessionToken", login("bob@example.org", "bob-password")));
        // The anonymous socket and the second user's socket both register, and neither may receive
        // the admin-only address.
        for(WebSocket socket : new WebSocket[]{connect(), bobsSocket}) {
            register(socket, "out.test.1.secret");
            register(socket, "out.test.1.open");
        }
        system.vertx.eventBus().publish("out.test.1.secret", new JsonObject());
        system.vertx.eventBus().publish("out.test.1.open", new JsonObject());
        // Exactly two open frames, one per socket, come before anything else, showing that no
        // secret frame was delivered ahead of them.
        assertEquals("out.test.1.open", nextFrame().getString("address"));
        assertEquals("out.test.1.open", nextFrame().getString("address"));

        WebSocket alicesSocket = connect();
        send(alicesSocket, "in.test.1.open", new JsonObject().put("xSessionToken", login("alice@example.org", "alice-password")));
        register(alicesSocket, "out.test.1.secret");
        system.vertx.eventBus().publish("out.test.1.secret", new JsonObject());
        // After the first user's token is bound, the admin-only publish reaches that socket.
        assertEquals("out.test.1.secret", nextFrame().getString("address"));
    }

    private static String login(String email, String password) throws IOException {
        String body = new JsonObject().put("email", email).put("password", password).encode();
        // The token is read from the xSessionToken field of the JSON response body; a refused
        // login makes content() throw.
        return new JsonObject(TestSystem.content(system.http("POST", "/email/login", body))).getString("xSessionToken");
    }

    private static void whitelist(JsonObject bridgingRequest) throws Exception {
        // Asks the bridge on its eventBus address to whitelist the domain and type; the request is
        // changed in place by adding version 1.
        assertEquals(200, system.request("webBridge.1.missingBridge", bridgingRequest.put("version", "1")).statusCode());
    }

    private WebSocket connect() throws Exception {
        CompletableFuture<WebSocket> connected = new CompletableFuture<>();
        system.vertx.createHttpClient().websocket(system.port, "localhost", "/eventbus/websocket", socket -> {
            //The raw WebSocket transport sends its frames as binary messages
            socket.binaryMessageHandler(frame -> frames.add(frame.toJsonObject()));
            connected.complete(socket);
        }, connected::completeExceptionally);
        // Blocks up to 10 seconds for the handshake, failing with the connection error or a
        // timeout.
        return connected.get(10, TimeUnit.SECONDS);
    }

    //Registers; the bridge's answer to a later frame shows that the register frame was handled
    private void register(WebSocket socket, String address) throws InterruptedException {
        socket.writeTextMessage(new JsonObject().put("type", "register").put("address", address).encode());
        send(socket, "in.test.1.unknown", new JsonObject());
        // Consumes the err frame for the unknown address so later nextFrame() calls see only the
        // frames under test.
        assertEquals("err", nextFrame().getString("type"));
    }

    private static void send(WebSocket socket, String address, JsonObject body) {
        socket.writeTextMessage(new JsonObject().put("type", "send").put("address", address).put("body", body).encode());
    }

    private JsonObject nextFrame() throws InterruptedException {
        // poll returns null after 10 seconds, which assertNotNull turns into a test failure.
        JsonObject frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }
}
