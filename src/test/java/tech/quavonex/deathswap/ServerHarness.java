package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The stand-in server in-process with the plug-in enabled from the class path, driven by console lines. */
abstract class ServerHarness {

    @TempDir
    File dir;
    final List<String> out = new ArrayList<>();
    Server server;
    Console console;
    QuavonexDeathSwap plugin;

    @BeforeEach
    void enable() throws Exception {
        server = new Server(dir, out::add);
        plugin = (QuavonexDeathSwap) server.enable(getClass().getClassLoader());
        console = new Console(server);
    }

    @AfterEach
    void disable() {
        server.disable();
    }

    /** Runs console lines; a wait line ticks the server. */
    void run(String... lines) {
        for (String l : lines) ticks(console.run(l));
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** What was printed since the last call. */
    String said() {
        String s = String.join("\n", out);
        out.clear();
        return s;
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    Game game() {
        return plugin.game("", false);
    }

    /** Sets a config value on disk and reloads it, as an admin editing config.yml would. */
    void config(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        run("ds reload");
    }

    /** A running default round of these players; the first is an op. */
    void round(String... names) {
        for (String n : names) run("join " + n, "as " + n + " ds join");
        run("op " + names[0], names.length == 1 ? "ds start force" : "ds start", "wait 130");
        assertEquals(Game.State.RUNNING, game().state());
        said();
    }
}
