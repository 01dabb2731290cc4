package com.pellarix;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.StandInServer;

/**
 * The stand-in server started in-process on the plug-in's classes, in a test's own folder, and
 * driven with console lines. The lines printed since the last run are searched.
 */
public final class TestServer implements AutoCloseable {
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final File root;
    private Console console;
    private int mark;

    private TestServer(File root) {
        this.root = root;
    }

    /** Writes config.yml as shipped, with bcrypt-cost 4 and the given path, value pairs, then starts. */
    public static TestServer start(File root, Object... settings) throws Exception {
        TestServer test = new TestServer(root);
        test.configure(settings);
        test.boot();
        return test;
    }

    private void configure(Object... settings) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(
                TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        config.set("auth.bcrypt-cost", 4);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file("config.yml"));
    }

    private void boot() throws Exception {
        StandInServer server = new StandInServer(root, output::add);
        console = new Console(server);
        server.load(TestServer.class.getClassLoader());
    }

    /** Stops and starts again in the same folder; given settings rewrite config.yml first. */
    public void restart(Object... settings) throws Exception {
        close();
        if (settings.length > 0) {
            configure(settings);
        }
        boot();
    }

    public void run(String... lines) throws Exception {
        mark = output.size();
        for (String line : lines) {
            console.handle(line);
        }
    }

    /** Lets the server run until a line since the last run contains the text; fails after 10 seconds. */
    public String until(String text) throws Exception {
        long end = System.currentTimeMillis() + 10_000L;
        do {
            for (String line : output.subList(mark, output.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            console.handle("wait 0.05");
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No line with '" + text + "' after:\n" + String.join("\n", output.subList(mark, output.size())));
    }

    /** Joins, waits for the register reminder, registers and is logged in. */
    public void register(String name, String ip, String password) throws Exception {
        run("join " + name + " " + ip);
        until(name + " <- AUTH | Create your account");
        run("chat " + name + " /register " + password + " " + password);
        until(name + " <- AUTH | Registration complete.");
    }

    public boolean printed(String text) {
        return output.subList(mark, output.size()).stream().anyMatch(line -> line.contains(text));
    }

    public long count(String text) {
        return output.subList(mark, output.size()).stream().filter(line -> line.contains(text)).count();
    }

    public File file(String name) {
        return new File(root, "plugins/PellaRix/" + name);
    }

    @Override
    public void close() throws Exception {
        if (console != null) {
            run("stop");
            console = null;
        }
    }
}
