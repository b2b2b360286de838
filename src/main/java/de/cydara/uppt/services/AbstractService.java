package de.cydara.uppt.services;

import de.cydara.uppt.annotation.Processor;
import de.cydara.uppt.events.Impl.MessageImpl;
import de.cydara.uppt.events.Message;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.VertxException;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.file.AsyncFile;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.net.NetClient;
import io.vertx.core.net.NetClientOptions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * Base of all services: registers the service's processors on the eventBus, runs its life cycle
 * (prepare, then startConsuming; shutdown on stop) and sends its messages with the headers
 * origin, correlationID and, on replies, statusCode
 */
public abstract class AbstractService extends AbstractVerticle {

    /**
     * Static, so all services share one logger named after AbstractService.
     */
    protected static final Logger logger = LoggerFactory.getLogger(AbstractService.class);

    protected EventBus eventBus;

    protected String serviceName;

    //Address under which other hosts reach this service's TCP servers
    protected String hostLanAddress;

    /**
     * Prepares the service before it starts consuming
     * @param prepareFuture completed when the service is prepared, failed to abort its start
     */
    public abstract void prepare(Future<Object> prepareFuture);

    /**
     * Starts the service's work once it is prepared
     */
    public abstract void startConsuming();

    /**
     * Releases the service's resources when it is stopped
     * @param shutdownFuture completed when the service is shut down
     */
    public abstract void shutdown(Future<Object> shutdownFuture);

    @Override
    public void start(Future<Void> startFuture) {

        eventBus = vertx.eventBus();
        // Defaults to the subclass's simple name. It is sent as the origin header of every message
        // and reply.
        serviceName = config().getString("serviceName", getClass().getSimpleName());
        hostLanAddress = config().getString("hostLanAddress");

        // Falls back to this host's address, then to loopback if the host name cannot be resolved.
        if(hostLanAddress == null) {
            try {
                hostLanAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                hostLanAddress = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }

        //Each processor consumes the messages sent to its address domain.version.type
        for(Method method : getClass().getMethods()) {
            Processor processor = method.getAnnotation(Processor.class);

            if(processor != null) {
                // Consumers are registered before prepare runs, so messages can arrive before the
                // service is prepared and before startConsuming.
                eventBus.<JsonObject>consumer(processor.domain()+"."+processor.version()+"."+processor.type(), recv -> {
                    try {
                        // The processor must take a single Message parameter.
                        method.invoke(this, new MessageImpl(recv, serviceName));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        logger.error("Processor "+method.getName()+" of "+serviceName+" failed", e);
                    }
                });
            }
        }

        // startConsuming runs only after prepare succeeded. A failed prepare, or an exception from
        // startConsuming, fails the start.
        Future<Object> prepareFuture = Future.future();
        prepareFuture.<Void>map(prepared -> {
            startConsuming();
            return null;
        }).setHandler(startFuture);

        // Called last so the handler chain is in place even if prepare completes at once.
        prepare(prepareFuture);
    }

    @Override
    public void stop(Future<Void> stopFuture) {
        Future<Object> shutdownFuture = Future.future();
        // The shutdown result value is dropped. Only success or failure reaches stopFuture.
        shutdownFuture.setHandler(shutdown -> stopFuture.handle(shutdown.mapEmpty()));
        shutdown(shutdownFuture);
    }

    public void publish(String domain, String version, String type, JsonObject body) {
        // Published messages always start a new correlationID.
        eventBus.publish(domain+"."+version+"."+type, body, MessageImpl.deliveryOptions(serviceName, null));
    }

    public void send(String domain, String version, String type, JsonObject body, Handler<Message> replyHandler) {
        send(domain, version, type, null, body, replyHandler);
    }

    public void send(String domain, String version, String type, String correlationID, JsonObject body, Handler<Message> replyHandler) {
        // The Vert.x default send timeout of 30000 ms.
        send(domain, version, type, DeliveryOptions.DEFAULT_TIMEOUT, correlationID, body, replyHandler);
    }

    /**
     * Sends a request and hands its reply, or its failure after timeoutMillis, to the replyHandler
     */
    public void send(String domain, String version, String type, long timeoutMillis, String correlationID, JsonObject body,
                     Handler<Message> replyHandler) {
        // Both a reply and a failure reach replyHandler, so check failed() before reading the
        // body.
        eventBus.<JsonObject>send(domain+"."+version+"."+type, body,
                MessageImpl.deliveryOptions(serviceName, correlationID).setSendTimeout(timeoutMillis),
                reply -> replyHandler.handle(new MessageImpl(reply, serviceName)));
    }

    /**
     * Receives a file that another service offers via TCP: connects to the offer's host and port, saves what arrives
     * until the sender closes the connection, replies the received file size to the offer and hands the sender's
     * answer (the size check confirmation, which awaits a reply itself) to the sizeCheckConfirmationHandler.
     * Note: Runs blocking - has to be called with executeBlocking
     * @param fileOffer reply of the sender with fileName, fileSize, host and port
     * @param future completed with fileName, fileSize, filePath and fileOrigin, failed if the transfer or the size check failed
     */
    public void receiveFileViaTCP(Message fileOffer, int reconnectAttempts, long timeoutMillis, String folderPath,
                                  Future<Object> future, Handler<Message> sizeCheckConfirmationHandler) {

        JsonObject offer = fileOffer.getBodyAsJsonObject();

        File file;
        try {
            // A unique temp name in folderPath, so parallel receptions do not collide. The offered
            // fileName is not used for the path.
            file = File.createTempFile("received", ".zip", new File(folderPath));
        } catch (IOException e) {
            future.fail(e);
            return;
        }

        // Opening blocks, one reason this method must run in executeBlocking.
        AsyncFile target = vertx.fileSystem().openBlocking(file.getPath(), new OpenOptions());

        // The idle timeout ends a transfer that stalls for timeoutMillis. reconnectAttempts
        // applies to the connect.
        NetClient client = vertx.createNetClient(new NetClientOptions().setReconnectAttempts(reconnectAttempts)
                .setIdleTimeout((int) timeoutMillis).setIdleTimeoutUnit(TimeUnit.MILLISECONDS));

        // Every failure closes the client, deletes the partial file and fails the future. The
        // caller closes target first.
        Handler<Throwable> abort = cause -> {
            client.close();
            file.delete();
            future.fail(cause);
        };

        client.connect(offer.getInteger("port"), offer.getString("host"), connected -> {
            if(connected.failed()) {
                // The file was opened before connecting, so it is closed here before abort deletes
                // it.
                target.close();
                abort.handle(connected.cause());
                return;
            }

            //Saves the file until the sender closes the connection
            connected.result().pipe().endOnComplete(false).to(target, received -> target.close(closed -> {
                if(received.failed() || closed.failed()) {
                    abort.handle(received.failed() ? received.cause() : closed.cause());
                    return;
                }
                // The transfer is complete, so the TCP connection is no longer needed before the
                // size is reported.
                client.close();

                // The sender checks this size against what it sent. Its confirmation is awaited
                // for up to timeoutMillis.
                fileOffer.reply(200, new JsonObject().put("fileSize", file.length()), timeoutMillis, sizeCheckConfirmation -> {

                    // The handler sees every confirmation, failed or refused ones included, before
                    // the future is settled.
                    sizeCheckConfirmationHandler.handle(sizeCheckConfirmation);

                    // A missing or non-200 confirmation deletes the received file.
                    if(sizeCheckConfirmation.failed() || sizeCheckConfirmation.statusCode() != 200) {
                        abort.handle(new VertxException("Size check of "+offer.getString("fileName")+" refused by sender: "
                                +sizeCheckConfirmation.statusCode()));
                        return;
                    }

                    future.complete(new JsonObject().put("fileName", offer.getString("fileName")).put("fileSize", file.length())
                            .put("filePath", file.getPath()).put("fileOrigin", fileOffer.origin()));
                });
            }));
        });
    }
}
