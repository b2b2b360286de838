package de.cydara.uppt.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.cydara.uppt.annotation.Customer;
import de.cydara.uppt.annotation.Customers;
import de.cydara.uppt.annotation.Payload;
import de.cydara.uppt.annotation.Processor;
import de.cydara.uppt.enums.DataType;
import de.cydara.uppt.events.Impl.MessageImpl;
import de.cydara.uppt.events.Message;
import de.cydara.uppt.util.ZipUtils;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.auth.User;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.sockjs.BridgeOptions;
import io.vertx.ext.web.handler.sockjs.PermittedOptions;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandlerOptions;
import io.vertx.ext.web.sstore.LocalSessionStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Wraps an HTTP server serving static files, bridges eventBus addresses via web sockets and handles e-mail based logins
 */
public class WebBridgeService1 extends AbstractService {

    //Outbound and inbound whitelist includes required roles (authorities) for each outbound or inbound address
    private ConcurrentHashMap<String,JsonArray> inboundWhitelist = null;
    private ConcurrentHashMap<String,JsonArray> outboundWhitelist = null;

    //Tracking which contracts are already bridged
    private ConcurrentHashMap<String, String> availableBridges = null;

    //Handler for new static ressource information
    private MessageConsumer<JsonObject> staticRessourceZipHandler = null;

    //Tracking which service provides which static file and where it is located within the static ressource folder
    private ConcurrentHashMap<String,JsonObject> serviceStaticFilesMap = null;

    //Indicates if static file zip retrieval/extraction operations in the queue (needed for initial retrieval delay)
    private AtomicInteger staticFileRetrievalQueueCount = null;

    //Token cache for over network logins
    private Cache<String, User> tokenCache = null;

    //Indicates the state of the web bridge server - necessary for asynchronous setup/start process with delayed blocked execution
    private boolean isBridgeRunning = false;

    /**
     * Initiate information about other services' static files after zip file deletion
     * @param prepareFuture indicates successful preparation
     */
    @Override
    public void prepare(Future<Object> prepareFuture) {

        // Must run first: every config() lookup below relies on the defaults it fills in.
        loadConfig();

        isBridgeRunning = false;

        //--------------------------------------------------
        //eventBus bridges and static files setup
        //--------------------------------------------------

        inboundWhitelist = new ConcurrentHashMap<>();
        outboundWhitelist = new ConcurrentHashMap<>();
        availableBridges = new ConcurrentHashMap<>();
        serviceStaticFilesMap = new ConcurrentHashMap<>();
        staticFileRetrievalQueueCount = new AtomicInteger(0);

        // Tokens expire one hour after login; using them does not extend that.
        tokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.HOURS)
                .build();

        //Remove old static ressource files
        File webRoot = new File(config().getJsonObject("staticHTTPServer").getString("ressourceFolderPath"));
        // The walk also deletes the web root itself in postVisitDirectory, which is why it is
        // recreated afterwards. Single failures are logged and the walk continues.
        if(webRoot.exists() && webRoot.isDirectory()) {
            try {
                Files.walkFileTree(webRoot.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            logger.error("Failed to empty web root directory for static files! ", e);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException ioException) {
                        try {
                            Files.delete(dir);
                        } catch (IOException e) {
                            logger.error("Failed to empty web root directory for static files! ", e);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });

                webRoot.mkdir();

            } catch (IOException e) {
                logger.error("Failed to empty web root directory for static files! ", e);
            }
        }
        else {
            // mkdir is not recursive; with a missing parent directory the web root is not created.
            webRoot.mkdir();
        }

        if(config().getBoolean("isStaticHTTPServerEnabled")) {

            // Must be registered before the publish below, or replies announcing zips could arrive
            // with no consumer.
            staticRessourceZipHandler = eventBus.consumer("webBridge.1.newStaticRessourceZip");
            staticRessourceZipHandler.handler(new Handler<io.vertx.core.eventbus.Message<JsonObject>>() {
                @Override
                public void handle(io.vertx.core.eventbus.Message<JsonObject> recv) {

                    MessageImpl message = new MessageImpl(recv);

                    String origin = message.origin();

                    // The origin and correlation ID are added to the received body so the blocking
                    // handler can log them and pass them on.
                    JsonObject ressourceInfo = message.getBodyAsJsonObject().put("origin", origin)
                            .put("correlationID", message.correlationID());

                    vertx.executeBlocking(future -> {
                                handleNewStaticRessourceZip(ressourceInfo, future);
                            },
                            result -> {
                                if(result.failed()) {
                                    logger.error("Failed to retrieve/unpack new static ressource zip "+ressourceInfo.getString("fileName")+" from "+origin,
                                            result.cause());
                                }
                                else {
                                    logger.info("Unpacked static ressource zip "+ressourceInfo.getString("fileName")+" from "+origin);
                                }
                            });
                }
            });

            //Request information on all available static ressource zips
            publish("webBridge", "1", "newStaticRessourceServer", new JsonObject());

            // Held in an array so the lambda can read the timer id, which is only assigned after
            // the lambda is created.
            Long[] periodicID = new Long[]{0L};

            // Gives other services time to answer the request above with their zips; the default
            // is 30000 ms.
            vertx.setTimer(config().getJsonObject("staticHTTPServer").getLong("initialFileRequestWaitingTime"), expired -> {

                //Check for outstanding zips
                if(staticFileRetrievalQueueCount.get() == 0) {
                    // Setup finishes only once no zip is being fetched or extracted, so the server
                    // does not start serving a half-filled web root.
                    prepareFuture.complete();
                }
                else {

                    //If there are zips to process, set a cancellable periodic Timer
                    periodicID[0] = vertx.setPeriodic(500, expiredPeriodic -> {

                        //Removes the cancellable periodic timer on its first occurrence
                        vertx.cancelTimer(periodicID[0]);

                        // Completes on the first periodic tick, 500 ms after the initial wait,
                        // whether or not the counter has reached 0 by then.
                        prepareFuture.complete();
                    }) ;



                }

            });
        }
        else {
            // Without the static server there are no zips to wait for.
            prepareFuture.complete();
        }



    }

    /**
     * Receives zip files from other services and saves static ressources in the webroot
     * Note: Runs blocking - has to be called with executeBlocking
     */
    private void handleNewStaticRessourceZip(JsonObject ressourceInfo, Future<Object> future) {

        // Every exit path of this method must undo this increment exactly once. prepare() only
        // completes immediately if the counter is 0 when its initial wait expires, so a missing
        // decrement makes it always take the extra periodic delay.
        staticFileRetrievalQueueCount.getAndAdd(1);

        //--------------------------------------------------
        //Extraction info
        //--------------------------------------------------

        String fileName = ressourceInfo.getString("fileName");
        String origin = ressourceInfo.getString("origin");
        String serviceDomain = ressourceInfo.getString("serviceDomain");
        String serviceType = ressourceInfo.getString("serviceType");
        String serviceVersion = ressourceInfo.getString("serviceVersion");


        // Example: origin "a", domain "d", version "1", type "t" and file "x.zip" give
        // "a_d1t_x.zip". Domain, version and type are joined without separators.
        String serviceFileID = origin+"_"+serviceDomain+serviceVersion+serviceType+"_"+fileName;

        // Any entry marks this file as taken, including the empty placeholder put below while a
        // transfer runs. A repeated announcement only undoes its own increment and returns.
        if(serviceStaticFilesMap.containsKey(serviceFileID)) {
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }

        //Immediately save requested service file, so no other wants to requests it in parallel (if transferTimeout is very large)
        serviceStaticFilesMap.put(serviceFileID, new JsonObject());

        String relativeExtractionPath = ressourceInfo.getString("relativeExtractionPath");

        String correlationID = ressourceInfo.getString("correlationID");

        // Each rejection below must remove the placeholder and decrement the counter, or the same
        // file could never be requested again.
        if(fileName == null || fileName.isEmpty()) {
            future.fail("["+correlationID+"] Can not handle newStaticRessourceZip as no file name was provided. Origin: "+origin);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }
        if(!fileName.endsWith(".zip")) {
            logger.warn("["+correlationID+"] Only zip files are supported as source for static resources. "+origin+" tried to provide: "+fileName);
            future.fail("["+correlationID+"] Only zip files are supported. "+origin+" provided: "+fileName);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }
        //Target directory validation
        if(relativeExtractionPath == null || relativeExtractionPath.isEmpty() ||
                relativeExtractionPath.contains("..") || relativeExtractionPath.matches("[:\"\'*?<>|]+")) {
            future.fail("["+correlationID+"] Can not handle newStaticRessourceZip as no valid relative extraction path was provided. Path: "+relativeExtractionPath+" Origin: "+origin);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }

        //Service responsible for this file provision must be known for file retrieval
        if(serviceDomain == null || serviceDomain.isEmpty()) {
            future.fail("["+correlationID+"] Can not handle newStaticRessourceZip as no serviceDomain for requesting the file was provided. File name: "+fileName+" Origin: "+origin);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }
        if(serviceType == null || serviceType.isEmpty()) {
            future.fail("["+correlationID+"] Can not handle newStaticRessourceZip as no serviceType for requesting the file was provided. File name: "+fileName+" Origin: "+origin);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }
        if(serviceVersion == null || serviceVersion.isEmpty()) {
            future.fail("["+correlationID+"] Can not handle newStaticRessourceZip as no serviceVersion for requesting the file was provided. File name: "+fileName+" Origin: "+origin);

            //Remove requested service file - we have to free the way for the next service to request the file
            serviceStaticFilesMap.remove(serviceFileID);
            staticFileRetrievalQueueCount.getAndAdd(-1);
            return;
        }

        //--------------------------------------------------
        //Request file from origin service
        //--------------------------------------------------

        //Request file from appropriate service, the transfer itself happens via TCP
        send(serviceDomain, serviceVersion, serviceType, 100, correlationID, new JsonObject().put("fileName", fileName),
        requestReply -> {

            //Request is aborted
            if(requestReply.failed() || requestReply.statusCode() != 200) {

                // Counter and placeholder are released before failing, so a later announcement of
                // the same file can retry the transfer.
                staticFileRetrievalQueueCount.getAndAdd(-1);

                //Remove requested service file - we have to free the way for the next service to request the file
                serviceStaticFilesMap.remove(serviceFileID);

                future.fail("["+requestReply.correlationID()+"] Transfer of new static resource zip aborted by sender: "+requestReply.statusCode()+" File name: "+fileName+" Origin: "+origin);
            }
            else {
                //--------------------------------------------------
                //Request file via TCP
                //--------------------------------------------------

                //Follow-up request of the sender after the file size check, answered with the outcome of the extraction operation
                final Message[] unpackConfirmationRequest = new Message[1];

                // The size-check callback keeps the sender's follow-up request only when it
                // succeeded with 200. If none was kept, the sender gets no reply about the
                // extraction outcome.
                vertx.executeBlocking(futureReceiving ->
                            receiveFileViaTCP(requestReply, 0, config().getJsonObject("staticHTTPServer").getLong("fileTransferTimeout"),
                                    config().getJsonObject("staticHTTPServer").getString("ressourceFolderPath"), futureReceiving,
                                    sizeCheckConfirmationRequest -> {

                                        //Set acceptable file size confirmation information
                                        if(sizeCheckConfirmationRequest.succeeded() && sizeCheckConfirmationRequest.statusCode() == 200) {
                                            unpackConfirmationRequest[0] = sizeCheckConfirmationRequest;
                                        }
                                    }),
                        receiveResult -> {
                            if(receiveResult.failed()) {
                                future.fail("["+requestReply.correlationID()+"] Receiving new static resource zip failed. File name: "+fileName+" Origin: "+origin+" Cause: "+receiveResult.cause());

                                //Remove requested service file - we have to free the way for the next service to request the file
                                serviceStaticFilesMap.remove(serviceFileID);
                                staticFileRetrievalQueueCount.getAndAdd(-1);

                                return;
                            }

                            JsonObject fileInfo = (JsonObject) receiveResult.result();

                            //--------------------------------------------------
                            //Execute extraction operation
                            //--------------------------------------------------

                            vertx.executeBlocking(futureExtraction -> {
                                        // Target is the web root joined with the validated
                                        // relative path, e.g. "webroot" + separator + "app/js".
                                        // Size and file-count limits come from config, with
                                        // defaults of 100 MB and 500 files.
                                        ZipUtils.UNZIP(config().getJsonObject("staticHTTPServer").getString("ressourceFolderPath")+File.separator+relativeExtractionPath,
                                                fileInfo.getString("filePath"),
                                                config().getJsonObject("staticHTTPServer").getLong("maxTotalExtractedSizePerZipRessourceInMB"),
                                                config().getJsonObject("staticHTTPServer").getInteger("maxNumberOfFilesPerZipRessource"), futureExtraction);},
                                    extractionResult -> {

                                        //--------------------------------------------------
                                        //Result of extraction operation
                                        //--------------------------------------------------

                                        if (extractionResult.failed()) {

                                            //Remove requested service file - we have to free the way for the next service to request the file
                                            serviceStaticFilesMap.remove(serviceFileID);

                                            if(unpackConfirmationRequest[0] != null) {
                                                unpackConfirmationRequest[0].reply(500,"Extraction of the static resource zip failed: "+extractionResult.cause());
                                            }

                                            future.fail("["+requestReply.correlationID()+"] Extraction of the static resource zip failed: "+extractionResult.cause());
                                        } else {

                                            //--------------------------------------------------
                                            //This service is now responsible for the static files
                                            //--------------------------------------------------

                                            JsonObject extractionInfo = (JsonObject) extractionResult.result();

                                            if(unpackConfirmationRequest[0] != null) {
                                                unpackConfirmationRequest[0].reply(200, new JsonObject()
                                                        .put("fileName", fileInfo.getString("fileName"))
                                                        .put("fileSize", fileInfo.getLong("fileSize"))
                                                        .put("numberOfFiles", extractionInfo.getInteger("numberOfFiles"))
                                                        .put("totalExtractedSize", extractionInfo.getInteger("totalExtractedSize"))
                                                        .put("relativeExtractionPath", relativeExtractionPath));
                                            }

                                            JsonObject availableInfo = new JsonObject().put("locationPath", relativeExtractionPath).put("locationService", serviceName)
                                                    .put("locationHost", hostLanAddress).put("sourceFile", fileInfo.getString("fileName")).put("sourceOrigin", origin);
                                            // The real availability info replaces the empty
                                            // placeholder. Later announcements of the same file
                                            // are then ignored, and the entry is reported by
                                            // processMissingStaticRessourcesAvailabilityInfo.
                                            serviceStaticFilesMap.put(serviceFileID, availableInfo);
                                            publish("webBridge", "1", "newStaticRessourcesAvailabilityInfo", availableInfo);

                                            future.complete(new JsonObject()
                                                    .put("fileName", fileInfo.getString("fileName"))
                                                    .put("fileSize", fileInfo.getLong("fileSize"))
                                                    .put("fileOrigin", fileInfo.getString("fileOrigin"))
                                                    .put("numberOfFiles", extractionInfo.getInteger("numberOfFiles"))
                                                    .put("totalExtractedSize", extractionInfo.getInteger("totalExtractedSize"))
                                                    .put("targetDirectory", extractionInfo.getString("targetDirectory")));
                                        }

                                        // Reached after both a failed and a successful extraction,
                                        // so the counter drops once for this file either way.
                                        staticFileRetrievalQueueCount.getAndAdd(-1);

                                        // The downloaded zip is deleted whatever the extraction
                                        // outcome. Only the extracted files stay in the web root.
                                        File zipFile = new File(fileInfo.getString("filePath"));
                                        zipFile.delete();
                                    });
                        });
            }
        });

    }

    /**
     * Basic setup of the web server and web socket bridge
     */
    @Override
    public void startConsuming() {

        logger.info("Setting up web bridge...");

        Router router = Router.router(vertx);

        //Supply session handler
        router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx)));

        //--------------------------------------------------
        //E-Mail user authentication
        //--------------------------------------------------

        if(config().getBoolean("isEMailBasedLoginEnabled")) {
            // The body handler is only installed with e-mail login, and authenticateEMailUser
            // reads the JSON body through it.
            router.route().handler(BodyHandler.create());

            //Client wants to login via E-Mail
            router.post("/email/login").handler(context -> authenticateEMailUser(context));
        }




        //--------------------------------------------------
        //WebSocket bridge
        //--------------------------------------------------

        if(config().getBoolean("isWebSocketBridgeEnabled")) {

            // Heartbeat interval in ms, default 2000.
            SockJSHandlerOptions sockJSHandlerOptions =
                    new SockJSHandlerOptions().setHeartbeatInterval(config().getJsonObject("webSocketBridge").getInteger("heartbeatInterval"));

            //Setup a web socket to eventBus bridge

            SockJSHandler sockJSHandler = SockJSHandler.create(vertx, sockJSHandlerOptions);


            // Reply timeout in ms for messages sent through the bridge, default 250000.
            BridgeOptions bridgeOptions = new BridgeOptions().setReplyTimeout(config().getJsonObject("webSocketBridge").getLong("replyTimeout"));

            // The regexes are only the first gate. Each message must also hit an exact address in
            // the inbound or outbound whitelist, filled by processMissingBridge.
            bridgeOptions.addInboundPermitted(new PermittedOptions().setAddressRegex("in\\..+"));
            bridgeOptions.addOutboundPermitted(new PermittedOptions().setAddressRegex("out\\..+"));

            sockJSHandler.bridge(bridgeOptions, bridgeEvent -> {

                String address = null;

                //You can also optionally provide an event handler which we can use to intercept events at various
                //points in their lifecycle. You can signal with the event if you want the event to processed
                //normally, or be rejected.
                switch (bridgeEvent.type()) {
                    case SOCKET_CREATED:

                        //A new socket was created.

                        bridgeEvent.complete(true);
                        break;
                    case SEND:
                    case PUBLISH:

                        //Verify the address is whitelisted and the sender is authenticated and authorized

                        address = bridgeEvent.getRawMessage().getString("address");

                        //Return quickly if the whole address is not even known to the web bridge, ...
                        if(address == null || !inboundWhitelist.containsKey(address)) {
                            // An address that matches the prefix regex but was never bridged is
                            // still rejected here.
                            bridgeEvent.complete(false);
                            break;
                        }

                        //Retrieve full received message as JSON object and required authorities' role names
                        JsonObject rawMessage = bridgeEvent.getRawMessage();

                        // An empty authorities array means the address is open without login. A
                        // non-empty one requires a user holding at least one of the listed roles.
                        JsonArray inAuthorities = inboundWhitelist.get(address);

                        //Flag if authentication is required
                        final boolean isAuthRequired = !inAuthorities.isEmpty();

                        //Retrieve remote address of messages sender
                        String remoteAddress = bridgeEvent.socket().remoteAddress().host();

                        // These defaults are sent on when the address needs no login and no user
                        // was found.
                        String userId = "";
                        JsonArray userRoles = new JsonArray();


                        User user = bridgeEvent.socket().webUser();

                        //If no active/cached user found, check if request contains an xSessionToken
                        if(user == null && rawMessage.containsKey("body") && rawMessage.getJsonObject("body").containsKey("xSessionToken")) {

                            //If token does not resolve a cached user, the checks below will refuse access with a warning
                            user = tokenCache.getIfPresent(rawMessage.getJsonObject("body").getString("xSessionToken"));
                            //Store the resolved user in the session
                            bridgeEvent.socket().webSession().put("user", user);
                        }

                        //If endpoint can only be accessed with authentication and no user is found, endpoint usage is warned and access refused
                        if(isAuthRequired && user == null) {
                            // Only endpoints with required roles refuse anonymous senders; open
                            // endpoints continue with an empty user.
                            logger.warn("Unauthenticated access attempt on "+address+" from "+remoteAddress);
                            bridgeEvent.complete(false);
                            break;
                        }

                        //If user is in the session and user authentication resolved above ...
                        if(user != null) {
                            //Check if IP addresses from authentication and IP address of latest request match

                            String knownRemoteAddress = user.principal().getString("remoteAddress");

                            // A user resolves only from the host it logged in from. A token or
                            // session used from another remote host is refused, even on endpoints
                            // without required roles.
                            if(knownRemoteAddress == null || !knownRemoteAddress.equals(remoteAddress)) {
                                logger.warn("Token/Remote address mismatch during access attempt on "+address+" by "+user.principal().getString("id")+" from "+remoteAddress);
                                bridgeEvent.complete(false);
                                break;
                            }

                            //If endpoint can only be accessed with authentication, check also if user has a required role
                            if(isAuthRequired) {

                                boolean isAuthorized = false;
                                JsonArray roles = user.principal().getJsonArray("roles");

                                // One matching role is enough to authorize.
                                for(int i = 0; i < roles.size(); i++) {
                                    if(inAuthorities.contains(roles.getString(i))) {
                                        isAuthorized = true;
                                        break;
                                    }
                                }

                                //If none of the user's role authorize him/her, abort access
                                if(!isAuthorized) {
                                    logger.warn("Unauthorized access attempt on "+address+" by "+user.principal().getString("id")+" from "+remoteAddress);
                                    bridgeEvent.complete(false);
                                    break;
                                }
                            }
                            //If request is accepted and user is present, retrieve user information for sending later
                            userId = user.principal().getString("id");
                            // Kept for the headers attached below.
                            userRoles = user.principal().getJsonArray("roles");

                        }
                        //If request was accepted with authentication, the user information is added.

                        //Attach authentication information to public event bus request (ensured by verifying properties above)

                        rawMessage.remove("xSessionToken");

                        // The headers are replaced as a whole, so any headers the client sent are
                        // discarded. Downstream user and roles come only from the checks above,
                        // e.g. roles ["admin"] become the string "[\"admin\"]". Anonymous messages
                        // carry an empty user and "[]".
                        rawMessage.put("headers", new JsonObject().put("origin", "webUser")
                                .put("user", userId).put("roles", userRoles.encode()));

                        bridgeEvent.setRawMessage(rawMessage);

                        bridgeEvent.complete(true);
                        break;
                    case SOCKET_CLOSED:

                        //A socket was closed.

                        User webUser = bridgeEvent.socket().webUser();

                        if(webUser != null) {
                            // Closing a logged-in user's socket drops its token from the cache, so
                            // that token no longer resolves on other sockets.
                            String token = webUser.principal().getString("token");
                            if(token != null) {
                                tokenCache.invalidate(token);
                            }
                        }

                        bridgeEvent.complete(true);
                        break;
                    case RECEIVE:

                        //Delivery of a message to a client

                        address = bridgeEvent.getRawMessage().getString("address");

                        if(address == null || !outboundWhitelist.containsKey(address)) {
                            bridgeEvent.complete(false);
                            break;
                        }

                        //Only whitelisted addresses are accepted, and only by an authenticated and authorized user if roles are required

                        JsonArray outAuthorities = outboundWhitelist.get(address);

                        if(!outAuthorities.isEmpty()) {

                            //The socket's user, or the user resolved from a token it sent (stored in the session above)
                            User receiver = bridgeEvent.socket().webUser();
                            if(receiver == null) {
                                // Users resolved from an xSessionToken are only stored in the
                                // session, not as the socket's webUser, so the session is checked
                                // as a fallback.
                                receiver = bridgeEvent.socket().webSession().get("user");
                            }

                            // Outbound delivery applies the same remote-host binding as inbound
                            // messages.
                            if(receiver == null || !bridgeEvent.socket().remoteAddress().host().equals(receiver.principal().getString("remoteAddress"))) {
                                bridgeEvent.complete(false);
                                break;
                            }

                            // Delivery needs at least one role in common with the address's
                            // authorities.
                            if(receiver.principal().getJsonArray("roles").stream().noneMatch(outAuthorities::contains)) {
                                bridgeEvent.complete(false);
                                break;
                            }
                        }

                        bridgeEvent.complete(true);

                        break;
                    case REGISTER:

                        //a handler has been registered

                        bridgeEvent.complete(true);

                        break;
                    case UNREGISTER:

                        //a handler has been unregistered

                        bridgeEvent.complete(true);
                        break;
                }

            });

            router.route("/eventbus/*").handler(sockJSHandler);

        }

        //--------------------------------------------------
        //Static files
        //--------------------------------------------------

        HttpServerOptions httpServerOptions = new HttpServerOptions();

        if(config().getBoolean("isStaticHTTPServerEnabled")) {
            // Static files are served under /static/ from the same folder that zips are extracted
            // into.
            router.route("/static/*").handler(StaticHandler.create(config().getJsonObject("staticHTTPServer").getString("ressourceFolderPath")));

            if(config().getJsonObject("staticHTTPServer").getBoolean("isHTTP2Enabled")) {
                if(!config().getBoolean("isSSLEnabled")) {
                    logger.fatal("Can not enable HTTP2 H2 without enabled SSL! Falling back to HTTP 1.1 only...");
                }

                // ALPN is what lets HTTP/2 be negotiated over TLS, which is why SSL is needed for
                // h2.
                httpServerOptions.setUseAlpn(true);
                // Idle timeout in seconds, default 600.
                httpServerOptions.setIdleTimeout(config().getJsonObject("staticHTTPServer").getInteger("idleTimeoutInSeconds"));
            }
        }

        //--------------------------------------------------
        //HTTP Server
        //--------------------------------------------------

        if(config().getBoolean("isSSLEnabled")) {
            // Client certificates are not requested; authentication happens through e-mail login
            // and tokens.
            httpServerOptions.setKeyStoreOptions(new JksOptions()
                    .setPath(config().getJsonObject("ssl").getString("keystorePath"))
                    .setPassword(config().getJsonObject("ssl").getString("keystorePassword")))
                    .setSsl(true).setClientAuth(ClientAuth.NONE);
        }
        else {
            httpServerOptions.setSsl(false);
            logger.warn("SSL is disabled. THIS IS PROBABLY A SECURITY RISK (especially regarding email-based logins)!");
        }

        HttpServer httpServer = vertx.createHttpServer(httpServerOptions);
        // Port defaults to 8080 when the config omits it.
        httpServer.requestHandler(router::accept).listen(config().getInteger("port"));

        // Set right after listen is called. listen completes asynchronously, so the flag does not
        // prove the port is bound yet.
        isBridgeRunning = true;
    }

    /**
     * Send information on all available static file folders to requesting services
     */
    @Processor(   domain = "webBridge",
            version = "1",
            type = "missingStaticRessourcesAvailabilityInfo",
            description = "Provides basic information on static resource files served (assuming all WebBridge instances serve the same)",
            provides = {@Payload(key = "availabilityList", type = DataType.JSONArray, description = "Array of availability infos")})
    public void processMissingStaticRessourcesAvailabilityInfo(Message message) {

        // Replying 404 tells the requester that this instance serves no static files.
        if(!config().getBoolean("isStaticHTTPServerEnabled")) {
            message.reply(404, "This WebBridge does not serve static files!");
            return;
        }

        JsonArray list = new JsonArray();

        // Files still in transfer are the empty placeholders and show up as empty objects.
        Enumeration<JsonObject> availabilityInfoEnumeration = serviceStaticFilesMap.elements();

        while (availabilityInfoEnumeration.hasMoreElements()) {
            list.add(availabilityInfoEnumeration.nextElement());
        }

        message.reply(new JsonObject().put("availabilityList", list));
    }

    /**
     * Authenticates a user via e-mail and password and returns a session token
     */
    @Customers({
    @Customer(domain = "users", version = "1", type = "missingPBEKeySpecForEMailUser", description = "Requests password hashing instructions so only a hashed password has to send to the authentication processor"),
    @Customer(domain = "users", version = "1", type = "unauthenticatedEMailUser", description = "Asks for a authentication of a user via email")
    })
    public void authenticateEMailUser(RoutingContext loginContext) {

        JsonObject authInfo = loginContext.getBodyAsJson();

        if(authInfo == null || authInfo.isEmpty()) {
            loginContext.fail(400);
            return;
        }

        String email = authInfo.getString("email");

        // Only the presence of a password is checked here; its value may be empty.
        if(email == null || email.isEmpty() || !authInfo.containsKey("password")) {
            loginContext.fail(400);
            return;
        }

        //Retrieve password hashing parameters for current user
        send("users", "1", "missingPBEKeySpecForEMailUser",
              new JsonObject().put("email", email), specReply -> {

                    if(specReply.failed()) {
                        loginContext.fail(500);
                        return;
                    }

                    if(specReply.statusCode() != 200) {
                        loginContext.fail(specReply.statusCode());
                        return;
                    }

                    // Holds the factory name, salt, iterations and key length needed to reproduce
                    // the user's stored hash.
                    JsonObject PBEKeySpecs = specReply.getBodyAsJsonObject();


                    vertx.executeBlocking(authFuture -> {

                        // Hashing runs in executeBlocking because the configured iteration count
                        // can make it slow.
                        String hashedPassword = hashPassword(authInfo.getString("password"),
                                PBEKeySpecs.getString("passwordKeyFactory"), PBEKeySpecs.getString("passwordSalt"),
                                PBEKeySpecs.getInteger("passwordIterations"), PBEKeySpecs.getInteger("passwordKeyLength"));

                        //Remove password information from JSONObject as early as possible
                        authInfo.put("password", "");

                        //Hashing failed
                        if (hashedPassword == null) {
                            loginContext.fail(500);
                            return;
                        }

                        //Authenticate user
                        send("users", "1", "unauthenticatedEMailUser", specReply.correlationID(),
                                new JsonObject().put("email", email).put("passwordHash", hashedPassword)
                                .put("remoteAddress", loginContext.request().remoteAddress().host()),
                                authReply -> {

                                    // Any non-200 status from the users service is passed to the
                                    // HTTP client unchanged.
                                    if(authReply.statusCode() != 200) {
                                        loginContext.fail(authReply.statusCode());
                                        return;
                                    }

                                    de.cydara.uppt.authorization.User user = new de.cydara.uppt.authorization.User(vertx, authReply.getBodyAsJsonObject());

                                    // Stored in the session so later HTTP requests in the same
                                    // session see the user.
                                    loginContext.session().put("user", user);

                                    //Enable user in handler
                                    loginContext.setUser(user);

                                    //Cache token so web socket messages can be resolved to the user
                                    tokenCache.put(user.getToken(), user);

                                    // The client sends this token as xSessionToken in bridged
                                    // message bodies to act as this user.
                                    loginContext.response()
                                    .putHeader("content-type", "application/json")
                                    .end(new JsonObject().put("xSessionToken", user.getToken()).encode());
                                });

                    },
                    asyncResult -> {});
                });
    }

    /**
     * Internal processor for creating a new eventBus bridge/subscription
     */
    @Processor(   domain = "webBridge",
            version = "1",
            type = "missingBridge",
            description = "Bridges an eventBus address to the outside world",
            requires = {@Payload(key = "domain", type = DataType.STRING, description = "Address domain"),
                        @Payload(key = "version", type = DataType.STRING, description = "Address version"),
                        @Payload(key = "type", type = DataType.STRING, description = "Address type"),

                        @Payload(key = "isInbound", type = DataType.BOOLEAN, description = "Bridging direction, messages from outside into the system are allowed"),
                        @Payload(key = "isOutbound", type = DataType.BOOLEAN, description = "Bridging direction, messages from system to the outside are allowed"),

                        @Payload(key = "authorities", type = DataType.JSONArray, description = "Names of the user roles allowed to access this bridge. Empty for allowing unauthorized access.")})
    public void processMissingBridge(Message message) {

        // Bridge requests may arrive before startConsuming() has run. They are retried every 2000
        // ms with no limit until isBridgeRunning is set.
        if(!isBridgeRunning) {
            logger.warn("["+message.correlationID()+"] Request for new eventBus bridge can not be processed yet, as the websocket server is not running. Retrying in 2000ms...");
            vertx.setTimer(2000, timerID -> processMissingBridge(message));
            return;
        }

        //--------------------------------------------------
        //Config checks
        //--------------------------------------------------

        JsonObject bridgingRequest = message.getBodyAsJsonObject();

        String domain = bridgingRequest.getString("domain");
        String version = bridgingRequest.getString("version");
        String type = bridgingRequest.getString("type");
        boolean isInbound = bridgingRequest.getBoolean("isInbound");
        boolean isOutbound = bridgingRequest.getBoolean("isOutbound");
        JsonArray authorities = bridgingRequest.getJsonArray("authorities");


        if (domain == null || domain.isEmpty())  {message.reply(400, new JsonObject().put("message", "Address (domain) must start with 'in.'")); return;}
        if (version == null || version.isEmpty())  {message.reply(400, new JsonObject().put("message", "Address (domain) must start with 'in.'")); return;}
        if (type == null || type.isEmpty())  {message.reply(400, new JsonObject().put("message", "Address (domain) must start with 'in.'")); return;}

        // Example: domain "in.chat", version "1", type "post" give "in.chat.1.post", which also
        // matches the "in\..+" bridge regex.
        String address = domain+"."+version+"."+type;

        // A repeated request for an already known address is answered with 200 and changes
        // nothing.
        if(availableBridges.containsKey(address)) {
            message.reply(200);
            return;
        }

        // Missing or empty authorities open the address to unauthenticated clients.
        if(authorities == null || authorities.isEmpty()) {
            authorities = new JsonArray();
            logger.warn("["+message.correlationID()+"] "+message.origin()+" ALLOWED UNAUTHENTICATED ACCESS to "+address);
        }

        //--------------------------------------------------
        //Setup bridging process
        //--------------------------------------------------

        if(isInbound) {
            // The prefix must match the bridge regex, or the SockJS bridge would drop the message
            // before the whitelist check.
            if(!address.startsWith("in.")) {message.reply(400, new JsonObject().put("message", "Address (domain) must start with 'in.'")); return;}

            // put replaces the authorities of an address that was already whitelisted.
            inboundWhitelist.put(address, authorities);
        }
        if(isOutbound) {
            if(!address.startsWith("out.")) {message.reply(400, new JsonObject().put("message", "Address (domain) must start with 'out.'")); return;}

            outboundWhitelist.put(address, authorities);
        }

        logger.warn("["+message.correlationID()+"] "+message.origin()+" requested bridging "+bridgingRequest.getString("domain")+"."+bridgingRequest.getString("version")+"."+bridgingRequest.getString("type")
                +" in direction inbound "+bridgingRequest.getBoolean("isInbound")+" and outbound "+bridgingRequest.getBoolean("isOutbound")
                +" for roles: "+authorities.toString());

        message.reply(200);
    }

    /**
     * Hashes password according to the given PBE key spec parameters.
     * @param password Password to be hashed
     * @param keyFactory Key factory string for SecretKeyFactory
     * @param saltString Salt string
     * @param iterations Number of iterations
     * @param keyLength Key length
     * @return Base64 encoded hashed password, null on failure
     */
    private static String hashPassword(String password, String keyFactory, String saltString, int iterations, int keyLength) {
        try {
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(keyFactory);
            // The salt string's UTF-8 bytes are used as they are; the string is not decoded.
            final byte[] salt = saltString.getBytes("UTF-8");
            // keyLength is in bits. The result only equals a stored hash if factory, salt bytes,
            // iteration count and length are the same as when that hash was made.
            final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength);
            final SecretKey key = skf.generateSecret(spec);
            final byte[] res = key.getEncoded();

            // Example: a 256-bit key is 32 bytes, which encodes to 44 Base64 characters.
            return new Base64().encodeAsString(res);

        } catch (Exception e) {
            // null tells the caller that hashing failed; the caller answers with 500.
            logger.warn("Error when hashing a user password", e);
            return null;
        }
    }

    //Set desired values for default configuration if configuration parameters are missing
    private void loadConfig() {

        // Defaults are written into the live config object, so every later config() call sees
        // them.
        JsonObject config = config();

        if(!config.containsKey("port")){
            config.put("port", 8080);
            logger.warn("Missing config entry: port. Using default: 8080");
        }

        //isSSLEnabled

        if(!config.containsKey("isSSLEnabled")) {
            config.put("isSSLEnabled", false);
            logger.warn("Missing config entry: isSSLEnabled. Using default: false");
        }

        //ssl

        if(!config.containsKey("ssl")) {
            config.put("ssl", new JsonObject());
        }

        //isWebSocketBridgeEnabled

        if(!config.containsKey("isWebSocketBridgeEnabled")){
            config.put("isWebSocketBridgeEnabled", true);
            logger.warn("Missing config entry: isWebSocketBridgeEnabled. Using default: true");
        }

        //webSocketBridge

        if(!config.containsKey("webSocketBridge")) {
            config.put("webSocketBridge", new JsonObject());
        }

        if(!config.getJsonObject("webSocketBridge").containsKey("heartbeatInterval")){
            config.getJsonObject("webSocketBridge").put("heartbeatInterval", 2000);
            logger.warn("Missing config entry: webSocketBridge.heartbeatInterval. Using default: 2000");
        }
        if(!config.getJsonObject("webSocketBridge").containsKey("replyTimeout")){
            config.getJsonObject("webSocketBridge").put("replyTimeout", 250000);
            logger.warn("Missing config entry: webSocketBridge.replyTimeout. Using default: 250000");
        }

        //isStaticHTTPServerEnabled

        if(!config.containsKey("isStaticHTTPServerEnabled")){
            config.put("isStaticHTTPServerEnabled", false);
            logger.warn("Missing config entry: isStaticHTTPServerEnabled. Using default: false");
        }

        //staticHTTPServer

        if(!config.containsKey("staticHTTPServer")) {
            config.put("staticHTTPServer", new JsonObject());
        }

        if(!config.getJsonObject("staticHTTPServer").containsKey("isHTTP2Enabled")){
            config.getJsonObject("staticHTTPServer").put("isHTTP2Enabled", false);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("idleTimeoutInSeconds")){
            config.getJsonObject("staticHTTPServer").put("idleTimeoutInSeconds", 600);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("initialFileRequestWaitingTime")){
            config.getJsonObject("staticHTTPServer").put("initialFileRequestWaitingTime", 30000);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("fileTransferTimeout")){
            config.getJsonObject("staticHTTPServer").put("fileTransferTimeout", 600000);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("maxTotalExtractedSizePerZipRessourceInMB")){
            config.getJsonObject("staticHTTPServer").put("maxTotalExtractedSizePerZipRessourceInMB", 100L);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("maxNumberOfFilesPerZipRessource")){
            config.getJsonObject("staticHTTPServer").put("maxNumberOfFilesPerZipRessource", 500);
        }
        if(!config.getJsonObject("staticHTTPServer").containsKey("ressourceFolderPath")){
            // A relative path, resolved against the process working directory.
            config.getJsonObject("staticHTTPServer").put("ressourceFolderPath", "webroot");
        }

        //isEMailBasedLoginEnabled

        if(!config.containsKey("isEMailBasedLoginEnabled")) {
            config.put("isEMailBasedLoginEnabled", false);
            logger.warn("Missing config entry: isEMailBasedLoginEnabled. Using default: false");
        }

    }

    @Override
    public void shutdown(Future<Object> shutdownFuture) {
        // Nothing is released here; the HTTP server and consumers are left to Vert.x undeploy.
        shutdownFuture.complete();
    }
}
