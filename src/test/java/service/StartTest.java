/*
 * Checks that a started server answers the demo mode query, and that collector commands answer 501
 * while the collector role is stopped.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import service.collector.CollectorService;

class StartTest {

    @Test
    void startedServerAnswersDemoMode() throws Exception {
        try (TestServer server = new TestServer(true)) {
            assertEquals("false", server.send("GET", "/command/collector/demo_mode", null).body());
        }
    }

    @Test
    void collectorCommandsAnswer501WhileTheRoleIsStopped() throws Exception {
        try (TestServer server = new TestServer(false)) {
            // Stops only the collector role; Jetty keeps running and still answers the request.
            CollectorService.stop();
            assertEquals(501, server.send("GET", "/command/collector/get_plugins", null).statusCode());
        }
    }
}
