/*
 * Starts a server with both connection limits set to 1, which the floors raise, then fires eleven
 * joins in one burst and checks that a fourth attempt from one IP and an eleventh attempt overall
 * are refused and logged.
 */
package com.pellarix.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pellarix.TestServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionSecurityTest {

    @TempDir
    File root;

    @Test
    void attemptsPastTheLimitsAreRefused() throws Exception {
        try (TestServer server = TestServer.start(root,
                "security.connection.global-max-per-second", 1, "security.connection.ip-max-attempts", 1)) {
            // The floors raise the limits to 3 attempts from one IP and 10 a second in all.
            server.run("join A 127.0.0.2", "quit A", "join A 127.0.0.2", "quit A", "join A 127.0.0.2", "quit A",
                    "join A 127.0.0.2", "join B 127.0.0.3", "join C 127.0.0.4", "join D 127.0.0.5", "join E 127.0.0.6",
                    "join F 127.0.0.7", "join G 127.0.0.8", "join H 127.0.0.9");
            server.until("A refused: Too many connection attempts. Please try again shortly.");
            server.until("Connection security blocked pre-login for A (127.0.0.2)");
            assertEquals(3, server.count("A joined"));
            // A's four attempts plus B to G make ten, so G is the last one the global limit admits
            // and H is refused; this holds only if the burst fits in one second.
            server.until("G joined");
            server.until("H refused: Too many connection attempts.");
        }
    }
}
