/*
 * Builds two zips on disk, deploys the system with the static HTTP server reading them from that
 * folder and a limit of 2 files per zip, then checks the outcome over HTTP and over the bridge's
 * eventBus addresses. site.zip holds 1 file and is listed and served; big.zip holds 3 files and is
 * neither. A further test publishes zip offers and checks that only the one whose name is a zip
 * gets fetched.
 */
package de.cydara.uppt.services;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Static files from the zips that the zip-offering service's stand-in offers
 */
public class StaticFilesTest {

    /**
     * Shared by all tests, so every test sees the same two zips already processed or in progress.
     */
    private static TestSystem system;

    @BeforeClass
    public static void deploy() throws Exception {
        // Relative to the working directory, as are the webroot folder in the config.
        File zipFolder = new File("target/test-zips");
        zipFolder.mkdirs();
        zip(new File(zipFolder, "site.zip"), "index.html");
        zip(new File(zipFolder, "big.zip"), "a.txt", "b.txt", "c.txt");

        // The limit of 2 files is what separates site.zip with 1 entry from big.zip with 3
        // entries.
        system = new TestSystem(new JsonObject().put("isStaticHTTPServerEnabled", true).put("stubZipFolder", zipFolder.getPath())
                .put("staticHTTPServer", new JsonObject().put("ressourceFolderPath", "target/test-webroot")
                        .put("initialFileRequestWaitingTime", 200).put("maxNumberOfFilesPerZipRessource", 2)));
    }

    @AfterClass
    public static void close() {
        system.close();
    }

    @Test
    public void offeredZipIsServedAndListed() throws Exception {
        assertTrue(settledLocationPaths().contains("site"));
        // The body is exactly what zip() wrote for that entry.
        assertEquals("index.html of site.zip", TestSystem.content(system.http("GET", "/static/site/index.html", null)));
    }

    @Test
    public void zipOverFileLimitIsNeitherServedNorListed() throws Exception {
        assertFalse(settledLocationPaths().contains("big"));
        // 404 shows that no file of the refused zip was put where the server serves it.
        assertEquals(404, system.http("GET", "/static/big/a.txt", null).getResponseCode());
    }

    @Test
    public void offerOfNoZipIsNotFetched() throws Exception {
        BlockingQueue<String> requested = new LinkedBlockingQueue<>();
        // The offer fields below form the address test.1.offer, serviceDomain then serviceVersion
        // then serviceType, so this consumer sees each file request and records its fileName.
        system.vertx.eventBus().<JsonObject>consumer("test.1.offer", request -> requested.add(request.body().getString("fileName")));

        JsonObject offer = new JsonObject().put("serviceDomain", "test").put("serviceVersion", "1").put("serviceType", "offer");
        // notes.txt is not a zip, so the assertion expects no request for it.
        system.vertx.eventBus().publish("webBridge.1.newStaticRessourceZip", offer.copy().put("fileName", "notes.txt").put("relativeExtractionPath", "notes"));
        system.vertx.eventBus().publish("webBridge.1.newStaticRessourceZip", offer.copy().put("fileName", "other.zip").put("relativeExtractionPath", "other"));

        //Offers are handled in order: the first file asked for is the zip
        assertEquals("other.zip", requested.poll(10, TimeUnit.SECONDS));
    }

    //The locationPaths listed once no zip is in progress (listed without a locationPath)
    private static JsonArray settledLocationPaths() throws Exception {
        // Up to 100 polls 100 ms apart, about 10 seconds, before giving up.
        for(int attempt = 0; attempt < 100; attempt++) {
            JsonArray list = system.request("webBridge.1.missingStaticRessourcesAvailabilityInfo", new JsonObject())
                    .getBodyAsJsonObject().getJsonArray("availabilityList");
            JsonArray locationPaths = new JsonArray();
            list.forEach(info -> locationPaths.add(((JsonObject) info).getString("locationPath")));
            // An empty list or a null locationPath means a zip is still being handled, so the list
            // is asked for again.
            if(!list.isEmpty() && !locationPaths.contains(null)) {
                return locationPaths;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Static ressource zips still in progress");
    }

    private static void zip(File zip, String... fileNames) throws IOException {
        // Each entry holds the text "<entry> of <zip>"; putNextEntry closes the previous entry and
        // closing the stream finishes the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for(String fileName : fileNames) {
                out.putNextEntry(new ZipEntry(fileName));
                out.write((fileName+" of "+zip.getName()).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
