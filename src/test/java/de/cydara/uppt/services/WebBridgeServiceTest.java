/*
 * Starts one TestSystem with static HTTP serving turned off and checks three web bridge answers
 * against it: an unknown HTTP path gives 404, missingBridge gives 200 for a well-formed inbound
 * address and 400 for an empty or dotless domain, and the static-file availability request gives
 * 404.
 */
package de.cydara.uppt.services;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WebBridgeServiceTest {

    /**
     * Shared by all tests; created once in deploy and closed once in close.
     */
    private static TestSystem system;

    //A config without staticHTTPServer: loadConfig() supplies its defaults
    @BeforeClass
    public static void deploy() throws Exception {
        system = new TestSystem(new JsonObject().put("isStaticHTTPServerEnabled", false));
    }

    @AfterClass
    public static void close() {
        system.close();
    }

    @Test
    public void httpServerAnswers() throws Exception {
        assertEquals(404, system.http("GET", "/unknown", null).getResponseCode());
    }

    @Test
    public void missingBridgeChecksTheAddress() throws Exception {
        JsonObject inbound = new JsonObject().put("domain", "in.test").put("version", "1").put("type", "ping")
                .put("isInbound", true).put("isOutbound", false).put("authorities", new JsonArray());

        assertEquals(200, system.request("webBridge.1.missingBridge", inbound).statusCode());
        // copy() leaves inbound unchanged, so each request alters only the domain.
        assertEquals(400, system.request("webBridge.1.missingBridge", inbound.copy().put("domain", "")).statusCode());
        // "test" differs from the accepted "in.test" only by having no dot.
        assertEquals(400, system.request("webBridge.1.missingBridge", inbound.copy().put("domain", "test")).statusCode());
    }

    @Test
    public void noAvailabilityInfoWhenStaticFilesAreDisabled() throws Exception {
        assertEquals(404, system.request("webBridge.1.missingStaticRessourcesAvailabilityInfo", new JsonObject()).statusCode());
    }
}
