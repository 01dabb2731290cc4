/*
 * Starts a server in a temporary folder and checks that enabling writes the four data files. It
 * then bans a joined player, deletes bans.yml while the server runs, and checks that stopping
 * writes the ban back with its reason.
 */
package com.pellarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    File root;

    @Test
    void enableWritesTheDataFolderAndDisableSavesBans() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.until("Auth database initialized using sqlite.");
            server.until("Auth module enabled.");
            server.until("Ultimate Auth enabled.");
            for (String name : new String[] {"config.yml", "messages.yml", "bans.yml", "auth.db"}) {
                assertTrue(server.file(name).isFile(), name);
            }
            server.run("join Steve 127.0.0.2", "premanentban cheating Steve");
            server.until("Steve kicked: YOU ARE BANNED");
            // With the file gone before stop, any bans.yml read afterwards can only have been
            // written during shutdown.
            Files.delete(server.file("bans.yml").toPath());
            server.run("stop");
            server.until("Ultimate Auth disabled.");
            assertTrue(Files.readString(server.file("bans.yml").toPath()).contains("reason: cheating"));
        }
    }
}
