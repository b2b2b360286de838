package de.cydara.uppt.stubs;

import de.cydara.uppt.annotation.Processor;
import de.cydara.uppt.events.Message;
import de.cydara.uppt.services.AbstractService;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a service of the system that offers static files (not part of this project): offers each .zip of a
 * folder (config stubZipFolder, default stubs/zips) to the web bridge, as relativeExtractionPath the zip's name without
 * .zip, and sends a requested zip via TCP.
 */
public class StaticZipServiceStub extends AbstractService {

    private static final long TIMEOUT = 60000;

    //A TCP server for each zip, sending it to every connection: opened before the bridge asks, which waits only 100ms
    private final Map<String, NetServer> zipServers = new HashMap<>();

    private File zipFolder;

    @Override
    public void prepare(Future<Object> prepareFuture) {
        zipFolder = new File(config().getString("stubZipFolder", "stubs/zips"));
        File[] zips = zipFolder.listFiles((folder, name) -> name.endsWith(".zip"));
        List<Future> listening = new ArrayList<>();

        for(File zip : zips == null ? new File[0] : zips) {
            NetServer server = vertx.createNetServer();
            server.connectHandler(socket -> socket.sendFile(zip.getPath(), sent -> socket.close()));
            Future<NetServer> listen = Future.future();
            server.listen(0, listen);
            listening.add(listen);
            zipServers.put(zip.getName(), server);
        }
        CompositeFuture.all(listening).setHandler(listened -> prepareFuture.handle(listened.mapEmpty()));
    }

    @Processor(domain = "webBridge", version = "1", type = "newStaticRessourceServer", description = "Offers the zips to a new web bridge")
    public void processNewStaticRessourceServer(Message message) {
        for(String fileName : zipServers.keySet()) {
            publish("webBridge", "1", "newStaticRessourceZip", new JsonObject().put("fileName", fileName)
                    .put("serviceDomain", "staticZips").put("serviceVersion", "1").put("serviceType", "missingStaticRessourceZip")
                    .put("relativeExtractionPath", fileName.replaceAll("\\.zip$", "")));
        }
    }

    /**
     * Offers a zip with the port of its TCP server, checks the file size that the receiver answers and logs the outcome
     * of the extraction
     */
    @Processor(domain = "staticZips", version = "1", type = "missingStaticRessourceZip", description = "Sends a zip via TCP")
    public void processMissingStaticRessourceZip(Message message) {
        String fileName = message.getBodyAsJsonObject().getString("fileName");
        NetServer server = zipServers.get(fileName);

        if(server == null) {
            message.reply(404, "Unknown zip");
            return;
        }

        File zip = new File(zipFolder, fileName);
        JsonObject offer = new JsonObject().put("fileName", fileName).put("fileSize", zip.length())
                .put("host", hostLanAddress).put("port", server.actualPort());

        message.reply(200, offer, TIMEOUT, sizeCheck -> {
            if(sizeCheck.failed() || sizeCheck.getBodyAsJsonObject().getLong("fileSize") != zip.length()) {
                logger.warn("Transfer of "+zip.getName()+" failed: "+sizeCheck.statusCode());
                if(sizeCheck.succeeded()) {
                    sizeCheck.reply(400, "File size mismatch");
                }
                return;
            }

            sizeCheck.reply(200, new JsonObject(), TIMEOUT, outcome ->
                    logger.info("Extraction of "+zip.getName()+": "+outcome.statusCode()+" "+outcome.getBodyAsJsonObject()));
        });
    }

    @Override
    public void startConsuming() {
    }

    @Override
    public void shutdown(Future<Object> shutdownFuture) {
        shutdownFuture.complete();
    }
}
