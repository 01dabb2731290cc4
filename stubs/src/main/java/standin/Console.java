// Part of the stand-in Bukkit server (stubs/): a plain host that loads the real plug-in jar and lets a person play it from a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The console: one action a line. join NAME IP [transferred] [npc], quit NAME, chat NAME TEXT,
 * move NAME X Y Z, teleport NAME X Y Z, perm NAME PERMISSION, tab COMMAND LINE, wait SECONDS, stop;
 * any other line is a console command.
 */
public final class Console {
    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    /** Runs one line on the calling thread, the server's main thread; false once the server stopped. */
    public boolean handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String[] tokens = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                List<String> flags = List.of(tokens).subList(3, tokens.length);
                server.join(tokens[1], tokens[2], flags.contains("transferred"), flags.contains("npc"));
            }
            case "quit" -> server.quit(words[1]);
            case "chat" -> server.chat(words[1], words[2]);
            case "move", "teleport" -> {
                server.move(tokens[1], Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3]), Double.parseDouble(tokens[4]),
                        words[0].equals("teleport"));
            }
            case "perm" -> server.grant(words[1], words[2]);
            case "tab" -> server.tab(line.stripLeading().substring(4));
            case "wait" -> server.runFor((long) (Double.parseDouble(words[1]) * 1000));
            case "stop" -> {
                server.stop();
                return false;
            }
            default -> server.dispatch(server.getConsoleSender(), line.trim());
        }
        return true;
    }

    /** java -jar server.jar PLUGIN.jar, run in the folder that is to hold plugins/. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <plugin.jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out::println);
        server.load(new URLClassLoader(new java.net.URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            try {
                if (line != null && !console.handle(line)) {
                    break;
                }
            } catch (Exception ex) {
                System.out.println("Cannot run '" + line + "': " + ex);
            }
            server.tickIfDue();
        }
        System.exit(0);
    }
}
