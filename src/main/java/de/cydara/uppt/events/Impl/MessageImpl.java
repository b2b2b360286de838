/*
 * Wraps either a received eventBus message or the outcome of a request, and builds the headers for
 * every message this system sends. A request's outcome holds the reply message when it arrived and
 * the cause when it did not, so exactly one of the two fields is set. Replies carry the service
 * name as origin, pass on the received correlationID, and add a statusCode header that
 * statusCode() reads back, defaulting to 200.
 */
package de.cydara.uppt.events.Impl;

import de.cydara.uppt.events.Message;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import java.util.UUID;

/**
 * Wraps a Vert.x eventBus message, or the failure of a request
 */
public class MessageImpl implements Message {

    /**
     * Null when the wrapped request failed, so every accessor checks it or checks failed() first.
     */
    private final io.vertx.core.eventbus.Message<JsonObject> message;
    private final Throwable cause;

    //Name of the receiving service, sent as origin of its replies
    private final String serviceName;

    public MessageImpl(io.vertx.core.eventbus.Message<JsonObject> message) {
        this(message, null, null);
    }

    public MessageImpl(io.vertx.core.eventbus.Message<JsonObject> message, String serviceName) {
        this(message, null, serviceName);
    }

    /**
     * reply.result() is null on failure and reply.cause() is null on success, which makes failed()
     * and succeeded() follow the outcome.
     */
    public MessageImpl(AsyncResult<io.vertx.core.eventbus.Message<JsonObject>> reply, String serviceName) {
        this(reply.result(), reply.cause(), serviceName);
    }

    private MessageImpl(io.vertx.core.eventbus.Message<JsonObject> message, Throwable cause, String serviceName) {
        this.message = message;
        this.cause = cause;
        this.serviceName = serviceName;
    }

    /**
     * Headers of a message: origin (if known), correlationID (the given one, else a new one)
     */
    public static DeliveryOptions deliveryOptions(String origin, String correlationID) {
        // A null correlationID starts a new chain with a random UUID, so each sent message carries
        // some correlationID.
        DeliveryOptions options = new DeliveryOptions()
                .addHeader("correlationID", correlationID == null ? UUID.randomUUID().toString() : correlationID);
        // A null origin, as with a null serviceName, leaves the origin header out.
        return origin == null ? options : options.addHeader("origin", origin);
    }

    @Override
    public String origin() {
        return message == null ? null : message.headers().get("origin");
    }

    @Override
    public String correlationID() {
        return message == null ? null : message.headers().get("correlationID");
    }

    @Override
    public int statusCode() {
        // Checked first because a failed outcome has no message whose headers could be read.
        if(failed()) {
            return 500;
        }
        String statusCode = message.headers().get("statusCode");
        // A non-numeric header makes Integer.parseInt throw NumberFormatException.
        return statusCode == null ? 200 : Integer.parseInt(statusCode);
    }

    @Override
    public JsonObject getBodyAsJsonObject() {
        return message == null ? null : message.body();
    }

    @Override
    public boolean succeeded() {
        return cause == null;
    }

    @Override
    public boolean failed() {
        return cause != null;
    }

    @Override
    public void reply(JsonObject body) {
        reply(200, body);
    }

    @Override
    public void reply(int statusCode) {
        reply(statusCode, new JsonObject());
    }

    @Override
    public void reply(int statusCode, JsonObject body) {
        // Needs a received message: on a failed outcome message is null and the call throws.
        message.reply(body, replyOptions(statusCode));
    }

    @Override
    public void reply(int statusCode, String text) {
        reply(statusCode, new JsonObject().put("message", text));
    }

    @Override
    public void reply(int statusCode, JsonObject body, long timeout, Handler<Message> replyHandler) {
        // The answer to this reply is wrapped with the same serviceName, so this service can reply
        // to it in turn.
        message.<JsonObject>reply(body, replyOptions(statusCode).setSendTimeout(timeout),
                reply -> replyHandler.handle(new MessageImpl(reply, serviceName)));
    }

    private DeliveryOptions replyOptions(int statusCode) {
        // Passing the received correlationID keeps request and replies in one chain; a message
        // without one gets a new UUID here.
        return deliveryOptions(serviceName, correlationID()).addHeader("statusCode", String.valueOf(statusCode));
    }
}
