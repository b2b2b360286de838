package de.cydara.uppt.events;

import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

/**
 * A message received on the eventBus, or the outcome of a request: its reply or its failure
 */
public interface Message {

    /** Name of the sending service */
    String origin();

    /** ID shared by a request and all messages following from it */
    String correlationID();

    /** HTTP like status of the message: 200 if none was set, 500 for a failed request */
    int statusCode();

    /**
     * In MessageImpl this is null when no reply was received.
     */
    JsonObject getBodyAsJsonObject();

    /** A reply was received */
    boolean succeeded();

    /** No reply was received: the request timed out or found no handler */
    boolean failed();

    /**
     * Replies with status 200.
     */
    void reply(JsonObject body);

    /**
     * Replies with an empty JSON body.
     */
    void reply(int statusCode);

    /**
     * The status travels as the statusCode header of the reply.
     */
    void reply(int statusCode, JsonObject body);

    /** Replies with the text as {"message": text} */
    void reply(int statusCode, String message);

    /** Replies and waits up to timeout milliseconds for the answer to this reply */
    void reply(int statusCode, JsonObject body, long timeout, Handler<Message> replyHandler);
}
